/*
 * Builds a version 2 database by hand, with fields under 128-bit AES and an MD5 master code
 * preference. It then launches and unlocks the app. The test checks the success toast, that the
 * records now read under 256-bit AES, that an upgrade backup file exists, and that no further
 * update is pending.
 */
package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DbUpgradeTest extends AppTest {

    @Test
    public void aVersion2DatabaseIsConvertedToAes256OnUnlock() throws Exception {
        PwkeeperEncrypt encrypt = new PwkeeperEncrypt();
        SQLiteDatabase old = app().openOrCreateDatabase("pwkeeper_database", 0, null);
        // The column order matches the indexes 1 to 5 that rows reads.
        old.execSQL("create table password_records (_id integer primary key autoincrement, title text not null,"
            + " username text not null, password text not null, website text not null, notes text not null);");
        ContentValues row = new ContentValues();
        row.put("title", encrypt.AESEncrypt("Bank", CODE, 128));
        row.put("username", encrypt.AESEncrypt("alice", CODE, 128));
        for (String column : new String[] {"password", "website", "notes"}) {
            // Empty fields stay as plain "", as the app stores them.
            row.put(column, "");
        }
        old.insert("password_records", null, row);
        // Version 2 is the old layout that the upgrade looks for.
        old.setVersion(2);
        old.close();
        // The old preference holds the MD5 hex of the code under master_code.
        pref("master_code", encrypt.MD5Encrypt(CODE));

        ActivityController<PasswordKeeper> list = launch();
        unlock(list, CODE);

        assertEquals(text(R.string.upgrade_db_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Bank"), titles(list.get()));
        assertEquals("alice", rows(CODE).get(0)[1]);
        // The old data is backed up as an .exml file in the backup folder before conversion.
        assertTrue(DataManagerTest.backup("PasswordKeepox_BackupFile_ForUpgrade.exml").exists());
        // The flag is cleared, so a later unlock does not convert again.
        assertFalse(settings().needDBUpdate());
    }
}
