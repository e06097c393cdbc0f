/*
 * Builds an Applause model from an applause response, keeping its status, message and applause
 * count as strings.
 */
package toptrack.com.toptrack.parser;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Applause;
import toptrack.com.toptrack.api.ModelParser;

public class ApplauseParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        Applause applause = null;
        // Only status is required, and a missing status throws JSONException. Message and
        // applause_count fall back to an empty string, and the model is built whatever the status
        // is.
        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);
        String applauseCount = optString("applause_count", jsonObject);

        applause = new Applause(status, message, applauseCount);

        return applause;
    }
}
