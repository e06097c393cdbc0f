/*
 * Builds InvitationsData by letting Gson map the whole response text onto that class's fields by
 * name. Unlike the other parsers, it checks no status and throws no JSONException.
 */
package toptrack.com.toptrack.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.InvitationsData;
import toptrack.com.toptrack.api.ModelParser;

public class InvitationsParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject){

        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures InvitationsData as the target type.
        Type type = new TypeToken<InvitationsData>() {
        }.getType();
        InvitationsData invitationsData = gson.fromJson(jsonObject.toString(), type);

        return invitationsData;
    }
}
