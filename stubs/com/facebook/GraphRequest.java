// Stand-in for com.facebook.GraphRequest (the served SDK cannot run here; see FacebookSdk).
// Written from LoginActivity: GraphRequest.newMeRequest(token, new GraphJSONObjectCallback() {..}),
// request.setParameters(bundle), request.executeAsync().
// Nothing goes over the network: executeAsync posts to the main looper an onCompleted with
// {"id", "name", "email"} of the identity the token was issued for (a key whose value is null is
// left out), or a null object when there is no token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** The answer always carries id, name and email, whatever is asked for. */
    public void setParameters(Bundle parameters) {
    }

    /** Posts the answer to the callback on the main looper. */
    public void executeAsync() {
        if (callback == null) {
            return;
        }
        final JSONObject me = meOf(accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private static JSONObject meOf(AccessToken token) {
        if (token == null) {
            return null;
        }
        JSONObject me = new JSONObject();
        try {
            me.put("id", token.userId());
            me.put("name", token.name());
            me.put("email", token.email());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
