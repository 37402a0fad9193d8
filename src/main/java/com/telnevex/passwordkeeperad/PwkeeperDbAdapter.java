package com.telnevex.passwordkeeperad;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PwkeeperDbAdapter   {

    public static final String KEY_TITLE = "title";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_WEBSITE = "website";
    public static final String KEY_NOTES = "notes";
    
    private static final String TAG = "PwkeeperDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_TABLE = "password_records";
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
        + "title text not null, username text not null, password text not null,"
        + " website text not null, notes text not null);";

    private static final String DATABASE_NAME = "pwkeeper_database";
    private static final int DATABASE_VERSION = 3;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            if(oldVersion==2 && newVersion==3) {
                // re-hash the stored master code with SHA
                SharedPreferences settings = mContext.getSharedPreferences(
                        "pwkeeper_settings", 
                        Context.MODE_PRIVATE);

                String mastercode = settings.getString("master_code",null);

                if(mastercode != null) {
                    PwkeeperEncrypt encryptHelper = new PwkeeperEncrypt();
                    mastercode = encryptHelper.SHAEncrypt(mastercode, PwkeeperDefs.SHA_ALGORITHM_KEY_SIZE);
                    settings.edit().putString("master_code", mastercode).commit();
                }
            }

            
            // record the version change in the settings
            PwkeeperSettings.getPwkeeperSettings(mContext)
                .setDBUpdate(oldVersion, newVersion);
            
        }

    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public PwkeeperDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the notes database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public PwkeeperDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }


    /**
     * Create a new note using the title, username, password, website and notes
     * provided. If the note is successfully created return the new rowId for
     * that note, otherwise return a -1 to indicate failure.
     * 
     */ 
    public long createNote(String title, String username, String password,
            String website, String notes) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_USERNAME, username);
        initialValues.put(KEY_PASSWORD, password);
        initialValues.put(KEY_WEBSITE, website);
        initialValues.put(KEY_NOTES, notes);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the note with the given rowId
     * 
     * @param rowId id of note to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteNote(long rowId) {

        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all notes in the database
     * 
     * @return Cursor over all notes
     */
    public Cursor fetchAllNotes() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE, KEY_USERNAME, KEY_PASSWORD, KEY_WEBSITE, KEY_NOTES, }, null, null, null,
                null, null);
        
    }

    /**
     * Return a Cursor positioned at the note that matches the given rowId
     * 
     * @param rowId id of note to retrieve
     * @return Cursor positioned to matching note, if found
     * @throws SQLException if note could not be found/retrieved
     */
    public Cursor fetchNote(long rowId) throws SQLException {

        Cursor mCursor =

        mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_USERNAME, KEY_PASSWORD, KEY_WEBSITE, KEY_NOTES },
                    KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the note using the details provided. The note to be updated is
     * specified using the rowId, and it is altered to use the title, username,
     * password, website and notes values passed in
     * 
     * @param rowId id of note to update
     * @param title value to set  title to
     * @param username value to set  username to
     * @param password value to set  password to
     * @param website value to set  website to
     * @param notes value to set  notes to
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateNote(long rowId, String title, String username,
            String password, String website, String notes) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_USERNAME, username);
        args.put(KEY_PASSWORD, password);
        args.put(KEY_WEBSITE, website);
        args.put(KEY_NOTES, notes);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Delete all records from the table
     */
     protected void removeDatabase() {
        mDb.execSQL("DELETE FROM " + DATABASE_TABLE);
    }

}
