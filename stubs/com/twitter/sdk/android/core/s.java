// Stand-in for the obfuscated sign-in error com.twitter.sdk.android.core.s (not served by any
// registry). LoginActivity receives it in its failure callback.
package com.twitter.sdk.android.core;

public class s extends Exception {
    public s(String message) {
        super(message);
    }
}
