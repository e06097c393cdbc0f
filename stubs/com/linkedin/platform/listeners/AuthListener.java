// Stand-in for com.linkedin.platform.listeners.AuthListener (not served by any registry).
// ShareHandler implements it anonymously.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
