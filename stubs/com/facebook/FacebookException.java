// Stand-in for com.facebook.FacebookException (the served SDK cannot run here; see FacebookSdk).
// Written from LoginActivity, whose FacebookCallback.onError receives it.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
