/*
 * Robolectric tests of the preferences screen, opened from the list's menu. The local tap helper
 * clicks a preference and, for list preferences, picks an entry from the dialog that follows. The
 * tests read the saved settings back through settings(). They also check the intents started by
 * the contact and rating entries, the master code change with its failed checks, and the status
 * bar notification for each mode.
 */
package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class PreferencesTest extends AppTest {

    private static ActivityController<PwkeeperPreferences> preferences(ActivityController<PasswordKeeper> list)
            throws Exception {
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_preferences);
        return open(list);
    }

    /** Taps the preference; a list preference then gets the entry at the index picked. */
    @SuppressWarnings("deprecation")
    private static void tap(ActivityController<PwkeeperPreferences> prefs, String key, int index) {
        // Index -1 is for preferences that open no list dialog, such as check boxes and plain
        // entries. idle() runs queued main-looper work so the dialog exists before an item is
        // clicked in it.
        Preference preference = prefs.get().findPreference(key);
        preference.performClick(prefs.get().getPreferenceScreen());
        idle();
        if (index >= 0) {
            shadowOf(dialog()).clickOnItem(index);
            idle();
        }
    }

    @Test
    public void settingsAreKeptAndReadContactUsMailsAndRateOpensTheMarket() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList();
        ActivityController<PwkeeperPreferences> prefs = preferences(list);
        // Opening the screen must not start any activity for a result.
        assertNull(shadowOf(prefs.get()).getNextStartedActivityForResult());

        tap(prefs, "sorting_mode", 1);
        tap(prefs, "automatic_lock", 4);
        tap(prefs, "auto_generate_length", 2);
        tap(prefs, "hiden_password", -1);
        // Entry 1 of sorting_mode means ALPHABETICAL, entry 4 of automatic_lock means NEVER, and
        // entry 2 of auto_generate_length means 10. Tapping the hiden_password check box once
        // turns it on.
        assertEquals(PwkeeperSettings.SORTING_MODE.ALPHABETICAL, settings().getSortingMode());
        assertEquals(PwkeeperSettings.AUTO_LOCK_MODE.NEVER, settings().getAutoLockMode());
        assertEquals(10, settings().getGenPasswordLength());
        assertTrue(settings().isHidenPassword());

        tap(prefs, "contact_us", -1);
        Intent chooser = shadowOf(prefs.get()).getNextStartedActivity();
        // The chooser wraps the actual mail intent in EXTRA_INTENT, so the send action and the
        // message/rfc822 type are checked on the inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());

        tap(prefs, "rate_and_comment", -1);
        Intent market = shadowOf(prefs.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.telnevex.passwordkeeperad", market.getDataString());
    }

    /**
     * Fills the old, new and confirm fields of the master code dialog in that order, then presses
     * its positive button.
     */
    private static void changeMasterCode(ActivityController<PwkeeperPreferences> prefs, String old, String code,
            String confirm) {
        tap(prefs, "master_code", -1);
        type(R.id.mastercode_old_edit, old);
        type(R.id.mastercode_new_edit, code);
        type(R.id.mastercode_confirm_edit, confirm);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aChangedMasterCodeReencryptsAndUnlocks() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("Bank");
        changeMasterCode(preferences(list), CODE, "newcode", "newcode");
        assertEquals(text(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // Right after the change, the stored rows decrypt under the new code.
        assertEquals("Bank", rows("newcode").get(0)[0]);

        // A fresh process and launch show the new code was kept and unlocks the store.
        newProcess();
        list = launch();
        unlock(list, "newcode");
        assertEquals(Arrays.asList("Bank"), titles(list.get()));
    }

    @Test
    public void aFailedCheckChangesNothing() throws Exception {
        ActivityController<PwkeeperPreferences> prefs = preferences(unlockedList("Bank"));
        String stored = settings().getEncryptMasterCode();
        // Each row gives the old, new and confirm entries and the toast expected. The checks are
        // an empty old code, a wrong old code and a confirm that differs. After each one, the
        // stored master code and the rows readable under CODE must be unchanged.
        String[][] attempts = {
            {"", "newcode", "newcode", text(R.string.password_is_empty)},
            {"wrong", "newcode", "newcode", text(R.string.old_password_nomatch)},
            {CODE, "newcode", "other", text(R.string.new_password_nomatch)}};
        for (String[] attempt : attempts) {
            changeMasterCode(prefs, attempt[0], attempt[1], attempt[2]);

            assertEquals(attempt[3], ShadowToast.getTextOfLatestToast());
            assertEquals(stored, settings().getEncryptMasterCode());
            assertEquals("Bank", rows(CODE).get(0)[0]);
        }
    }

    @Test
    public void theStatusBarNotificationFollowsTheMode() throws Exception {
        ActivityController<PwkeeperPreferences> prefs = preferences(unlockedList());
        ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Entry 1 posts notification id 1, whose content intent opens the list, at default
        // priority. Entry 2 lowers it to minimum priority, and entry 0 removes it.
        tap(prefs, "statusbar_notification", 1);
        Notification quickLaunch = notifications.getNotification(1);
        Intent launch = shadowOf(quickLaunch.contentIntent).getSavedIntent();
        assertEquals(PasswordKeeper.class.getName(), launch.getComponent().getClassName());
        assertEquals(Notification.PRIORITY_DEFAULT, quickLaunch.priority);
        tap(prefs, "statusbar_notification", 2);
        assertEquals(Notification.PRIORITY_MIN, notifications.getNotification(1).priority);

        tap(prefs, "statusbar_notification", 0);
        assertNull(notifications.getNotification(1));
    }
}
