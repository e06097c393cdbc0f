// Stand-in for com.twitter.sdk.android.core.TwitterAuthConfig (not served by any registry).
// Written from the caller: SplashActivity builds it from a consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
