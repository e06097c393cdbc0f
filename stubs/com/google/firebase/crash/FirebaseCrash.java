// Stand-in for com.google.firebase.crash.FirebaseCrash (not served by any registry).
// Called by UserTrackAdapter; log lines go to android.util.Log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", String.valueOf(message));
    }
}
