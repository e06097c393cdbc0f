// Stand-in for the obfuscated sign-in client com.twitter.sdk.android.core.r (not served by any
// registry). Written from LoginActivity: r.a().a(activity, new e<v>() {...}).
// There is no live sign-in service: it hands back the identity that a test or the start set with
// setIdentity, and reports an error (callback.a(s)) when none is set.
package com.twitter.sdk.android.core;

import android.app.Activity;

public class r {
    private static final r INSTANCE = new r();
    private static volatile v identity;

    private r() {
    }

    public static r a() {
        return INSTANCE;
    }

    /** Sets the identity that the next sign-ins hand back; null clears it. */
    public static void setIdentity(v signedIn) {
        identity = signedIn;
    }

    /** Signs in: delivers the set identity to callback, or an error when none is set. */
    public void a(Activity activity, e<v> callback) {
        if (callback == null) {
            return;
        }
        v current = identity;
        if (current != null) {
            callback.a(new l<>(current));
        } else {
            callback.a(new s("No Twitter identity is set"));
        }
    }
}
