/*
 * Holds constants shared across the app: the backup file name and its storage folder, file
 * extensions, URL prefixes, hash and cipher sizes, and the element and attribute names of the XML
 * backup.
 */
package com.telnevex.passwordkeeperad;

/** PwkeeperDefs contains common definitions. */
public final class PwkeeperDefs
{
    // Class cannot be instantiated
    private PwkeeperDefs() { }
    
    public static final String BACKUP_FILE_FOR_UPGRADE = "PasswordKeepox_BackupFile_ForUpgrade";
    
    public static final String DATA_SUBDIRECTORY = "PasswordKeepox";
    
    public static final String WEBSITE_HEADER = "http://";
    
    public static final String WEBSITE_HEADER_S = "https://";
    
    public static final String FILE_POSTFIX_XML = ".xml";
    
    public static final String FILE_POSTFIX_EXML = ".exml";
    
    public static final String FILE_POSTFIX_XLS = ".xls";
    
    /**
     * Bit size that the database helper passes to SHAEncrypt when it re-hashes the master code
     * during the version 2 to 3 upgrade.
     */
    public static final int SHA_ALGORITHM_KEY_SIZE = 512;
    
    /**
     * Bit size that PwkeeperDbUpdate uses to re-encrypt each field.
     */
    public static final int AES_ALGORITHM_KEY_SIZE = 256;
    
    enum OPTION_MODE { BACKUP, RESTORE }
    
    enum FILE_TYPE { UNENCRYPTED, ENCRYPTED, UNENCRYPTED_XLS };   
    
    /**
     * Tag and attribute names written by the XML backup; NO is the value the upgrade backup writes
     * for A_CATEGORIED.
     */
    public static final class XML {       
        public static final String E_ROOT = "PasswordKeepox";
        public static final String E_RECORD = "record";
        public static final String E_TITLE = "title";
        public static final String E_USERNAME = "username";
        public static final String E_PASSWORD = "password";
        public static final String E_WEBSITE = "website";
        public static final String E_NOTES = "notes";
        public static final String E_CATEGORY = "category";
        public static final String A_ID = "id";
        public static final String A_CATEGORIED = "categoried";
        public static final String A_MASTERCODE = "mastercode";
        public static final String A_COUNT = "count";
        public static final String YES = "yes";
        public static final String NO = "no";
    }
    
    public static final class Dropbox {
        public static final String BACKUP_FOLDER = "/.Backup/";
        public static final String EXPORT_FOLDER = "/ExportFiles/";     
    }
}
