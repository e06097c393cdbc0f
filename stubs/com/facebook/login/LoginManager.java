// Stand-in for com.facebook.login.LoginManager (the served SDK cannot run here; see
// com.facebook.FacebookSdk). Written from LoginActivity, which calls
// LoginManager.getInstance().logInWithReadPermissions(activity, permissions) and only then
// registerCallback(callbackManager, new FacebookCallback<LoginResult>() {..}).
// There is no live sign-in service: it hands back the identity that a test or the start set with
// setIdentity, and reports onError when none is set. The answer is posted to the main looper, so
// it reaches the callback registered just after the sign-in call.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final class Identity {
        final String id;
        final String name;
        final String email;

        Identity(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }

    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile Identity identity;

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    /**
     * Sets the identity that the next sign-ins hand back; a null id clears it. The "me" request
     * answers with the id, name and email given here.
     */
    public static void setIdentity(String id, String name, String email) {
        identity = id == null ? null : new Identity(id, name, email);
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Sets the callback that sign-in answers go to, replacing any earlier one. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Signs in: posts onSuccess with a token for the set identity, or onError when none is set,
     * to the callback registered when the answer runs on the main looper.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Identity current = identity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> target = callback;
                if (target == null) {
                    return;
                }
                if (current != null) {
                    target.onSuccess(new LoginResult(new AccessToken(current.id, current.name, current.email)));
                } else {
                    target.onError(new FacebookException("No Facebook identity is set"));
                }
            }
        });
    }
}
