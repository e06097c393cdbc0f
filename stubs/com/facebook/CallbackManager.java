// Stand-in for com.facebook.CallbackManager (the served SDK cannot run here; see FacebookSdk).
// Written from LoginActivity: CallbackManager.Factory.create() and
// callbackManager.onActivityResult(requestCode, resultCode, data).
// Sign-in results are posted straight to the registered callback, so no result ever waits here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    CallbackManager() {
    }

    /** Activity result hand-on; nothing is pending, so it never handles one and returns false. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
