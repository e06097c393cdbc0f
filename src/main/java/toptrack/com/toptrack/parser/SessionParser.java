/*
 * Builds the User model from a session response, pairing the session key from the response with
 * the signed-in user's profile. Status is required, while session_key and message default to empty
 * strings. The profile is copied from the nested user object only when status is OK. Most profile
 * fields go through the lenient readers, but the user, avatar_images and links objects are read
 * strictly and throw JSONException when absent.
 */
package toptrack.com.toptrack.parser;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.api.ModelParser;

public class SessionParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {

        User user = null;

        String status = jsonObject.getString("status");
        String session_key = optString("session_key", jsonObject);

        String message = optString("message", jsonObject);
        user = new User(status, message, session_key);

        // Any other status returns a User with only the status, message and session key set.
        if (status.equalsIgnoreCase("OK")) {
            JSONObject userObject = jsonObject.getJSONObject("user");

            user.setArtistStatus(optString("artist_status", userObject));
            user.setAvatar(optString("avatar", userObject));
            user.setAvatarImages(userObject.getJSONObject("avatar_images"));
            user.setCombinedApplauseCount(optInt("combined_applause_count", userObject));
            user.setEmail(optString("email", userObject));
            user.setFanStatus(optString("fan_status", userObject));
            user.setHasProAccount(optBoolean("has_pro_account", userObject));
            user.setHasFanAccount(optBoolean("has_fan_club_account", userObject));
            user.setHasPremiumAccount(optBoolean("has_premium_account", userObject));
            user.setShowAds(optBoolean("show_ads", userObject));
            // optBoolean is called a second time for the log, so the logged value matches the
            // stored one. It is false when show_ads is missing.
            Log.v("SHOW ADS",optBoolean("show_ads", userObject).toString());
            user.setRole(optString("role", userObject));
            user.setId(optString("id", userObject));
            user.setLinks(userObject.getJSONObject("links"));
            user.setName(optString("name", userObject));
            user.setPostalCode(optString("postal_code", userObject));
            user.setUnreadMessages(optInt("unread_messages_count", userObject));
            user.setUsername(optString("username", userObject));
            user.setWebsite(optString("website", userObject));
            user.setUniqueShareSizeFromServer(optInt("share_count", userObject));
            user.setCombinedApplauseGeneratedCount(optInt("combined_applause_generated_count", userObject));
            // fan_clubs is null, not an empty array, when it is absent.
            user.setClubs(optJSONArray("fan_clubs", userObject));
            user.setApplauseMultiplier(optString("applause_multiplier", userObject));
            // Read leniently, so a missing unique_share_size gives 0 rather than an exception.
            user.setUniqueShareSize(optInt("unique_share_size", userObject));
        }

        return user;
    }
}
