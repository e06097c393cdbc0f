// Stand-in for com.google.firebase.iid.FirebaseInstanceId (served only with AndroidX, which cannot
// link here). Called by DiscoverFragment: FirebaseInstanceId.getInstance().getToken().
// getToken() returns a device token kept per install: a random UUID made on first use and kept in
// the application's SharedPreferences. getInstance() takes no context, so the application is
// found through android.app.ActivityThread.currentApplication() (by reflection: it is not in the
// public SDK; Robolectric answers it too). Without an application it returns null, as the real
// one does before a token exists.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid_standin";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context app = currentApplication();
        if (app == null) {
            return null;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
