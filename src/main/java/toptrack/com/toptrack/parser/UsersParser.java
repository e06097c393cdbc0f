/*
 * Builds a Users model by letting Gson map the whole response onto Users. It then re-reads the raw
 * users array and copies each entry's links object onto the Gson-built User with the same id.
 */
package toptrack.com.toptrack.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Model.Users;
import toptrack.com.toptrack.api.ModelParser;

public class UsersParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        String nextPage = "";

        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);
        try {
            JSONObject links = jsonObject.getJSONObject("links");
            nextPage = optString("next_page", links);
        } catch (Exception e) {
        }

        Gson gson = new Gson();
        Type type = new TypeToken<Users>() {
        }.getType();
        Users users = gson.fromJson(jsonObject.toString(), type);
        // Gson leaves the JSONObject links empty; the profile a user opens needs its links.tracks.
        JSONArray list = jsonObject.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject raw = list.getJSONObject(i);
            // Each raw entry is compared with every user from getSortedUsers, so all users sharing
            // an id receive that entry's links. An entry with no id is compared as "".
            for (User user : users.getSortedUsers()) {
                if (user.getId().equals(raw.optString("id"))) {
                    user.setLinks(raw.optJSONObject("links"));
                }
            }
        }

        return users;
    }

}
