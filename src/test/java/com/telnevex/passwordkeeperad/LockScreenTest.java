package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LockScreenTest extends AppTest {

    @Test
    public void firstStartCreatesTheMasterCode() throws Exception {
        ActivityController<PasswordKeeper> list = launch();
        ActivityController<PwkeeperLockScreen> lock = open(list);
        assertEquals(text(R.string.dialog_startinfo_title), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        type(R.id.mastercode_create_edit, "one");
        type(R.id.mastercode_confirm_edit, "two");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.dialog_mastercode_not_match), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.dialog_mastercode_reset), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        type(R.id.mastercode_create_edit, CODE);
        type(R.id.mastercode_confirm_edit, CODE);
        click(AlertDialog.BUTTON_POSITIVE);
        close(list, lock);

        assertEquals(PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED, org.robolectric.Shadows.shadowOf(lock.get()).getResultCode());
        assertEquals(Collections.emptyList(), titles(list.get()));
        PwkeeperEncrypt encrypt = new PwkeeperEncrypt();
        assertEquals(encrypt.SHAEncrypt(encrypt.MD5Encrypt(CODE), 512), settings().getEncryptMasterCode());
    }

    @Test
    public void quitOnTheFirstStartClosesTheApp() throws Exception {
        ActivityController<PasswordKeeper> list = launch();
        ActivityController<PwkeeperLockScreen> lock = open(list);
        click(AlertDialog.BUTTON_NEGATIVE);
        close(list, lock);

        assertTrue(list.get().isFinishing());
        assertNull(settings().getEncryptMasterCode());
    }

    @Test
    public void theRightCodeShowsTheStoredTitles() throws Exception {
        stored("Bank", "Mail");
        ActivityController<PasswordKeeper> list = launch();
        unlock(list, CODE);

        assertEquals(Arrays.asList("Bank", "Mail"), titles(list.get()));
    }
}
