/*
 * Replaces the whole database with entries read from a file in the PasswordKeepox folder on
 * external storage, choosing the parser from the file extension. Plain .xml and .xls values are
 * encrypted with the device's current master code before they are stored. Encrypted .exml values
 * are stored as read, and the master code named in the file is adopted. importData sets
 * mNewEncryptedMasterCode, either directly or through readXML, before updateDataBase compares it
 * with the current code.
 */
package com.telnevex.passwordkeeperad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

class PwkeeperXmlImporter {
	private static final String TAG = PwkeeperXmlImporter.class.getSimpleName();
	private PwkeeperDbAdapter mDbHelper;
	private Context mContext = null;
	
	/**
	 * Set from the root element's categoried attribute and copied onto each record that follows
	 * it.
	 */
	private boolean mIsCategoried;
	/**
	 * Parsed from the root element's count attribute; only stored, never compared with the number
	 * of records read.
	 */
	private int mRecordCounts;
	
	private String mMasterCode;
	private String mEncryptedMasterCode;
	/**
	 * Encrypted master code the imported data belongs to; stays null for a .exml file whose root
	 * element has no mastercode attribute, which makes importData refuse the import.
	 */
	private String mNewEncryptedMasterCode;

	/**
	 * Master codes are read from PwkeeperSettings once, at construction, so later changes to the
	 * settings are not seen by this instance.
	 */
	public PwkeeperXmlImporter(Context context) {
		this.mContext = context;
		this.mDbHelper = new PwkeeperDbAdapter(this.mContext);
		this.mMasterCode = PwkeeperSettings.getPwkeeperSettings(context).getMasterCode();
		this.mEncryptedMasterCode = PwkeeperSettings.getPwkeeperSettings(context).getEncryptMasterCode();
	}

