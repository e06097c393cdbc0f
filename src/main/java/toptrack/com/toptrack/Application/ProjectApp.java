package toptrack.com.toptrack.Application;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.Genre;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;

/**
 * Application object. Keeps the signed-in user, the genre list and the app flags in the
 * "prefs_toptracks_app" preferences, the same file the logout screens clear, so the state survives
 * a restart and a logout removes all of it.
 * <p>
 * isGuest() is true for a guest (TabActivity shows its sign-in button then); setGuest takes
 * "is guest", setLoggedIn takes "is signed in".
 */
public class ProjectApp extends Application {

    public static final String PREFS_NAME = "prefs_toptracks_app";

    private static final String KEY_USER = "user";
    private static final String KEY_GENRES = "genres";
    private static final String KEY_GUEST = "guest";
    private static final String KEY_KEEP_LOGGED = "keep_logged";
    private static final String KEY_WELCOME_SHOWN = "welcome_shown";
    private static final String KEY_FAN_WELCOME_SHOWN = "fan_welcome_shown";
    private static final String KEY_PUSH_REGISTERED = "push_registered";

    // org.json values are stored as their own JSON text instead of their internal fields.
    private static final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(JSONObject.class, new OrgJsonAdapter())
            .registerTypeHierarchyAdapter(JSONArray.class, new OrgJsonAdapter())
            .create();

