// Stand-in for com.facebook.FacebookSdk. The served SDK cannot run here: sdkInitialize needs an
// app id and fetches settings from the maker's servers, which this project never contacts.
// Written from LoginActivity: FacebookSdk.sdkInitialize(getApplicationContext()).
// There is nothing to set up; sign-in answers come from LoginManager.setIdentity.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /** Does nothing: the stand-in needs no app id, settings or network. */
    public static void sdkInitialize(Context applicationContext) {
    }
}
