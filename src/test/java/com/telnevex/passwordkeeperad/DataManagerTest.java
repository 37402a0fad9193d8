/*
 * Exercises the backup screen, reached from the list's backup menu. It covers writing each file
 * type into the PasswordKeepox folder on external storage, timestamp names, unmounted storage,
 * restoring with its relock, failing imports, deleting, and a round trip of every file type.
 * Records and the master code are prepared through the AppTest helpers. The screen is opened and
 * closed as Android would do it. export and backup are also used by DbUpgradeTest and
 * DropboxSyncTest.
 */
package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DataManagerTest extends AppTest {

    /**
     * backup("") gives the backup folder itself, which is used to list or create it.
     */
    static File backup(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "PasswordKeepox"), name);
    }

    /**
     * Sets the master code first, so the encrypted code written into the file matches the code the
     * test stored the records under; then writes without the UI.
     */
    static void export(String name, PwkeeperDefs.FILE_TYPE type) throws Exception {
        settings().setMasterCode(CODE);
        new PwkeeperXmlExporter(new PwkeeperDbAdapter(app()), settings().getEncryptMasterCode(), CODE)
            .exportData(name, type);
    }

    private static ActivityController<PwkeeperDataManager> dataManager(ActivityController<PasswordKeeper> list)
            throws Exception {
        // Clicking the menu item only records the start request; open builds the screen.
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_backup);
        return open(list);
    }

    private static void select(ActivityController<PwkeeperDataManager> dm, int spinner, int position) {
        ((Spinner) dm.get().findViewById(spinner)).setSelection(position);
        idle();
    }

    private static void backupAs(ActivityController<PwkeeperDataManager> dm, String name) {
        ((EditText) dm.get().findViewById(R.id.backup_edit)).setText(name);
        dm.get().findViewById(R.id.button_do).performClick();
        idle();
    }

    @Test
    public void backupWritesTheChosenFileType() throws Exception {
        ActivityController<PwkeeperDataManager> dm = dataManager(unlockedList("Bank"));
        // Position 1 of the file type spinner writes an .exml file, as the path read below shows.
        select(dm, R.id.spinner_file_type, 1);
        backupAs(dm, "b1");

        assertEquals(text(R.string.export_successful), ShadowToast.getTextOfLatestToast());
        String content = new String(Files.readAllBytes(backup("b1.exml").toPath()), "UTF-8");
        // An encrypted backup carries the encrypted master code and never the plain title.
        assertTrue(content.contains("mastercode=\"" + settings().getEncryptMasterCode() + "\""));
        assertFalse(content.contains("Bank"));
    }

    @Test
    public void anEmptyNameGivesATimestampAndNoStorageGivesAToast() throws Exception {
        ActivityController<PwkeeperDataManager> dm = dataManager(unlockedList("Bank"));
        backupAs(dm, "");
        // With an empty name, exactly one file appears, named as eight digits, a T, six digits and
        // .xml.
        String[] files = backup("").list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("\\d{8}T\\d{6}\\.xml"));

        // Unmounting storage after the first backup shows that the second backup is refused before
        // any file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        backupAs(dm, "b2");
        assertEquals("The external storage is not available. Unable to back up.", ShadowToast.getTextOfLatestToast());
        assertFalse(backup("b2.xml").exists());
    }

    @Test
    public void restoringAnExmlReplacesTheRecordsAndRelocksWithItsCode() throws Exception {
        stored("Bank");
        export("b1", PwkeeperDefs.FILE_TYPE.ENCRYPTED);
        // The backup holds Bank under CODE. The database is then replaced by Temp under the code
        // "newer", so only a real restore brings Bank and CODE back.
        storedUnder("newer", "Temp");
        ActivityController<PasswordKeeper> list = launch();
        unlock(list, "newer");
        ActivityController<PwkeeperDataManager> dm = dataManager(list);
        // Position 1 of the mode spinner switches the screen to the restore list.
        select(dm, R.id.spinner_option_mode, 1);
        ListView files = (ListView) dm.get().findViewById(R.id.restore_list);
        // No row view is needed; position 0 picks the only backup file.
        files.performItemClick(null, 0, 0);
        dm.get().findViewById(R.id.button_do).performClick();
        idle();
        assertEquals(text(R.string.dialog_restore_caution_message_encrypted), shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // Closing hands the result back to the list. The list then asks for the lock screen, which
        // must now accept the restored CODE rather than "newer".
        close(list, dm);
        unlock(list, CODE);

        assertEquals(Arrays.asList("Bank"), titles(list.get()));
        // One row, not two, shows that the restore replaced the records instead of adding to them.
        assertEquals(1, rows(CODE).size());
    }

    @Test
    public void aBrokenBackupFailsAndKeepsTheRecordsAndTheCode() throws Exception {
        ActivityController<PwkeeperDataManager> dm = dataManager(unlockedList("Bank"));
        // Read before the failed restores, so it can be compared afterwards.
        String code = settings().getEncryptMasterCode();
        backup("").mkdirs();
        // The XML stops after its opening tag and has an empty mastercode, so it cannot be parsed.
        Files.write(backup("broken.xml").toPath(), "<PasswordKeepox mastercode=\"\">".getBytes("UTF-8"));
        select(dm, R.id.spinner_option_mode, 1);
        ((ListView) dm.get().findViewById(R.id.restore_list)).performItemClick(null, 0, 0);
        dm.get().findViewById(R.id.button_do).performClick();
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.import_failed)));

        // The first file has no mastercode attribute; the second is plain text with an .xls name.
        // The importer is called directly and must throw IOException for each.
        Files.write(backup("nocode.exml").toPath(), "<PasswordKeepox categoried=\"no\" count=\"0\"/>".getBytes("UTF-8"));
        Files.write(backup("broken.xls").toPath(), "Bank".getBytes("UTF-8"));
        for (String name : new String[] {"nocode.exml", "broken.xls"}) {
            try {
                new PwkeeperXmlImporter(app()).importData(name);
                fail(name);
            } catch (IOException expected) {
            }
        }
        // After all three failures, neither the code nor the stored records have changed.
        assertEquals(code, settings().getEncryptMasterCode());
        assertEquals("Bank", rows(CODE).get(0)[0]);
    }

    @Test
    public void restoreWithNoFileChosenShowsAToast() throws Exception {
        stored("Bank");
        export("b1", PwkeeperDefs.FILE_TYPE.UNENCRYPTED);
        ActivityController<PwkeeperDataManager> dm = dataManager(unlockedList("Bank"));
        select(dm, R.id.spinner_option_mode, 1);
        // A backup exists, but none is tapped, so the button only shows the toast.
        dm.get().findViewById(R.id.button_do).performClick();

        assertEquals(text(R.string.restore_no_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheBackupFile() throws Exception {
        stored("Bank");
        export("b1", PwkeeperDefs.FILE_TYPE.UNENCRYPTED_XLS);
        ActivityController<PwkeeperDataManager> dm = dataManager(unlockedList("Bank"));
        select(dm, R.id.spinner_option_mode, 1);
        ListView files = (ListView) dm.get().findViewById(R.id.restore_list);
        // The restore list shows file names with their extension.
        assertEquals("b1.xls", files.getItemAtPosition(0));
        longPress(files, 0, R.id.list_menu_delete);
        click(AlertDialog.BUTTON_POSITIVE);

        assertFalse(backup("b1.xls").exists());
        // The list is refreshed after the deletion is confirmed, so it becomes empty.
        assertEquals(0, files.getCount());
    }

    @Test
    public void everyFileTypeRoundTripsARecordWithEmptyFields() throws Exception {
        // Indexed by ordinal, so this order must follow the declaration order of FILE_TYPE.
        String[] extensions = {".xml", ".exml", ".xls"};
        for (PwkeeperDefs.FILE_TYPE type : PwkeeperDefs.FILE_TYPE.values()) {
            // No titles means the database starts empty.
            storedUnder(CODE);
            PwkeeperDbAdapter db = new PwkeeperDbAdapter(app()).open();
            // The four empty fields are stored as "", not encrypted; rows maps "" back to "".
            db.createNote(new PwkeeperEncrypt().AESEncrypt("Title", CODE, 256), "", "", "", "");
            db.close();
            export("rt", type);
            // A different record is put in first, so a passing import must replace it, not add to
            // it.
            storedUnder(CODE, "Other");
            // storedUnder ends with a new process, so the master code is set again before
            // importing.
            settings().setMasterCode(CODE);
            new PwkeeperXmlImporter(app()).importData("rt" + extensions[type.ordinal()]);

            assertEquals(type.toString(), 1, rows(CODE).size());
            assertArrayEquals(type.toString(), new String[] {"Title", "", "", "", ""}, rows(CODE).get(0));
        }

        storedUnder(CODE);
        export("empty", PwkeeperDefs.FILE_TYPE.UNENCRYPTED_XLS);
        // The export above is overwritten with a workbook that holds no records; write returns
        // true when that succeeds.
        assertTrue(new PwkeeperExcelHelper().write(backup("empty.xls"), new ArrayList<PwkeeperRecord>()));
        storedUnder(CODE, "Other");
        settings().setMasterCode(CODE);
        new PwkeeperXmlImporter(app()).importData("empty.xls");
        // Importing an empty workbook still replaces the records, leaving zero rows.
        assertEquals(0, rows(CODE).size());
    }
}
