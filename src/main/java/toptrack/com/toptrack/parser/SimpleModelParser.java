package toptrack.com.toptrack.parser;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.SimpleModel;
import toptrack.com.toptrack.api.ModelParser;

/**
 * Builds a SimpleModel: the status envelope plus receipt_is_valid (purchase validation). Replies
 * whose content is not used are read with it too.
 */
public class SimpleModelParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        // status is required; message and receipt_is_valid default to "".
        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);

        SimpleModel simpleModel = new SimpleModel(status, message);
        // Never null, so callers can compare it with "true" directly.
        simpleModel.setReceiptIsValid(optString("receipt_is_valid", jsonObject));

        return simpleModel;
    }
}
