package toptrack.com.toptrack.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.ClubData;
import toptrack.com.toptrack.Model.Member;
import toptrack.com.toptrack.api.ModelParser;

/**
 * Builds the member list of one fan club from the "members" array.
 */
public class ClubDataParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);

        ArrayList<Member> members = new ArrayList<>();
        // members is required when status is OK. Otherwise the list stays empty.
        if (status.equalsIgnoreCase("OK")) {
            JSONArray membersArray = jsonObject.getJSONArray("members");

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Member>>() {
            }.getType();
            // Gson maps each member by field name: id, username, user, delete_membership_link.
            ArrayList<Member> parsed = gson.fromJson(membersArray.toString(), type);
            if (parsed != null) {
                members = parsed;
            }
        }

        return new ClubData(status, message, members);
    }
}
