/*
 * Dumps every stored entry to a file in a PasswordKeepox folder on external storage, in one of
 * three formats chosen by exportData. The plain XML and spreadsheet exports decrypt each field
 * with the master code. The encrypted XML export copies the stored ciphertext unchanged and puts
 * the encrypted master code in the root element. Every export opens the database adapter, reads
 * all rows through fetchAllNotes, closes the cursor and adapter, and only then writes the output.
 * XML output is built in memory first and handed to writeToFile.
 */
package com.telnevex.passwordkeeperad;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

class PwkeeperXmlExporter {
	private static final String TAG = PwkeeperXmlExporter.class.getSimpleName();
	private PwkeeperDbAdapter mDbHelper;
	private PwkeeperEncrypt mEncryptHelper;
	/**
	 * Written only as the mastercode attribute of the encrypted export.
	 */
	private String mEncryptedMasterCode;
	/**
	 * Key passed to AESDecrypt; when null, every export copies the stored field values unchanged.
	 */
	private String mMasterCode;

	/**
	 * The adapter is not opened here; each export method opens and closes it around its own query.
	 */
	public PwkeeperXmlExporter(PwkeeperDbAdapter dbHelper, String encryptedMasterCode, String masterCode) {
		this.mDbHelper = dbHelper;
		this.mEncryptedMasterCode = encryptedMasterCode;
		this.mMasterCode = masterCode;
		this.mEncryptHelper = new PwkeeperEncrypt();
	}

