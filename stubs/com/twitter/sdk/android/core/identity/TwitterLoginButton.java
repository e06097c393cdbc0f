// Stand-in for com.twitter.sdk.android.core.identity.TwitterLoginButton (not served by any
// registry). LoginActivity only builds one to hand on activity results; the sign-in stand-in
// (core.r) answers at once, so there is no pending result to finish.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;

public class TwitterLoginButton {
    public TwitterLoginButton(Context context) {
    }

    /** Activity result hand-on; nothing is pending, so nothing to do. */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
