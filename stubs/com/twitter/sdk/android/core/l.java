// Stand-in for the obfuscated result holder com.twitter.sdk.android.core.l<T> (not served by any
// registry). LoginActivity reads its public field a.
package com.twitter.sdk.android.core;

public class l<T> {
    public final T a;

    public l(T a) {
        this.a = a;
    }
}