	/**
	 * Returns without error when the folder or file is missing or the extension is not recognised.
	 * Parsing and encryption happen fully before the database is touched, so a parse failure
	 * leaves existing entries in place.
	 */
	public void importData(String importFileName) throws IOException {
		Log.d(TAG, "importFileName=" + importFileName);
		List<PwkeeperRecord> records = null;
		
		File importFolder = new File(Environment.getExternalStorageDirectory(), "PasswordKeepox");
		if (!importFolder.exists()) {
			return;
		}
		
		File file = new File(importFolder, importFileName);
		if (!file.exists()) {
			return;
		} 
		
		InputStream in = new FileInputStream(file);
        PwkeeperDefs.FILE_TYPE filetype = null;
		
		// The suffix match is case-sensitive, so a file ending in .XML is ignored.
		if (importFileName.endsWith(".xml")) {
			filetype = PwkeeperDefs.FILE_TYPE.UNENCRYPTED;
			// Plain files keep the current master code, so updateDataBase will not change the
			// settings.
			this.mNewEncryptedMasterCode = this.mEncryptedMasterCode;
		} else if (importFileName.endsWith(".exml")) {
			filetype = PwkeeperDefs.FILE_TYPE.ENCRYPTED;
		} else if (importFileName.endsWith(".xls")) {
			filetype = PwkeeperDefs.FILE_TYPE.UNENCRYPTED_XLS;
			this.mNewEncryptedMasterCode = this.mEncryptedMasterCode;
		} else {
			in.close();
			return;
		}
		
		if (filetype == PwkeeperDefs.FILE_TYPE.ENCRYPTED || filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
			records = readXML(in, filetype);
		} else if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED_XLS) {
			PwkeeperExcelHelper excelHelper = new PwkeeperExcelHelper();
			try {
				records = excelHelper.read(file);
				if (records == null) {
					// The first sheet is empty.
					records = new ArrayList<PwkeeperRecord>();
				}
				
				// Non-empty cells are encrypted with the current master code; null or empty cells
				// become empty strings, so no field is stored as null.
				PwkeeperEncrypt encryptHelper = new PwkeeperEncrypt();
				for (PwkeeperRecord r : records) {
					String titleStr = r.getTitle();
					if (titleStr != null && !titleStr.equals("")) {
						titleStr = encryptHelper.AESEncrypt(titleStr, mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						titleStr = "";
					}
					r.setTitle(titleStr);

					String usernameStr = r.getUsername();
					if (usernameStr != null && !usernameStr.equals("")) {
						usernameStr = encryptHelper.AESEncrypt(usernameStr, mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						usernameStr = "";
					}
					r.setUsername(usernameStr);

					String passwordStr = r.getPassword();
					if (passwordStr != null && !passwordStr.equals("")) {
						passwordStr = encryptHelper.AESEncrypt(passwordStr, mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						passwordStr = "";
					}
					r.setPassword(passwordStr);

					String websiteStr = r.getWebsite();
					if (websiteStr != null && !websiteStr.equals("")) {
						websiteStr = encryptHelper.AESEncrypt(websiteStr, mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						websiteStr = "";
					}
					r.setWebsite(websiteStr);

					String noteStr = r.getNotes();
					if (noteStr != null && !noteStr.equals("")) {
						noteStr = encryptHelper.AESEncrypt(noteStr, mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
					} else {
						noteStr = "";
					}
					r.setNotes(noteStr);
				}
			} catch (IOException e) {
				// The stream opened above is closed before rethrowing, since the spreadsheet
				// helper reads from the File and not from this stream.
				e.printStackTrace();
				in.close();
				throw e;
			}
		}
		// Only a .exml file can reach this with null, when its root element had no mastercode
		// attribute.
		if (this.mNewEncryptedMasterCode == null) {
			in.close();
			throw new IOException("No master code in " + importFileName);
		}
		this.updateDataBase(records);
		in.close();
	}
	
	/**
	 * Drops all existing entries, then inserts the given records in order; the adapter is closed
	 * and reopened between the two steps. Ids and categories on the records are not passed to
	 * createNote.
	 */
	private void updateDataBase(List<PwkeeperRecord> records) {
	    this.mDbHelper.open();
	    this.mDbHelper.removeDatabase();
	    this.mDbHelper.close();
	    this.mDbHelper.open();
		if (records != null) {
			for (PwkeeperRecord r : records) {
		    	this.mDbHelper.createNote(r.getTitle(),
		    			r.getUsername(),
		    			r.getPassword(),
		    			r.getWebsite(),
		    			r.getNotes());			
			} 
		}
		this.mDbHelper.close();
		// When a .exml file brought a different master code, the cached plain master code is
		// cleared and the new encrypted code is written straight to the pwkeeper_settings
		// preferences under master_code.
		if (!this.mEncryptedMasterCode.equals(this.mNewEncryptedMasterCode)) {
			PwkeeperSettings.getPwkeeperSettings(this.mContext).setMasterCode("");
			SharedPreferences settings = this.mContext.getSharedPreferences("pwkeeper_settings", Context.MODE_PRIVATE);
			settings.edit().putString("master_code", this.mNewEncryptedMasterCode).commit();
		}
	}
	
	/**
	 * Walks the document with a pull parser and returns one record per closed record element.
	 * Parser errors, a missing categoried, count or id attribute, and non-numeric numbers are all
	 * rethrown as an IOException after the stream is closed.
	 */
	private List<PwkeeperRecord> readXML(InputStream inStream, PwkeeperDefs.FILE_TYPE filetype) throws IOException {
		XmlPullParser parser = Xml.newPullParser();
		PwkeeperRecord curRecord = null;
		List<PwkeeperRecord> records = null;
		PwkeeperEncrypt encryptHelper = new PwkeeperEncrypt();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// The parser starts at START_DOCUMENT, so the list exists before any END_TAG adds
				// to it.
				case XmlPullParser.START_DOCUMENT:
					records = new ArrayList<PwkeeperRecord>();
					break;
				case XmlPullParser.START_TAG:
					String strTag = parser.getName();
					if (strTag.equals("PasswordKeepox")) {
						// For .exml the imported master code comes from the file itself; the plain
						// exporter writes an empty one, which .xml import ignores.
						if (filetype == PwkeeperDefs.FILE_TYPE.ENCRYPTED) {
							this.mNewEncryptedMasterCode = parser.getAttributeValue(null, "mastercode");
						} else if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
							this.mNewEncryptedMasterCode = this.mEncryptedMasterCode;
						}
						
						String strCategoried = parser.getAttributeValue(null, "categoried");
						
						// Any value other than exactly yes, including no, counts as not
						// categoried.
						this.mIsCategoried = strCategoried.equals("yes");
						
						String strRecordCounts = parser.getAttributeValue(null, "count");
						this.mRecordCounts = Integer.parseInt(strRecordCounts);
					} else if (strTag.equals("record")) {
						curRecord = new PwkeeperRecord();
						curRecord.setCategoried(this.mIsCategoried);
						String recordIdStr = parser.getAttributeValue(null, "id");
						curRecord.setId(Integer.parseInt(recordIdStr));
					} else if (curRecord != null) {
						if (strTag.equals("category")) {
							// nextText() consumes the text and moves the parser to the element's
							// END_TAG, so the next() call below continues after it.
							String categoryStr = parser.nextText();
							// Only plain files are encrypted here; .exml values are already
							// ciphertext under the master code taken from the root.
							if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
								if (!categoryStr.equals("")) {
									categoryStr = encryptHelper.AESEncrypt(categoryStr, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
								} 
							} 
							curRecord.setCategory(categoryStr);
						} else if (strTag.equals("title")) {
							String titleStr = parser.nextText();
							if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
								if (!titleStr.equals("")) {
									titleStr = encryptHelper.AESEncrypt(titleStr, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
								} 
							} 
							curRecord.setTitle(titleStr);
						} else if (strTag.equals("username")) {
							String usernameStr = parser.nextText();
							if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
								if (!usernameStr.equals("")) {
									usernameStr = encryptHelper.AESEncrypt(usernameStr, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
								} 
							} 
							curRecord.setUsername(usernameStr);
						} else if (strTag.equals("password")) {
							String passwordStr = parser.nextText();
							if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
								if (!passwordStr.equals("")) {
									passwordStr = encryptHelper.AESEncrypt(passwordStr, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
								} 
							} 
							curRecord.setPassword(passwordStr);
						} else if (strTag.equals("website")) {
							String websiteStr = parser.nextText();
							if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
								if (!websiteStr.equals("")) {
									websiteStr = encryptHelper.AESEncrypt(websiteStr, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
								} 
							} 
							curRecord.setWebsite(websiteStr);
						} else if (strTag.equals("notes")) {
							String noteStr = parser.nextText();
							if (filetype == PwkeeperDefs.FILE_TYPE.UNENCRYPTED) {
								if (!noteStr.equals("")) {
									noteStr = encryptHelper.AESEncrypt(noteStr, this.mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
								} 
							} 
							curRecord.setNotes(noteStr);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// A record is added only when its END_TAG is seen, so one cut off at the end
					// of the file is dropped.
					if (parser.getName().equals("record")) {
						if (curRecord != null) {
							records.add(curRecord);
							curRecord = null;
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			inStream.close();
			throw new IOException(e);
		} 
		
		return records;
	}
	
}
