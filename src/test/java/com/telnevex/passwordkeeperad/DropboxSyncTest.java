/*
 * Tests DropboxSync with DropboxAPI.ROOT_PROPERTY pointing at a temporary folder, whose
 * ExportFiles subfolder the sync writes to and reads from. It checks linking through the auth
 * button and a pause and resume, upload, download and no change by modification time, and the
 * toast when no type is checked. It also checks that the token pair outlasts the screen until
 * unlinked, and the FileEntry rules for which side is newer.
 */
package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import com.dropbox.client2.DropboxAPI;
import com.telnevex.dropboxsync.DropboxSync;
import com.telnevex.dropboxsync.FileEntry;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DropboxSyncTest extends AppTest {

    /**
     * A new empty folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    @After
    public void forgetTheFolder() {
        // Cleared so that a later test does not see the folder property.
        System.clearProperty(DropboxAPI.ROOT_PROPERTY);
    }

    /**
     * The xls checkbox is left as it is.
     */
    private static void sync(ActivityController<DropboxSync> screen, boolean xml, boolean exml) {
        ((CheckBox) screen.get().findViewById(R.id.checkbox_xml)).setChecked(xml);
        ((CheckBox) screen.get().findViewById(R.id.checkbox_exml)).setChecked(exml);
        screen.get().findViewById(R.id.sync_button).performClick();
        idle();
    }

    @Test
    public void linkedSyncMovesEachFileTheNewerWay() throws Exception {
        // Set before the screen opens, so the session works against this folder.
        System.setProperty(DropboxAPI.ROOT_PROPERTY, dropbox.getRoot().getPath());
        ActivityController<PasswordKeeper> list = unlockedList("Bank");
        DataManagerTest.export("b1", PwkeeperDefs.FILE_TYPE.UNENCRYPTED);
        DataManagerTest.export("b2", PwkeeperDefs.FILE_TYPE.ENCRYPTED);
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_sync);
        ActivityController<DropboxSync> screen = open(list);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.unlink_view).getVisibility());
        screen.get().findViewById(R.id.auth_button).performClick();
        screen.pause().resume();
        // The click started authentication; the pause and resume run onResume, which finishes it
        // and shows the linked view.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.linked_view).getVisibility());

        sync(screen, true, true);
        File exported = new File(dropbox.getRoot(), "ExportFiles");
        // The first sync uploads both local backups, since neither existed remotely.
        assertTrue(new File(exported, "b1.xml").exists());
        assertTrue(new File(exported, "b2.exml").exists());

        // Synced a minute ago and not changed since: nothing moves either way.
        File local = DataManagerTest.backup("b2.exml");
        File remote = new File(exported, "b2.exml");
        local.setLastModified(local.lastModified() - 60000);
        // Both sides are moved back by the same 60000 ms, so neither is newer and the next sync
        // must leave both times alone.
        remote.setLastModified(remote.lastModified() - 60000);
        long localTime = local.lastModified();
        long remoteTime = remote.lastModified();
        sync(screen, true, true);
        assertEquals(localTime, local.lastModified());
        assertEquals(remoteTime, remote.lastModified());

        File newer = new File(exported, "b1.xml");
        Files.write(newer.toPath(), "<PasswordKeepox/>".getBytes("UTF-8"));
        // The remote b1.xml is made a minute newer than now, so the next sync must download it
        // over the local copy.
        newer.setLastModified(System.currentTimeMillis() + 60000);
        sync(screen, true, true);
        assertEquals("<PasswordKeepox/>", new String(Files.readAllBytes(DataManagerTest.backup("b1.xml").toPath()), "UTF-8"));

        // With no type checked, there is nothing to sync and a toast appears instead.
        sync(screen, false, false);
        assertEquals("No files to sync in that directory", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLinkLastsUntilUnlinked() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList();
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_sync);
        ActivityController<DropboxSync> screen = open(list);
        screen.get().findViewById(R.id.auth_button).performClick();
        screen.pause().resume();
        // Finishing and closing returns to the list, so the next open is a fresh screen rebuilt
        // from the preferences.
        screen.get().finish();
        close(list, screen);

        shadowOf(list.get()).clickMenuItem(R.id.list_menu_sync);
        screen = open(list);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.linked_view).getVisibility());
        screen.get().findViewById(R.id.auth_button).performClick();
        assertEquals(View.GONE, screen.get().findViewById(R.id.linked_view).getVisibility());
        // Unlinking cleared the preferences file, so the key is gone.
        assertFalse(screen.get().getSharedPreferences("dropbox_sync", 0).contains("access_key"));
    }

    @Test
    public void theNewerSideWins() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        FileEntry entry = new FileEntry("a.xml", true, true);
        // The Dropbox time is text in this US date format; 100000 ms is the same instant as the
        // local time, so neither direction is needed.
        entry.setDropboxModified(format.format(new Date(100000L)));
        entry.setLocalModified(100000L);
        assertFalse(entry.needUpload() || entry.needDownload());

        // Local one second later (101000 against 100000) means upload only.
        entry.setLocalModified(101000L);
        assertTrue(entry.needUpload() && !entry.needDownload());

        // Local one second earlier (99000) means download only.
        entry.setLocalModified(99000L);
        assertTrue(entry.needDownload() && !entry.needUpload());

        // With the file no longer marked as in Dropbox, the entry uploads whatever the times say.
        entry.setInDropbox(false);
        assertTrue(entry.needUpload() && !entry.needDownload());
        // With the second argument false, the entry downloads only.
        entry = new FileEntry("a.xml", false, true);
        assertTrue(entry.needDownload() && !entry.needUpload());
    }
}
