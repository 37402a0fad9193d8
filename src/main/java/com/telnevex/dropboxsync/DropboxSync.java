/*
 * Lets the user link or unlink a Dropbox account and sync the checked backup file types. onCreate
 * rebuilds the session from the key and secret saved in private preferences, and showLinked picks
 * the visible view from that state. The auth button either unlinks and clears the preferences, or
 * starts authentication; onResume then finishes it and saves the new token pair. The sync button
 * hands the three checkbox states to SyncFilesTasks. onStart, onStop and onActivityResult tie the
 * screen to the shared lock timer and the lock screen.
 */
package com.telnevex.dropboxsync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.telnevex.passwordkeeperad.PasswordKeeper;
import com.telnevex.passwordkeeperad.PwkeeperDefs;
import com.telnevex.passwordkeeperad.PwkeeperLockScreen;
import com.telnevex.passwordkeeperad.PwkeeperLockTimer;
import com.telnevex.passwordkeeperad.R;

/**
 * Links the Dropbox account and syncs the chosen backup file types with its export folder. The
 * token pair of a link is kept in the preferences, so the link lasts between visits.
 */
public class DropboxSync extends Activity implements View.OnClickListener {

    /**
     * Holds only the token pair, so clearing this file on unlink removes both keys at once.
     */
    private static final String PREFS_NAME = "dropbox_sync";
    private static final String PREF_ACCESS_KEY = "access_key";
    private static final String PREF_ACCESS_SECRET = "access_secret";

    /**
     * Built in onCreate; onResume and onClick both work through its session.
     */
    private DropboxAPI<AndroidAuthSession> mApi;

    /**
     * Shared by onStart, onStop and onActivityResult to decide when the lock screen must be shown.
     */
    private PwkeeperLockTimer mLockTimer = new PwkeeperLockTimer(this);

    private Button mAuthButton;
    private View mUnlinkView;
    private View mLinkedView;
    private CheckBox mSyncXml;
    private CheckBox mSyncExml;
    private CheckBox mSyncXls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_sync);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String key = prefs.getString(PREF_ACCESS_KEY, null);
        String secret = prefs.getString(PREF_ACCESS_SECRET, null);
        // Both parts are needed: if either is missing, the session starts without tokens, reports
        // not linked, and the screen opens in the unlinked state.
        AccessTokenPair tokens = (key != null && secret != null) ? new AccessTokenPair(key, secret) : null;
        mApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(tokens));

        mAuthButton = (Button) findViewById(R.id.auth_button);
        mAuthButton.setOnClickListener(this);
        mUnlinkView = findViewById(R.id.unlink_view);
        mLinkedView = findViewById(R.id.linked_view);
        mSyncXml = (CheckBox) findViewById(R.id.checkbox_xml);
        mSyncExml = (CheckBox) findViewById(R.id.checkbox_exml);
        mSyncXls = (CheckBox) findViewById(R.id.checkbox_xls);
        findViewById(R.id.sync_button).setOnClickListener(this);

        showLinked(mApi.getSession().isLinked());
    }

    @Override
    protected void onResume() {
        super.onResume();

        AndroidAuthSession session = mApi.getSession();
        // True when the user comes back from the authentication started in onClick;
        // finishAuthentication must run first so the session holds the token pair read next.
        if (session.authenticationSuccessful()) {
            session.finishAuthentication();
            AccessTokenPair tokens = session.getAccessTokenPair();
            // commit writes synchronously, so the pair is saved before the user can leave the
            // screen, and the next onCreate finds the link.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(PREF_ACCESS_KEY, tokens.key)
                .putString(PREF_ACCESS_SECRET, tokens.secret)
                .commit();
            showLinked(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.auth_button:
            // The one button toggles; showLinked sets its label to match the current state.
            if (mApi.getSession().isLinked()) {
                mApi.getSession().unlink();
                // Clearing the whole file removes both keys, so the next onCreate builds an
                // unlinked session.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().commit();
                showLinked(false);
            } else {
                // Linking is not complete here; it finishes in onResume when the user returns.
                mApi.getSession().startAuthentication(this);
            }
            break;

        case R.id.sync_button:
            // The checkboxes are read at click time, so changing them later does not affect a sync
            // that has already started.
            new SyncFilesTasks(this, mApi, PwkeeperDefs.Dropbox.EXPORT_FOLDER,
                    mSyncXml.isChecked(), mSyncExml.isChecked(), mSyncXls.isChecked()).execute();
            break;
        }
    }

    /**
     * Exactly one of the two views is visible at a time. The linked label is a literal string,
     * while the unlinked label comes from resources.
     */
    private void showLinked(boolean linked) {
        if (linked) {
            mAuthButton.setText("Unlink from Dropbox");
            mUnlinkView.setVisibility(View.GONE);
            mLinkedView.setVisibility(View.VISIBLE);
        } else {
            mAuthButton.setText(R.string.dropbox_link);
            mUnlinkView.setVisibility(View.VISIBLE);
            mLinkedView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The timer is stopped on every start. If the lock state was set while the screen was
        // away, the lock screen is requested.
        mLockTimer.stopLockTimer();
        if (mLockTimer.getLockState()) {
            startActivityForResult(new Intent(this, PwkeeperLockScreen.class),
                    PasswordKeeper.ACTIVITY_LOCKSCREEN);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The timer also runs while the Dropbox authentication is in front.
        mLockTimer.startLockTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PasswordKeeper.ACTIVITY_LOCKSCREEN) {
            // Any result other than success, including backing out, finishes this screen and
            // passes QUIT_ALL_TASK back to the screen that started it.
            if (resultCode == PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED) {
                mLockTimer.resetLockTimer();
            } else {
                setResult(PasswordKeeper.QUIT_ALL_TASK);
                finish();
            }
        }
    }
}
