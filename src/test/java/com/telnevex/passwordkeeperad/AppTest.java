package com.telnevex.passwordkeeperad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the tests: starts the screens that the app asks for, pauses and stops
 * the screen under them, and hands their results back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String CODE = "secret";

    /** External storage is mounted; an AsyncTask's background part runs at once, its result with the looper. */
    @Before
    public void start() throws Exception {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A new launch of the app: a new process, so the singletons start again. */
    static void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[] {
                PwkeeperSettings.class, PwkeeperClipboard.class, PwkeeperStatusBarNotification.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PwkeeperSettings settings() {
        return PwkeeperSettings.getPwkeeperSettings(app());
    }

    static void pref(String key, Object value) {
        if (value instanceof Boolean) {
            app().getSharedPreferences("pwkeeper_settings", 0).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            app().getSharedPreferences("pwkeeper_settings", 0).edit().putString(key, (String) value).commit();
        }
    }

    /** Stores the master code and records as an earlier run of the app left them. */
    static void stored(String... titles) throws Exception {
        storedUnder(CODE, titles);
    }

    static void storedUnder(String code, String... titles) throws Exception {
        settings().setMasterCode(code);
        PwkeeperDbAdapter db = new PwkeeperDbAdapter(app()).open();
        db.removeDatabase();
        PwkeeperEncrypt encrypt = new PwkeeperEncrypt();
        for (String title : titles) {
            db.createNote(encrypt.AESEncrypt(title, code, 256), encrypt.AESEncrypt(title + "-user", code, 256),
                encrypt.AESEncrypt(title + "-pw", code, 256), encrypt.AESEncrypt(title + ".example", code, 256), "");
        }
        db.close();
        newProcess();
    }

    /** The records in the database, decrypted with the given code: title, username, password, website, notes. */
    static List<String[]> rows(String code) {
        PwkeeperDbAdapter db = new PwkeeperDbAdapter(app()).open();
        Cursor c = db.fetchAllNotes();
        List<String[]> rows = new ArrayList<String[]>();
        while (c.moveToNext()) {
            String[] row = new String[5];
            for (int i = 0; i < 5; i++) {
                String value = c.getString(i + 1);
                row[i] = value.equals("") ? "" : new PwkeeperEncrypt().AESDecrypt(value, code, 256);
            }
            rows.add(row);
        }
        c.close();
        db.close();
        return rows;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app through its launcher intent. */
    static ActivityController<PasswordKeeper> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<PasswordKeeper> list = Robolectric.buildActivity(PasswordKeeper.class, intent).setup();
        idle();
        return list;
    }

    /** Launches the app with the code stored and unlocks it; the lock then waits until the app is left. */
    static ActivityController<PasswordKeeper> unlockedList(String... titles) throws Exception {
        stored(titles);
        ActivityController<PasswordKeeper> list = launch();
        unlock(list, CODE);
        return list;
    }

    /** Starts the screen that the parent asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(ActivityController<?> parent) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(parent.get()).getNextStartedActivityForResult();
        shadowOf(parent.get()).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(next.intent.getComponent().getClassName());
        parent.pause();
        ActivityController<T> child = Robolectric.buildActivity(screen, next.intent).setup();
        if (screen != PwkeeperLockScreen.class) {
            parent.stop(); // the lock screen is translucent: the screen under it stays started
        }
        idle();
        return child;
    }

    /** The child has finished: its result goes back to the parent, which comes to the front again. */
    static void close(ActivityController<?> parent, ActivityController<?> child) {
        ShadowActivity shadow = shadowOf(child.get());
        child.pause();
        if (child.get().getClass() != PwkeeperLockScreen.class) {
            parent.restart();
        }
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        if (!parent.get().isFinishing()) {
            parent.resume();
        }
        child.stop().destroy();
        idle();
    }

    /** Answers the lock screen that the parent asked for with the code. */
    static void unlock(ActivityController<?> parent, String code) throws Exception {
        ActivityController<PwkeeperLockScreen> lock = open(parent);
        type(R.id.login_password_edit, code);
        click(AlertDialog.BUTTON_POSITIVE);
        close(parent, lock);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    static void click(int whichButton) {
        dialog().getButton(whichButton).performClick();
        idle();
    }

    static String text(int id) {
        return app().getString(id);
    }

    /** The titles that the list shows. */
    static List<String> titles(PasswordKeeper list) {
        ListView view = list.getListView();
        ListAdapter adapter = view.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, view)).getText().toString());
        }
        return titles;
    }

    /** Taps the row at the position. */
    static void tap(PasswordKeeper list, int position) {
        ListView view = list.getListView();
        View row = view.getAdapter().getView(position, null, view);
        view.performItemClick(row, position, view.getAdapter().getItemId(position));
        idle();
    }

    /** Long-presses the row at the position and picks the item from its menu. */
    static void longPress(ListView view, int position, int itemId) {
        if (view.getChildCount() == 0) {
            view.measure(0, 0);
            view.layout(0, 0, 480, 800);
        }
        view.getChildAt(position).performLongClick();
        idle();
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(dialog()).clickOnItem(i);
            }
        }
        idle();
    }
}
