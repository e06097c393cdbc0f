// Stand-in for the obfuscated signed-in identity com.twitter.sdk.android.core.v (not served by any
// registry). LoginActivity reads a() (the user id) and b() (the user name).
package com.twitter.sdk.android.core;

public class v {
    private final long userId;
    private final String userName;

    public v(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    /** The user id. */
    public long a() {
        return userId;
    }

    /** The user name. */
    public String b() {
        return userName;
    }
}
