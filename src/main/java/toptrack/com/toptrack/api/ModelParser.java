/*
 * Contract that each response parser implements to turn one JSON response object into a model.
 */
package toptrack.com.toptrack.api;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;

public interface ModelParser {

    AbstractJSONModel parse(JSONObject jsonObject) throws JSONException;
}