	/**
	 * A file type other than these three writes nothing and throws nothing.
	 */
	public void exportData(String exportFileNamePrefix, PwkeeperDefs.FILE_TYPE filetype) throws IOException {
		if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
			exportDataToUnencryptedXML(exportFileNamePrefix);
		} else if (filetype == PwkeeperDefs.FILE_TYPE.ENCRYPTED) {
			exportDataToEncryptedXML(exportFileNamePrefix);
		} else if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED_XLS) {
			exportDataToUnencryptedXls(exportFileNamePrefix);
		}
	}
	
	/**
	 * Writes the entries as readable text to <prefix>.xml. Each field is decrypted, and a row is
	 * left out if any of its five fields decrypts to null. Any failure, including an IOException
	 * from writing, is rethrown wrapped in a RuntimeException.
	 */
	public void exportDataToUnencryptedXML(String exportFileNamePrefix) throws IOException {
		Log.d(TAG, "exportFileNamePrefix=" + exportFileNamePrefix);
		Cursor c = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			this.mDbHelper.open();
			c = this.mDbHelper.fetchAllNotes();
			Log.d(TAG, "Entry count = " + c.getCount());
			
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag("", "PasswordKeepox");
			// The plain file carries an empty master code; on import, a .xml file keeps the
			// device's current master code instead of reading this attribute.
			serializer.attribute("", "mastercode", "");
			serializer.attribute("", "categoried", "no");
			// The count is the cursor's row count, taken before any rows are skipped. With three
			// rows where the second row's password decrypts to null, count is 3 but only two
			// record elements follow.
			serializer.attribute("", "count", String.valueOf(c.getCount()));
			
			if (c.moveToFirst()) {
				// Numbers only the records actually written, so ids run 1..n with no gaps even
				// when rows are skipped.
				int id = 0;
				do {	
					String exportTitle = "";
					String exportUsername = "";
					String exportPassword = "";
					String exportWebsite = "";
					String exportNotes = "";
					
					String title = c.getString(c.getColumnIndex("title"));
					// Empty fields are not decrypted and export as empty text.
					if (this.mMasterCode != null && !title.equals("")) {
						exportTitle = this.mEncryptHelper.AESDecrypt(title, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						exportTitle = title;						
					}
					
					String username = c.getString(c.getColumnIndex("username"));
					if (this.mMasterCode != null && !username.equals("")) {
						exportUsername = this.mEncryptHelper.AESDecrypt(username, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						exportUsername = username;						
					}
					
					String password = c.getString(c.getColumnIndex("password"));
					if (this.mMasterCode != null && !password.equals("")) {
						exportPassword = this.mEncryptHelper.AESDecrypt(password, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						exportPassword = password;						
					}
					
					String website = c.getString(c.getColumnIndex("website"));
					if (this.mMasterCode != null && !website.equals("")) {
						exportWebsite = this.mEncryptHelper.AESDecrypt(website, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						exportWebsite = website;						
					}
						
					String notes = c.getString(c.getColumnIndex("notes"));
					if (this.mMasterCode != null && !notes.equals("")) {
						exportNotes = this.mEncryptHelper.AESDecrypt(notes, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						exportNotes = notes;						
					}
					
					if (exportTitle == null || exportUsername == null || exportPassword == null
							|| exportWebsite == null || exportNotes == null) {
						// In a do-while, continue jumps to the moveToNext() condition, so the loop
						// goes on to the next row and no partial record element is opened.
						continue;
					}
					serializer.startTag("", "record");
					
					id++;
					serializer.attribute("", "id", String.valueOf(id));
					
					serializer.startTag("", "title");
					serializer.text(exportTitle);
					serializer.endTag("", "title");

					serializer.startTag("", "username");
					serializer.text(exportUsername);
					serializer.endTag("", "username");
					
					serializer.startTag("", "password");
					serializer.text(exportPassword);
					serializer.endTag("", "password");

					serializer.startTag("", "website");
					serializer.text(exportWebsite);
					serializer.endTag("", "website");

					serializer.startTag("", "notes");
					serializer.text(exportNotes);
					serializer.endTag("", "notes");
					
					serializer.endTag("", "record");
					
				} while (c.moveToNext());
			}
			
		    // Closed here, before serialising the closing tags, so the database is released before
		    // the file is written; the finally block closes them again when an exception is
		    // thrown.
		    c.close();
		    this.mDbHelper.close();
			
			serializer.endTag("", "PasswordKeepox");
			serializer.endDocument();
			
			String xmlString = writer.toString();
			// The .xml extension tells the importer to re-encrypt every field with the current
			// master code.
			writeToFile(xmlString,exportFileNamePrefix + ".xml");	
		} catch (Exception e) {
	    	throw new RuntimeException(e);
		} finally { 
			if (c != null)
				c.close();
			this.mDbHelper.close();
		}
		Log.i(TAG,"exporting database complete");
	}
	
	/**
	 * Writes <prefix>.exml with the database values still encrypted, so the file can only be read
	 * back with the master code it names. Failures are rethrown wrapped in a RuntimeException.
	 */
	public void exportDataToEncryptedXML(String exportFileNamePrefix) throws IOException {
		Log.d(TAG, "exportFileNamePrefix=" + exportFileNamePrefix);
		Cursor c = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			this.mDbHelper.open();
			c = this.mDbHelper.fetchAllNotes();
			Log.d(TAG, "Entry count = " + c.getCount());
			
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag("", "PasswordKeepox");
			// On import of a .exml file this value replaces the device's stored encrypted master
			// code, which keeps the copied ciphertext readable.
			serializer.attribute("", "mastercode", this.mEncryptedMasterCode);
			serializer.attribute("", "categoried", "no");
			serializer.attribute("", "count", String.valueOf(c.getCount()));
			
			if (c.moveToFirst()) {
				int id = 0;
				do {	
					// Values are written still encrypted; decryption only checks them and skips broken entries.
					String title = c.getString(c.getColumnIndex("title"));
					if (this.mMasterCode != null && !title.equals("")) {
						String temp = this.mEncryptHelper.AESDecrypt(title, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						if (temp == null) {
							continue;
						}
						// A value that decrypts to an empty string is written as empty instead of
						// as its ciphertext.
						if (temp.equals("")) {
							title = "";
						} 
					}
					
					String username = c.getString(c.getColumnIndex("username"));
					if (this.mMasterCode != null && !username.equals("")) {
						String temp = this.mEncryptHelper.AESDecrypt(username, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						if (temp == null) {
							continue;
						}
						if (temp.equals("")) {
							username = "";
						} 
					}
					
					String password = c.getString(c.getColumnIndex("password"));
					if (this.mMasterCode != null && !password.equals("")) {
						String temp = this.mEncryptHelper.AESDecrypt(password, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						if (temp == null) {
							continue;
						}
						if (temp.equals("")) {
							password = "";
						} 
					}
					
					String website = c.getString(c.getColumnIndex("website"));
					if (this.mMasterCode != null && !website.equals("")) {
						String temp = this.mEncryptHelper.AESDecrypt(website, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						if (temp == null) {
							continue;
						}
						if (temp.equals("")) {
							website = "";
						} 
					}
						
					String notes = c.getString(c.getColumnIndex("notes"));
					if (this.mMasterCode != null && !notes.equals("")) {
						String temp = this.mEncryptHelper.AESDecrypt(notes, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						if (temp == null) {
							continue;
						}
						if (temp.equals("")) {
							notes = "";
						}
					}
					
					// Reached only if every non-empty field decrypted to a non-null value; ids
					// again count only the records written.
					serializer.startTag("", "record");
					
					id++;
					serializer.attribute("", "id", String.valueOf(id));
					
					serializer.startTag("", "title");
					serializer.text(title);
					serializer.endTag("", "title");

					serializer.startTag("", "username");
					serializer.text(username);
					serializer.endTag("", "username");
					
					serializer.startTag("", "password");
					serializer.text(password);
					serializer.endTag("", "password");

					serializer.startTag("", "website");
					serializer.text(website);
					serializer.endTag("", "website");

					serializer.startTag("", "notes");
					serializer.text(notes);
					serializer.endTag("", "notes");
					
					serializer.endTag("", "record");
					
				} while (c.moveToNext());
			}
			
		    c.close();
		    this.mDbHelper.close();
			
			serializer.endTag("", "PasswordKeepox");
			serializer.endDocument();
			
			String xmlString = writer.toString();
			// The .exml extension makes the importer store fields as read and take the master code
			// from the root element.
			writeToFile(xmlString,exportFileNamePrefix + ".exml");	
		} catch (Exception e) {
	    	throw new RuntimeException(e);
		} finally { 
			if (c != null)
				c.close();
			this.mDbHelper.close();
		}
		Log.i(TAG,"exporting database complete");
	}
	
	/**
	 * Writes the decrypted entries to <prefix>.xls in the same folder via PwkeeperExcelHelper.
	 * Unlike the XML exports, the file is created before the database is read, so a failed read
	 * can leave an empty file. IOExceptions from creating the folder or file propagate unwrapped;
	 * later failures are wrapped in a RuntimeException.
	 */
	public void exportDataToUnencryptedXls(String exportFileNamePrefix) throws IOException {
		File exportFolder = new File(Environment.getExternalStorageDirectory(), "PasswordKeepox");
		if (!exportFolder.exists()) {
			exportFolder.mkdirs();
		}
		File file = new File(exportFolder, exportFileNamePrefix + ".xls");
		// createNewFile returns false for an existing file, which is then written over by the
		// helper.
		file.createNewFile();
		
		if (file != null) {			
			Cursor c = null;
			try {
				this.mDbHelper.open();
				c = this.mDbHelper.fetchAllNotes();
				Log.d(TAG, "Entry count = " + c.getCount());
							
				// Records are collected first so that the database can be closed before the
				// spreadsheet is written.
				List<PwkeeperRecord> records = new ArrayList<PwkeeperRecord>();				
				if (c.moveToFirst()) {
					do {	
						String title = c.getString(c.getColumnIndex("title"));
						if (this.mMasterCode != null && !title.equals("")) {
							// Unlike the XML path, the decrypted value replaces the variable, so a
							// null result is caught by the check below.
							title = this.mEncryptHelper.AESDecrypt(title, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						}

						String username = c.getString(c.getColumnIndex("username"));
						if (this.mMasterCode != null && !username.equals("")) {
							username = this.mEncryptHelper.AESDecrypt(username, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						}
						
						String password = c.getString(c.getColumnIndex("password"));
						if (this.mMasterCode != null && !password.equals("")) {
							password = this.mEncryptHelper.AESDecrypt(password, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						}
						
						String website = c.getString(c.getColumnIndex("website"));
						if (this.mMasterCode != null && !website.equals("")) {
							website = this.mEncryptHelper.AESDecrypt(website, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						}
							
						String notes = c.getString(c.getColumnIndex("notes"));
						if (this.mMasterCode != null && !notes.equals("")) {
							notes = this.mEncryptHelper.AESDecrypt(notes, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
						}
						
						// Any field decrypting to null drops the whole row from the spreadsheet.
						if (title == null || username == null || password == null
								|| website == null || notes == null) {
							continue;
						}
						
						PwkeeperRecord curRecord = new PwkeeperRecord();
						curRecord.setTitle(title);
						curRecord.setUsername(username);
						curRecord.setPassword(password);
						curRecord.setWebsite(website);
						curRecord.setNotes(notes);
						records.add(curRecord);
					} while (c.moveToNext());
				}
				
			    c.close();
			    this.mDbHelper.close();
				
			    PwkeeperExcelHelper helper = new PwkeeperExcelHelper();
			    // Receives only the records that passed the null check, in cursor order.
			    helper.write(file, records);
			} catch (Exception e) {
		    	throw new RuntimeException(e);
			} finally { 
				if (c != null)
					c.close();
				this.mDbHelper.close();
			}
		}
	}

	/**
	 * Stores the serialised XML under the given name in the PasswordKeepox folder, creating the
	 * folder if needed. The FileOutputStream truncates an existing file, so an earlier export with
	 * the same name is replaced.
	 */
	private void writeToFile(String xmlString, String exportFileName) throws IOException {
		File exportFolder = new File(Environment.getExternalStorageDirectory(), "PasswordKeepox");
		if (!exportFolder.exists()) {
			exportFolder.mkdirs();
		}
		File file = new File(exportFolder, exportFileName);
		file.createNewFile();
		// getBytes() uses the platform's default charset to turn the string into bytes.
		ByteBuffer buff = ByteBuffer.wrap(xmlString.getBytes());
		FileChannel channel = new FileOutputStream(file).getChannel();
		try {
			channel.write(buff);
		} finally {
			// Closing the channel also closes the FileOutputStream it came from.
			if (channel != null)
				channel.close();
		}
	}    
}
