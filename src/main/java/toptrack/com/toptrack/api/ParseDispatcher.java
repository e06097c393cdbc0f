/*
 * Routes a JSON response object to a parser and returns the model it builds. The three typed
 * overloads are chosen at compile time when the argument's static type is DiscoverParser,
 * GenresParser or SessionParser. Every overload only calls that parser's parse, so each gives the
 * same result as the ModelParser overload.
 */
package toptrack.com.toptrack.api;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.parser.DiscoverParser;
import toptrack.com.toptrack.parser.GenresParser;
import toptrack.com.toptrack.parser.SessionParser;

public class ParseDispatcher {

    public static AbstractJSONModel parse(JSONObject jsonObject, ModelParser parser) throws JSONException {
        return parser.parse(jsonObject);
    }

    public static AbstractJSONModel parse(JSONObject jsonObject, DiscoverParser discoverParser) throws JSONException {
        return discoverParser.parse(jsonObject);
    }

    public static AbstractJSONModel parse(JSONObject jsonObject, GenresParser genresParser) throws JSONException {
        return genresParser.parse(jsonObject);
    }

    public static AbstractJSONModel parse(JSONObject jsonObject, SessionParser sessionParser) throws JSONException {
        return sessionParser.parse(jsonObject);
    }
}
