/*
 * Lenient field readers shared by the response parsers. Each one catches the JSONException for a
 * missing or mistyped key and returns a default instead, so one absent field does not abort a
 * whole parse.
 */
package toptrack.com.toptrack.parser;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseParser {

    public String optString(String key, JSONObject json) {
        String result;
        try {
            // A missing key gives "", so callers cannot tell an absent field from an empty one.
            result = json.getString(key);
        } catch (JSONException e) {
            result = "";
        }
        return result;
    }

    public int optInt(String key, JSONObject json) {
        int result;
        String data;
        try {
            // The value is read as text, so a numeric string such as "42" parses to 42 and the
            // text "null" maps to 0. A missing key also gives 0.
            data = json.getString(key);
            if (data.equalsIgnoreCase("null"))
                result = 0;
            else
                result = Integer.parseInt(data);
        } catch (JSONException e) {
            result = 0;
        }
        return result;
    }

    public Boolean optBoolean(String key, JSONObject json) {
        Boolean result;
        try {
            result = json.getBoolean(key);
        } catch (JSONException e) {
            result = false;
        }
        return result;
    }

    /**
     * Unlike the other readers, this one defaults to null, so callers must check before using the
     * array. The missing key is logged at verbose level.
     */
    public JSONArray optJSONArray(String key, JSONObject json) {
        JSONArray result = null;
        try {
            result = json.getJSONArray(key);
        } catch (JSONException e) {
            Log.v("Parse", key);
        }
        return result;
    }
}
