/*
 * Follows the chain of screens that starts from the app's launcher intent. Each requested screen
 * is built and set up until one asks for no other screen. The test then prints the title, the
 * message and the visible positive or negative button labels of the latest alert dialog.
 */
package com.telnevex.passwordkeeperad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric, the host, launches the app through its launcher intent, starts each
 * screen that the app asks for, and prints the dialog that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The loop ends when the last screen started nothing, because getNextStartedActivity then
        // gives null.
        while (intent != null) {
            Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Running the posted work first ensures that a screen start posted to the looper is
            // recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Takes the latest dialog from any screen in the chain, not only the last one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(dialog).getTitle());
        if (shadowOf(dialog).getMessage() != null) {
            System.out.println(shadowOf(dialog).getMessage());
        }
        // Hidden buttons are skipped. For example, a dialog that has only a positive button prints
        // a single bracketed label.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("[" + button.getText() + "]");
            }
        }
    }
}
