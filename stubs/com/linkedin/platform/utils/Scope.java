// Stand-in for com.linkedin.platform.utils.Scope (not served by any registry).
// Written from ShareHandler: Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE).
package com.linkedin.platform.utils;

public class Scope {
    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String W_SHARE = "w_share";

    private Scope() {
    }

    public static Scope build(String... permissions) {
        return new Scope();
    }
}
