// Stand-in for com.linkedin.platform.errors.LIApiError (not served by any registry).
// ShareHandler calls toString() on it.
package com.linkedin.platform.errors;

public class LIApiError extends Exception {
    public LIApiError(String message) {
        super(message);
    }
}
