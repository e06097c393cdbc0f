// Stand-in for com.facebook.FacebookCallback (the served SDK cannot run here; see FacebookSdk).
// Written from LoginActivity: new FacebookCallback<LoginResult>() { onSuccess, onCancel, onError }.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
