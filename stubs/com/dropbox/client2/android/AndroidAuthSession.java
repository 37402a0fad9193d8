/*
 * Stands in for the Dropbox sign-in service: startAuthentication succeeds at once, and
 * finishAuthentication hands out a new random token pair. Linked means holding a token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

public class AndroidAuthSession {

    private AccessTokenPair mAccessTokenPair;

    private boolean mAuthenticated;

    public AndroidAuthSession(AccessTokenPair accessTokenPair) {
        mAccessTokenPair = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        mAuthenticated = true;
    }

    public boolean authenticationSuccessful() {
        return mAuthenticated;
    }

    public void finishAuthentication() {
        mAuthenticated = false;
        mAccessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    public boolean isLinked() {
        return mAccessTokenPair != null;
    }

    public void unlink() {
        mAccessTokenPair = null;
    }
}
