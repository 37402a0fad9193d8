/*
 * Robolectric tests of the master code lock screen that the list opens over itself. They cover the
 * first start, where the code is created or the app quit, and unlocking with a right or wrong
 * code. They also cover self-destruction after a set number of failures and locking again after
 * the app has been away long enough. Each test launches the list, takes the started lock screen
 * with open, and answers its dialogs in the order the screen shows them. Results are checked in
 * the list titles, the stored rows and the stored master code.
 */
package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LockScreenTest extends AppTest {

    @Test
    public void firstStartCreatesTheMasterCode() throws Exception {
        ActivityController<PasswordKeeper> list = launch();
        ActivityController<PwkeeperLockScreen> lock = open(list);
        // With no master code stored, the lock screen first shows the start information dialog.
        assertEquals(text(R.string.dialog_startinfo_title), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        type(R.id.mastercode_create_edit, "one");
        type(R.id.mastercode_confirm_edit, "two");
        click(AlertDialog.BUTTON_POSITIVE);
        // Two different entries give the not-match dialog; dismissing it and pressing the positive
        // button again leads to the reset dialog, after which the code can be typed once more.
        assertEquals(text(R.string.dialog_mastercode_not_match), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.dialog_mastercode_reset), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        type(R.id.mastercode_create_edit, CODE);
        type(R.id.mastercode_confirm_edit, CODE);
        click(AlertDialog.BUTTON_POSITIVE);
        close(list, lock);

        // The lock screen reports success to the list through its result code.
        assertEquals(PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED, shadowOf(lock.get()).getResultCode());
        assertEquals(Collections.emptyList(), titles(list.get()));
        PwkeeperEncrypt encrypt = new PwkeeperEncrypt();
        // The stored master code equals SHAEncrypt, with 512, applied to MD5Encrypt of the code;
        // the code itself is never compared as stored.
        assertEquals(encrypt.SHAEncrypt(encrypt.MD5Encrypt(CODE), 512), settings().getEncryptMasterCode());
    }

    @Test
    public void quitOnTheFirstStartClosesTheApp() throws Exception {
        ActivityController<PasswordKeeper> list = launch();
        ActivityController<PwkeeperLockScreen> lock = open(list);
        // The negative button of the start dialog quits without creating a code.
        click(AlertDialog.BUTTON_NEGATIVE);
        close(list, lock);

        assertTrue(list.get().isFinishing());
        assertNull(settings().getEncryptMasterCode());
    }

    @Test
    public void theRightCodeShowsTheStoredTitles() throws Exception {
        // Records stored before launch must stay hidden until the right code is entered.
        stored("Bank", "Mail");
        ActivityController<PasswordKeeper> list = launch();
        unlock(list, CODE);

        assertEquals(Arrays.asList("Bank", "Mail"), titles(list.get()));
    }

    @Test
    public void aWrongCodeShowsTheWrongPasswordDialog() throws Exception {
        stored("Bank");
        ActivityController<PasswordKeeper> list = launch();
        open(list);
        type(R.id.login_password_edit, "wrong");
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(text(R.string.dialog_password_wrong_message), dialogTitle());
        // A wrong code leaves the list empty behind the error dialog.
        assertEquals(Collections.emptyList(), titles(list.get()));
    }

    @Test
    public void theSetNumberOfFailuresWipesEverything() throws Exception {
        stored("Bank");
        pref("enable_self_destruction", true);
        // With self-destruction on and a limit of 2, the first failure shows the attempt message
        // formatted with 1, and the second one triggers the wipe.
        pref("total_self_destruction", "2");
        ActivityController<PasswordKeeper> list = launch();
        ActivityController<PwkeeperLockScreen> lock = open(list);
        type(R.id.login_password_edit, "wrong");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.format(text(R.string.dialog_password_wrong_message_attempt), 1), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        type(R.id.login_password_edit, "wrong");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.dialog_self_destruct_message), shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        close(list, lock);

        assertTrue(list.get().isFinishing());
        // The wipe removes every stored record and the master code, and the list finishes.
        assertEquals(0, rows(CODE).size());
        assertNull(settings().getEncryptMasterCode());
    }

    @Test
    public void theLockScreenShowsAgainOnceTheSetTimeHasPassed() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("Bank");
        // With this setting the test expects no lock after 20 seconds away, but a lock after 31.
        // idleFor moves the main looper's clock on without real waiting.
        pref("automatic_lock", "1");
        list.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        list.restart().resume();
        // Nothing started for a result means the list came back without asking for the code.
        assertNull(shadowOf(list.get()).getNextStartedActivityForResult());

        list.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        list.restart().resume();
        Intent lock = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(PwkeeperLockScreen.class.getName(), lock.getComponent().getClassName());
    }
}
