/*
 * Receives a request's outcome: the parsed model on success, or only the request type on failure.
 */
package toptrack.com.toptrack.api;

import toptrack.com.toptrack.Model.AbstractJSONModel;

public interface ResponseCallback {

    void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel model);
    void onFailure(ApiClient.RequestType requestType);
}