    private Preferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCache.appContext = this;
        Dexter.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppCache.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Request paths use the session id under both names; start from the stored one.
        AppCache.sessionId = AppCache.adUnitId = getPreferences().getSessionId();
    }

    public Preferences getPreferences() {
        if (preferences == null) {
            preferences = new Preferences(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        }
        return preferences;
    }

    private SharedPreferences prefs() {
        return getPreferences().prefs;
    }

    /* USER **/

    /**
     * Never null: without a stored user this is an empty guest user whose session id is "".
     */
    public User getCurrentUser() {
        String json = prefs().getString(KEY_USER, null);
        User user = null;
        if (json != null) {
            try {
                user = gson.fromJson(json, User.class);
            } catch (RuntimeException e) {
                user = null;
            }
        }
        if (user == null) {
            user = guestUser();
        } else if (user.getSessionId() == null) {
            user.setSessionId("");
        }
        return user;
    }

    public void setCurrentUser(User user) {
        if (user == null) {
            prefs().edit().remove(KEY_USER).commit();
            return;
        }
        prefs().edit().putString(KEY_USER, gson.toJson(user)).commit();
    }

    public void setUser(User user) {
        setCurrentUser(user);
    }

    public void saveUser(User user) {
        setCurrentUser(user);
    }

    /**
     * True when the current user leads at least one fan club (is_leader in fan_clubs).
     */
    public boolean hasFanClub() {
        JSONArray clubs = getCurrentUser().getClubs();
        if (clubs == null) return false;
        for (int i = 0; i < clubs.length(); i++) {
            JSONObject club = clubs.optJSONObject(i);
            if (club != null && club.optBoolean("is_leader", false)) return true;
        }
        return false;
    }

    private static User guestUser() {
        User user = new User("", "", "");
        user.setId("");
        user.setName("");
        user.setUsername("");
        user.setEmail("");
        user.setWebsite("");
        user.setRole("");
        user.setArtistStatus("");
        user.setFanStatus("");
        user.setPostalCode("");
        user.setAvatar("");
        user.setAvatarImages(new JSONObject());
        user.setLinks(new JSONObject());
        user.setClubs(new JSONArray());
        user.setShowAds(true);
        user.setHasProAccount(false);
        user.setHasPremiumAccount(false);
        user.setHasFanAccount(false);
        user.setApplauseMultiplier("1");
        return user;
    }

    /* GENRES **/

    /**
     * Never null: empty until setGenres has stored a list.
     */
    public ArrayList<Genre> getGenres() {
        String json = prefs().getString(KEY_GENRES, null);
        ArrayList<Genre> genres = null;
        if (json != null) {
            try {
                genres = gson.fromJson(json, new TypeToken<ArrayList<Genre>>() {
                }.getType());
            } catch (RuntimeException e) {
                genres = null;
            }
        }
        if (genres == null) {
            genres = new ArrayList<>();
        }
        return genres;
    }

    public void setGenres(ArrayList<Genre> genres) {
        ArrayList<Genre> list = genres != null ? genres : new ArrayList<Genre>();
        prefs().edit().putString(KEY_GENRES, gson.toJson(list)).commit();
    }

    /* FLAGS **/

    /**
     * Without a stored flag, a guest is whoever has no session id.
     */
    public boolean isGuest() {
        return prefs().getBoolean(KEY_GUEST, getPreferences().getSessionId().isEmpty());
    }

    public void setGuest(boolean guest) {
        setFlag(KEY_GUEST, guest);
    }

    /**
     * True means signed in, so the guest flag is set to the opposite.
     */
    public void setLoggedIn(boolean loggedIn) {
        setFlag(KEY_GUEST, !loggedIn);
    }

    public boolean isKeepLogged() {
        return prefs().getBoolean(KEY_KEEP_LOGGED, false);
    }

    public void setKeepLogged(boolean keepLogged) {
        setFlag(KEY_KEEP_LOGGED, keepLogged);
    }

    public boolean isWelcomeShown() {
        return prefs().getBoolean(KEY_WELCOME_SHOWN, false);
    }

    public void setWelcomeShown(boolean shown) {
        setFlag(KEY_WELCOME_SHOWN, shown);
    }

    public boolean isFanWelcomeShown() {
        return prefs().getBoolean(KEY_FAN_WELCOME_SHOWN, false);
    }

    public void setFanWelcomeShown(boolean shown) {
        setFlag(KEY_FAN_WELCOME_SHOWN, shown);
    }

    public boolean isPushRegistered() {
        return prefs().getBoolean(KEY_PUSH_REGISTERED, false);
    }

    public void setPushRegistered(boolean registered) {
        setFlag(KEY_PUSH_REGISTERED, registered);
    }

    private void setFlag(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    /**
     * The stored values the screens copy into AppCache, read from the stored user. Without a user
     * the texts are "" (multiplier "1"), adsEnabled is false and premiumFlag (show ads) is true.
     */
    public static class Preferences {

        private final SharedPreferences prefs;

        Preferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        private JsonObject storedUser() {
            String json = prefs.getString(KEY_USER, null);
            if (json == null) return null;
            try {
                return new JsonParser().parse(json).getAsJsonObject();
            } catch (RuntimeException e) {
                return null;
            }
        }

        private String text(String key, String fallback) {
            JsonObject user = storedUser();
            if (user == null || !user.has(key) || user.get(key).isJsonNull()) return fallback;
            return user.get(key).getAsString();
        }

        private Boolean flag(String key, Boolean fallback) {
            JsonObject user = storedUser();
            if (user == null || !user.has(key) || user.get(key).isJsonNull()) return fallback;
            return user.get(key).getAsBoolean();
        }

        public String getSessionId() {
            return text("session_id", "");
        }

        /**
         * The display name, or the username when the name is empty.
         */
        public String getCurrentUserName() {
            String name = text("name", "");
            if (name.isEmpty() || name.equalsIgnoreCase("null")) {
                name = text("username", "");
            }
            return name;
        }

        public String getCurrentUserId() {
            return text("id", "");
        }

        /**
         * has_pro_account, as AccountActivity and MyFanClubActivity set AppCache.adsEnabled.
         */
        public Boolean getAdsEnabled() {
            return flag("has_pro_account", false);
        }

        public String getApplauseMultiplier() {
            return text("applause_multiplier", "1");
        }

        /**
         * show_ads: true means ad rows are shown. Always true without a session.
         */
        public Boolean getPremiumFlag() {
            if (getSessionId().isEmpty()) return true;
            return flag("show_ads", true);
        }
    }

    /**
     * Writes JSONObject / JSONArray values as plain JSON and reads them back the same way.
     */
    private static class OrgJsonAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonParser().parse(src.toString());
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                if (json.isJsonArray()) return new JSONArray(json.toString());
                return new JSONObject(json.toString());
            } catch (JSONException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
