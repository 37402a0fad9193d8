/*
 * Robolectric tests of the record list on an unlocked store. They cover deleting a record after a
 * confirmation, copying a username or password to the clipboard and the service that later clears
 * it, and opening a record's website. They also cover the search box, alphabetical sorting, the
 * about dialog and leaving with back. Actions on a record go through long-pressing its row and
 * picking a context menu item. Results are checked in the shown titles, the stored rows, the
 * clipboard, toasts and the shadow system services.
 */
package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class ListTest extends AppTest {

    /**
     * Uses the older android.text.ClipboardManager from the application context, the same
     * clipboard the app writes and clears.
     */
    private static ClipboardManager clipboard() {
        return (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void deleteAsksAndRemovesTheRecord() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("Bank", "Mail");
        ListView view = list.get().getListView();
        longPress(view, 0, R.id.list_menu_delete);
        assertEquals(text(R.string.dialog_delete_confirm_message), dialogTitle());
        // No on the confirmation dialog must leave both records in storage.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, rows(CODE).size());

        longPress(view, 0, R.id.list_menu_delete);
        click(AlertDialog.BUTTON_POSITIVE);

        // After Yes, the first record is gone both from the list and from the stored rows.
        assertEquals(Arrays.asList("Mail"), titles(list.get()));
        assertEquals("Mail", rows(CODE).get(0)[0]);
    }

    @Test
    public void copiedCredentialsAndTheClipboardServiceClearingThem() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("Bank");
        ListView view = list.get().getListView();
        longPress(view, 0, R.id.list_menu_copy_username);
        assertEquals("Bank-user", clipboard().getText().toString());

        longPress(view, 0, R.id.list_menu_copy_password);
        assertEquals("Bank-pw", clipboard().getText().toString());
        assertEquals(text(R.string.clipboard_password_copied), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Copying a password, unlike copying a username, is expected to schedule an alarm.
        assertTrue(alarms.peekNextScheduledAlarm() != null);
        ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

        // Notification id 2 is the one posted for the copied password. Sending its content intent
        // is expected to ask for PwkeeperClipboardService.
        notifications.getNotification(2).contentIntent.send();
        Intent started = shadowOf(app()).getNextStartedService();
        // Robolectric only records a started service, so the test builds it from the recorded
        // intent and runs onStartCommand itself, with flags 0 and start id 1.
        Robolectric.buildService(PwkeeperClipboardService.class, started).create().startCommand(0, 1);

        // After the service has run, the clipboard is empty, and its notification and alarm are
        // both cancelled.
        assertEquals("", clipboard().getText().toString());
        assertNull(notifications.getNotification(2));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(text(R.string.clipboard_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goOpensTheWebsiteWithTheHeaderPutInFront() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("Bank");
        longPress(list.get().getListView(), 0, R.id.list_menu_browser_go);

        Intent view = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://Bank.example", view.getDataString());
    }

    @Test
    public void searchMatchesTheTitleOrAnyWordOfItInAnyCase() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("My Bank Login", "Mail", "Alba", "bar");
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_search);
        EditText search = (EditText) list.get().findViewById(R.id.edit_search);
        assertEquals(View.VISIBLE, search.getVisibility());

        // "bA" keeps "My Bank Login" (the word "Bank") and "bar" (the start of the title). It
        // drops "Alba", where "ba" is only inside a word, and "Mail". So matching ignores case but
        // must start at the title or at one of its words.
        search.setText("bA");
        assertEquals(Arrays.asList("My Bank Login", "bar"), titles(list.get()));

        // A second click on the search item hides the box and brings back the full, unfiltered
        // list.
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_search);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(Arrays.asList("My Bank Login", "Mail", "Alba", "bar"), titles(list.get()));
    }

    @Test
    public void alphabeticalSortingOrdersByTitle() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("beta", "Alpha", "gamma");
        // Without the preference, titles keep the order in which they were stored.
        assertEquals(Arrays.asList("beta", "Alpha", "gamma"), titles(list.get()));

        pref("sorting_mode", "alphabetical");
        // The new sorting mode is applied only once the activity is stopped and resumed again.
        list.pause().stop().restart().resume();

        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), titles(list.get()));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList();
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_about);

        assertEquals(text(R.string.app_about), dialogTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("version 1.0"));
    }

    @Test
    public void backAsksToExitAndClearsTheClipboard() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList();
        clipboard().setText("copied");
        list.get().onBackPressed();
        // Back asks first. The exit dialog's message, not its title, carries the question.
        assertEquals(text(R.string.dialog_exit_message), shadowOf(dialog()).getMessage().toString());

        click(AlertDialog.BUTTON_POSITIVE);

        // Yes empties the clipboard before the list finishes.
        assertEquals("", clipboard().getText().toString());
        assertTrue(list.get().isFinishing());
    }
}
