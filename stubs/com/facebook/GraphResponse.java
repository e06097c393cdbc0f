// Stand-in for com.facebook.GraphResponse (the served SDK cannot run here; see FacebookSdk).
// Written from LoginActivity, which receives it in GraphJSONObjectCallback.onCompleted and reads
// nothing from it.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
