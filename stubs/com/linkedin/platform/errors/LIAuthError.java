// Stand-in for com.linkedin.platform.errors.LIAuthError (not served by any registry).
// ShareHandler calls toString() on it.
package com.linkedin.platform.errors;

public class LIAuthError extends Exception {
    public LIAuthError(String message) {
        super(message);
    }
}
