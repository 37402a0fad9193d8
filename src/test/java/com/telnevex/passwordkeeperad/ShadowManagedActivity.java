package com.telnevex.passwordkeeperad;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets Android's managed dialogs and cursors run as they do on a device: Robolectric's own
 * showDialog prepares a dialog before it has made its views, and its startManagingCursor keeps the
 * cursor from being deactivated on stop and requeried on restart.
 */
@Implements(Activity.class)
public class ShadowManagedActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Managed {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Direct
        void startManagingCursor(Cursor cursor);

        @Direct
        void stopManagingCursor(Cursor cursor);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Managed.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Managed.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Managed.class, activity).removeDialog(id);
    }

    @Implementation
    @Override
    protected void startManagingCursor(Cursor cursor) {
        reflector(Managed.class, activity).startManagingCursor(cursor);
    }

    @Implementation
    @Override
    protected void stopManagingCursor(Cursor cursor) {
        reflector(Managed.class, activity).stopManagingCursor(cursor);
    }
}
