/*
 * Robolectric tests of the record editor: new records typed in and saved, saving when leaving with
 * back, the website button and the password generator. Most tests start from an unlocked list,
 * then open the editor from the New menu item or by tapping a row. They then fill its EditText
 * fields and save, and close back to the list. Finally they compare the list titles and the stored
 * rows.
 */
package com.telnevex.passwordkeeperad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class EditTest extends AppTest {

    /**
     * Casts the view to EditText, so an id that names any other kind of view fails with
     * ClassCastException.
     */
    private static void fill(PwkeeperEdit edit, int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    private static String field(PwkeeperEdit edit, int id) {
        return ((EditText) edit.findViewById(id)).getText().toString();
    }

    /**
     * The menu click must come first: open(list) takes its controller from the list, and only
     * after the click has the list started the editor.
     */
    private static ActivityController<PwkeeperEdit> newRecord(ActivityController<PasswordKeeper> list) throws Exception {
        shadowOf(list.get()).clickMenuItem(R.id.list_menu_new);
        return open(list);
    }

    @Test
    public void newRecordsAreStoredEncryptedAndListed() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList();
        ActivityController<PwkeeperEdit> edit = newRecord(list);
        fill(edit.get(), R.id.title, "Mail");
        fill(edit.get(), R.id.password, "pw");
        edit.get().findViewById(R.id.button_save).performClick();
        close(list, edit);
        edit = newRecord(list);
        fill(edit.get(), R.id.username, "nobody");
        edit.get().findViewById(R.id.button_save).performClick();
        close(list, edit);

        // The second record has only a username, so the list is expected to show the no-title
        // placeholder string in place of its title.
        assertEquals(Arrays.asList("Mail", text(R.string.list_item_notitle)), titles(list.get()));
        // The first stored row holds five columns, with the title at index 0 and the password at
        // index 2, and every field left unfilled comes back as an empty string.
        assertArrayEquals(new String[] {"Mail", "", "pw", "", ""}, rows(CODE).get(0));
        // Read with a code other than CODE, the stored title gives null, which shows the rows are
        // readable only under the master code.
        assertEquals(null, rows("other").get(0)[0]);
    }

    @Test
    public void backWithChangesAsksAndYesSaves() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("Bank");
        // Tapping row 0 opens the editor on the stored record, and its password field shows the
        // fixture value "Bank-pw" built from the title.
        tap(list.get(), 0);
        ActivityController<PwkeeperEdit> edit = open(list);
        assertEquals("Bank", field(edit.get(), R.id.title));
        assertEquals("Bank-pw", field(edit.get(), R.id.password));

        fill(edit.get(), R.id.username, "bob");
        edit.get().onBackPressed();
        assertEquals(text(R.string.dialog_save_confirm_message), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        close(list, edit);

        // Index 1 of a stored row is the username, so "bob" shows the Yes button saved the change
        // made before back.
        assertEquals("bob", rows(CODE).get(0)[1]);
    }

    @Test
    public void backWithoutChangesJustCloses() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList("Bank");
        tap(list.get(), 0);
        ActivityController<PwkeeperEdit> edit = open(list);
        // Keeps the latest dialog so the test can show that back without changes shows no new one.
        AlertDialog before = dialog();
        edit.get().onBackPressed();

        assertTrue(edit.get().isFinishing());
        assertEquals(before, dialog());
    }

    @Test
    public void theGoButtonOpensTheWebsiteAndAnEmptyOneDoesNothing() throws Exception {
        ActivityController<PasswordKeeper> list = unlockedList();
        ActivityController<PwkeeperEdit> edit = newRecord(list);
        edit.get().findViewById(R.id.browser_go).performClick();
        // With the website field still empty, the button starts no activity at all.
        assertNull(shadowOf(edit.get()).getNextStartedActivity());

        fill(edit.get(), R.id.website, "https://bank.example");
        edit.get().findViewById(R.id.browser_go).performClick();
        Intent view = shadowOf(edit.get()).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bank.example", view.getDataString());
    }

    @Test
    public void generatesAPasswordOfTheSetLengthAndKinds() throws Exception {
        pref("auto_generate_length", "10");
        pref("auto_generate_include_number", true);
        // Only the length and the digits are set here. The pattern below expects uppercase and
        // special characters to be off when not set, and the prompt setting to make the generator
        // announce the new password in a toast.
        pref("auto_generate_show_prompt", true);
        ActivityController<PasswordKeeper> list = unlockedList();
        ActivityController<PwkeeperEdit> edit = newRecord(list);
        edit.get().findViewById(R.id.gen_password).performClick();

        String password = field(edit.get(), R.id.password);
        assertTrue(password, password.matches("[a-z0-9]{10}"));
        assertEquals(String.format(text(R.string.auto_gen_password_replaced), password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyCombinationOfCharacterKindsGivesItsTable() throws Exception {
        // Indexed by a bit mask: 4 adds uppercase, 2 adds digits, 1 adds punctuation. For example,
        // kinds 5 (4 + 1) gives "[a-zA-Z\\p{Punct}]+". Each pattern checks only that no character
        // outside the set appears, not that every kind is present.
        String[] patterns = {"[a-z]+", "[a-z\\p{Punct}]+", "[a-z0-9]+", "[a-z0-9\\p{Punct}]+",
            "[a-zA-Z]+", "[a-zA-Z\\p{Punct}]+", "[a-zA-Z0-9]+", "[a-zA-Z0-9\\p{Punct}]+"};
        for (int kinds = 0; kinds < 8; kinds++) {
            pref("auto_generate_include_uppercase", (kinds & 4) != 0);
            pref("auto_generate_include_number", (kinds & 2) != 0);
            pref("auto_generate_include_special", (kinds & 1) != 0);
            // Calls the generator directly with the mode that settings() builds from the three
            // preferences just set.
            String password = PwkeeperGenerator.getRandKeys(200, settings().getGenPasswordMode());

            assertEquals(200, password.length());
            assertTrue(kinds + ": " + password, password.matches(patterns[kinds]));
        }
    }
}
