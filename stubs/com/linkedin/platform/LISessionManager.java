// Stand-in for com.linkedin.platform.LISessionManager (not served by any registry).
// Written from ShareHandler, BaseActivity, TabActivity and FavoritesFragment.
// There is no live sign-in service: init() signs in with the access token that a test or the
// start set with setAccessToken, and reports onAuthError when none is set.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    /** The signed-in session; valid once init() has signed in. */
    public static class Session {
        private volatile String accessToken;

        public boolean isValid() {
            return accessToken != null;
        }
    }

    private static final LISessionManager INSTANCE = new LISessionManager();
    private static volatile String availableToken;

    private final Session session = new Session();

    private LISessionManager() {
    }

    /**
     * Sets the access token that the next init() signs in with; null clears it and ends the
     * current session.
     */
    public static void setAccessToken(String token) {
        availableToken = token;
        if (token == null) {
            INSTANCE.session.accessToken = null;
        }
    }

    public static LISessionManager getInstance(Context context) {
        return INSTANCE;
    }

    public Session getSession() {
        return session;
    }

    /** Signs in with the set token: onAuthSuccess, or onAuthError when no token is set. */
    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        String token = availableToken;
        if (token != null) {
            session.accessToken = token;
            if (listener != null) {
                listener.onAuthSuccess();
            }
        } else if (listener != null) {
            listener.onAuthError(new LIAuthError("No LinkedIn access token is set"));
        }
    }

    /** Activity result hand-on; init() answers at once, so nothing is pending. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
