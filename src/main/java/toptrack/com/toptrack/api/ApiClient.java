package toptrack.com.toptrack.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.parser.ApplauseParser;
import toptrack.com.toptrack.parser.ClubDataParser;
import toptrack.com.toptrack.parser.CurrentUserParser;
import toptrack.com.toptrack.parser.DiscoverParser;
import toptrack.com.toptrack.parser.FeaturedParser;
import toptrack.com.toptrack.parser.GenresParser;
import toptrack.com.toptrack.parser.InvitationsParser;
import toptrack.com.toptrack.parser.MessagesParser;
import toptrack.com.toptrack.parser.SearchParser;
import toptrack.com.toptrack.parser.SessionParser;
import toptrack.com.toptrack.parser.SimpleModelParser;
import toptrack.com.toptrack.parser.TracksParser;
import toptrack.com.toptrack.parser.UserWithTracksParser;
import toptrack.com.toptrack.parser.UsersParser;

/**
 * Sends the backend requests. Each RequestType has its HTTP method and the parser of its reply; the
 * parsed model reaches onSuccess, and a network error, a non-2xx status or a reply the parser
 * cannot read reaches onFailure. Both are called on the thread that made the request (the main
 * thread).
 */
public class ApiClient {

    /**
     * Base URL of the backend; relative paths are joined to it. Set with -Dtoptrack.api=URL.
     */
    public static String baseUrl = System.getProperty("toptrack.api", "http://127.0.0.1:8080/");

    private static final String DEFAULT_GENRE_PATH = "v2/genres";

    private static AsyncHttpClient client;

    enum Method { GET, POST, PUT, DELETE }

    public enum RequestType {
        APPLAUD(Method.POST, new ApplauseParser()),
        CLOSE_TO_ME(Method.GET, new UsersParser()),
        CREATE_FAN_CLUB(Method.POST, new SimpleModelParser()),
        CREATE_FAVORITE(Method.POST, new SimpleModelParser()),
        CREATE_MESSAGE(Method.POST, new SimpleModelParser()),
        DELETE_MEMBER(Method.DELETE, new SimpleModelParser()),
        DISCOVER(Method.GET, new DiscoverParser()),
        FEATURED(Method.GET, new FeaturedParser()),
        FEATURED_FAN(Method.GET, new UsersParser()),
        GENRE(Method.GET, new GenresParser()),
        GET_INVITES(Method.GET, new InvitationsParser()),
        INVITE(Method.POST, new SimpleModelParser()),
        JOIN_FAN_CLUB(Method.PUT, new SimpleModelParser()),
        LOGIN(Method.POST, new SessionParser()),
        MESSAGES_THREAD(Method.GET, new MessagesParser()),
        NEWEST(Method.GET, new TracksParser()),
        PROFILE(Method.GET, new CurrentUserParser()),
        REGISTER(Method.POST, new SessionParser()),
        REGISTER_SHARE(Method.POST, new SimpleModelParser()),
        REGISTER_TRACK(Method.POST, new SimpleModelParser()),
        SEARCH(Method.GET, new SearchParser()),
        SHOW_FAN_CLUB(Method.GET, new ClubDataParser()),
        SOCIAL(Method.POST, new SessionParser()),
        UNFAVORITE(Method.DELETE, new SimpleModelParser()),
        UPDATE_MESSAGE(Method.PUT, new SimpleModelParser()),
        // The reply is the profile user; its session key may be absent (callers refill it).
        UPLOAD(Method.PUT, new SessionParser()),
        USER_SEARCHED_TRACKS(Method.GET, new UserWithTracksParser()),
        USER_TRACKS(Method.GET, new TracksParser(true)),
        VALIDATE_PURCHASE(Method.POST, new SimpleModelParser());

        final Method method;
        final ModelParser parser;

        RequestType(Method method, ModelParser parser) {
            this.method = method;
            this.parser = parser;
        }
    }

    private static AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }

    /**
     * An absolute http(s) URL (a link taken from a reply) is used as is. Any other path is joined
     * to baseUrl without its leading "/".
     */
    static String getAbsoluteUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static void request(final ResponseCallback callback, final RequestType type, String path, RequestParams params) {
        if (path == null && type == RequestType.GENRE) {
            path = DEFAULT_GENRE_PATH;
        }
        String url = getAbsoluteUrl(path);
        Log.d("Request", type + " " + type.method + " " + url);

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AbstractJSONModel model;
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    model = ParseDispatcher.parse(jsonObject, type.parser);
                } catch (Exception e) {
                    // JSONException, NumberFormatException or any other parse error.
                    Log.d("Response", type + " parse error: " + e);
                    callback.onFailure(type);
                    return;
                }
                callback.onSuccess(type, model);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("Response", type + " failed: " + statusCode + " " + error);
                callback.onFailure(type);
            }
        };

        switch (type.method) {
            case GET:
                getClient().get(url, params, handler);
                break;
            case POST:
                getClient().post(url, params, handler);
                break;
            case PUT:
                getClient().put(url, params, handler);
                break;
            case DELETE:
                getClient().delete(url, params, handler);
                break;
        }
    }

    /**
     * A POST whose reply goes to the given handler as is (push token registration).
     */
    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().post(getAbsoluteUrl(path), params, handler);
    }
}
