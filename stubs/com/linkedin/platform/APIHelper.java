// Stand-in for com.linkedin.platform.APIHelper (not served by any registry).
// Written from ShareHandler. There is no live LinkedIn service here, so every request reports
// onApiError.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;

public class APIHelper {
    private static final APIHelper INSTANCE = new APIHelper();

    private APIHelper() {
    }

    public static APIHelper getInstance(Context context) {
        return INSTANCE;
    }

    public void postRequest(Context context, String url, String body, ApiListener listener) {
        if (listener != null) {
            listener.onApiError(new LIApiError("No LinkedIn service is available for POST " + url));
        }
    }
}
