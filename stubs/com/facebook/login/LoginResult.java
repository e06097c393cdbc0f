// Stand-in for com.facebook.login.LoginResult (the served SDK cannot run here; see
// com.facebook.FacebookSdk). Written from LoginActivity: loginResult.getAccessToken().
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
