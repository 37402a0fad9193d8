/*
 * Migrates the stored password records when the database version changes. update() opens the
 * adapter and first writes an XML backup of every row to external storage. Only for a move from
 * version 2 to 3 does it then rewrite each row: every field is decrypted with the 128-bit AES
 * routine and re-encrypted at AES_ALGORITHM_KEY_SIZE, both using the plain master code. Any
 * failure is rethrown as a RuntimeException, and the adapter is closed in every case.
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

import org.xmlpull.v1.XmlSerializer;

class PwkeeperDbUpdate
{
    private static final String TAG = PwkeeperDbUpdate.class.getSimpleName();
    
    /**
     * Must be a fresh adapter; update() calls open() on it itself.
     */
    private PwkeeperDbAdapter mDbHelper;
    PwkeeperEncrypt mEncryptHelper;
    /**
     * Plain master code, the key for both decrypting and re-encrypting; when null,
     * convertDataFrom2To3 yields empty strings.
     */
    private String mMasterCode;
    /**
     * Goes only into the backup's root attribute and is never used as a key.
     */
    private String mEncryptedMasterCode;
    private int mOldVersion;
    private int mNewVersion;
    
    /**
     * Only stores its arguments; nothing touches the database until update() runs.
     */
    public PwkeeperDbUpdate( PwkeeperDbAdapter dbHelper, 
            String masterCode, String encryptedMasterCode, int oldVersion, int newVersion )
    {
        mDbHelper = dbHelper;
        mEncryptHelper = new PwkeeperEncrypt();
        mMasterCode = masterCode;
        mEncryptedMasterCode = encryptedMasterCode;
        mOldVersion = oldVersion;
        mNewVersion = newVersion;
    }
    
    public void update() {
        try {
            // open() must come first, because the adapter's database handle is set only there and
            // both steps below query through it.
            mDbHelper.open();
            
            // The backup runs before any row is changed, so if it throws, the conversion is never
            // reached.
            backupDbForUpgrade();
            
            // Any other version pair gets the backup and nothing else.
            if( mOldVersion == 2 && mNewVersion == 3 )
                updateDbFrom2To3();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the helper opened above is always released.
            mDbHelper.close();
        }
    }
    
    /**
     * Walks every row and writes each one back under its own _id, so row ids stay the same while
     * all five text fields are replaced.
     */
    private void updateDbFrom2To3() {
        Log.d(TAG, "do update DB from v2 to v3");
        try
        {
            Cursor c = mDbHelper.fetchAllNotes();
            // moveToFirst() returns false on an empty table, so nothing is written.
            if(c.moveToFirst()) {
                do {
                    long rowId = c.getLong(c.getColumnIndex(PwkeeperDbAdapter.KEY_ROWID));
                    
                    String title = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_TITLE));
                    title = convertDataFrom2To3(title);
                    
                    String username = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_USERNAME));
                    username = convertDataFrom2To3(username);
                    
                    String password = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_PASSWORD)) ;
                    password = convertDataFrom2To3(password);
                    
                    String website = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_WEBSITE)) ;
                    website = convertDataFrom2To3(website);
                    
                    String notes = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_NOTES)) ;
                    notes = convertDataFrom2To3(notes);
                    
                    mDbHelper.updateNote(rowId, title, username, password, website, notes);

                } while (c.moveToNext());
            }

            c.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * For example, with a non-null master code, a stored field is decoded under the 128-bit scheme
     * and encoded again at 256 bits. A null or empty field comes back as "", and so does every
     * field when mMasterCode is null.
     */
    private String convertDataFrom2To3( String srcData) {
        String destData = "";
        
        if(mMasterCode != null) {
            if( srcData!=null && !srcData.equals("")) {
                destData = mEncryptHelper.AES128Decrypt(srcData, mMasterCode);  //decrypt using 128 bits
                destData = mEncryptHelper.AESEncrypt(destData, mMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);   //encrypt using 256bits
            }
        }
        
        
        return destData;
    }
    
    /**
     * Builds the whole document in memory before writing it. The root holds the encrypted master
     * code, categoried set to NO and the row count. Each row becomes a record element with five
     * child elements, and the field values are copied exactly as stored in the database.
     */
    private void backupDbForUpgrade() {
        try
        {
            Cursor c = mDbHelper.fetchAllNotes();
            Log.d(TAG, "Entry count = "+c.getCount());
            // get serializer
            XmlSerializer serializer = Xml.newSerializer();
            
            // construct a string writer to write xml string out
            StringWriter writer = new StringWriter();
            
            // ready to serialize
            serializer.setOutput(writer);
            
            // <?xml version="1.0" encoding="UTF-8" standalone="yes">
            serializer.startDocument("UTF-8", true);
            // <PasswordKeepox ...>
            serializer.startTag("", PwkeeperDefs.XML.E_ROOT);
            serializer.attribute("", PwkeeperDefs.XML.A_MASTERCODE, mEncryptedMasterCode);
            serializer.attribute("", PwkeeperDefs.XML.A_CATEGORIED, PwkeeperDefs.XML.NO);
            serializer.attribute("", PwkeeperDefs.XML.A_COUNT, String.valueOf(c.getCount()));
            {
                // <record ...>
                if (c.moveToFirst()) {
                    // Record ids are a counter, not the database _id: rows with _id 4, 7 and 9 are
                    // written as ids 1, 2 and 3.
                    int id = 0;
                    do 
                    {
                        String title = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_TITLE));
                        String username = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_USERNAME)) ;
                        String password = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_PASSWORD)) ;
                        String website = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_WEBSITE)) ;
                        String notes = c.getString(c.getColumnIndex(PwkeeperDbAdapter.KEY_NOTES)) ;
                        
                        serializer.startTag("", PwkeeperDefs.XML.E_RECORD);
                            serializer.attribute("", PwkeeperDefs.XML.A_ID, String.valueOf((++id)));
                            {
                                serializer.startTag("", PwkeeperDefs.XML.E_TITLE);
                                serializer.text(title);
                                serializer.endTag("", PwkeeperDefs.XML.E_TITLE);
                                
                                serializer.startTag("", PwkeeperDefs.XML.E_USERNAME);
                                serializer.text(username);
                                serializer.endTag("", PwkeeperDefs.XML.E_USERNAME);
                                
                                serializer.startTag("", PwkeeperDefs.XML.E_PASSWORD);
                                serializer.text(password);
                                serializer.endTag("", PwkeeperDefs.XML.E_PASSWORD);     
                                
                                serializer.startTag("", PwkeeperDefs.XML.E_WEBSITE);
                                serializer.text(website);
                                serializer.endTag("", PwkeeperDefs.XML.E_WEBSITE);
                                
                                serializer.startTag("", PwkeeperDefs.XML.E_NOTES);
                                serializer.text(notes);
                                serializer.endTag("", PwkeeperDefs.XML.E_NOTES);
                            }
                        serializer.endTag("", PwkeeperDefs.XML.E_RECORD);
                    } while (c.moveToNext());
                }
            }
            
            // The cursor can be closed here because all row data has already been passed to the
            // serializer; only the closing tags are still to come.
            c.close();
            
            // </PasswordKeepox>
            serializer.endTag("", PwkeeperDefs.XML.E_ROOT );
            serializer.endDocument();
            
            // cast into xml string
            String xmlString = writer.toString();
            
            // Always the same name, PasswordKeepox_BackupFile_ForUpgrade.exml, so each upgrade
            // backup takes the place of the previous one.
            writeToFile(xmlString, PwkeeperDefs.BACKUP_FILE_FOR_UPGRADE+PwkeeperDefs.FILE_POSTFIX_EXML );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the file in DATA_SUBDIRECTORY under the external storage root and creates that folder
     * when it is missing. createNewFile() does nothing if the file already exists, and opening the
     * FileOutputStream empties it before writing.
     */
    private void writeToFile(String xmlString, String exportFileName)
            throws IOException
    {
        File dir = new File (Environment.getExternalStorageDirectory(), PwkeeperDefs.DATA_SUBDIRECTORY);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, exportFileName);
        file.createNewFile();
        ByteBuffer buff = ByteBuffer.wrap(xmlString.getBytes());
        FileChannel channel = new FileOutputStream(file).getChannel();
        try
        {
            channel.write(buff); 
        }
        finally
        {
            if (channel != null) 
                channel.close();
        }
    }
}
