// Stand-in for com.twitter.sdk.android.Twitter (not served by any registry).
// Written from the caller: SplashActivity passes new Twitter(authConfig) to c_2.a.
package com.twitter.sdk.android;

import c.a.a.a.c_2;
import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter implements c_2.Kit {
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
