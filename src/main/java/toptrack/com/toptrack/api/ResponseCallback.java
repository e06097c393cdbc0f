package toptrack.com.toptrack.api;

import toptrack.com.toptrack.Model.AbstractJSONModel;

/**
 * Receives the parsed model on success; a failure carries only the request type.
 */
public interface ResponseCallback {

    void onSuccess2(ApiClient.RequestType requestType, AbstractJSONModel model);
    void onFailure2(ApiClient.RequestType requestType);
}
