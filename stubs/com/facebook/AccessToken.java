// Stand-in for com.facebook.AccessToken (the served SDK cannot run here; see FacebookSdk).
// Written from LoginActivity, which keeps the token from LoginResult.getAccessToken() and passes
// it to GraphRequest.newMeRequest. It records the identity it was issued for, which the "me"
// request answers with.
package com.facebook;

public class AccessToken {
    private final String userId;
    private final String name;
    private final String email;

    /** A token issued for the given identity (made by LoginManager when a sign-in succeeds). */
    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    String userId() {
        return userId;
    }

    String name() {
        return name;
    }

    String email() {
        return email;
    }
}
