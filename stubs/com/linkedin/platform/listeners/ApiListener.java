// Stand-in for com.linkedin.platform.listeners.ApiListener (not served by any registry).
// ShareHandler implements it anonymously.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {
    void onApiSuccess(ApiResponse response);

    void onApiError(LIApiError error);
}
