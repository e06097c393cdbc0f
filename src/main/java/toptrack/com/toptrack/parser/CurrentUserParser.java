/*
 * Builds the User model for the signed-in user from a user-profile response. The status and
 * message come from the top level. The profile fields are copied from the nested user object only
 * when status is OK, mostly through the lenient BaseParser readers, with a few required keys. The
 * key stored on the User is taken from AppCache.adUnitId rather than from the JSON.
 */
package toptrack.com.toptrack.parser;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.api.ModelParser;

public class CurrentUserParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {

        User user = null;

        String status = jsonObject.getString("status");
        String session_key = AppCache.adUnitId;

        String message = optString("message", jsonObject);
        user = new User(status, message, session_key);

        // Any other status, compared case-insensitively, returns a User holding only status,
        // message and that key, with every profile field left unset. When status is OK, the user
        // object itself must be present, or JSONException is thrown.
        if (status.equalsIgnoreCase("OK")) {
            JSONObject userObject = jsonObject.getJSONObject("user");

            user.setArtistStatus(optString("artist_status", userObject));
            user.setAvatar(optString("avatar", userObject));
            // avatar_images is read strictly, so a missing or non-object value throws
            // JSONException out of parse. The same holds for links and unique_share_size below,
            // which are also read without a default.
            user.setAvatarImages(userObject.getJSONObject("avatar_images"));
            user.setCombinedApplauseCount(optInt("combined_applause_count", userObject));
            user.setEmail(optString("email", userObject));
            user.setFanStatus(optString("fan_status", userObject));
            user.setHasProAccount(optBoolean("has_pro_account", userObject));
            user.setHasFanAccount(optBoolean("has_fan_club_account", userObject));
            user.setHasPremiumAccount(optBoolean("has_premium_account", userObject));
            user.setShowAds(optBoolean("show_ads", userObject));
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
            // fan_clubs becomes null rather than an empty array when it is absent.
            user.setClubs(optJSONArray("fan_clubs", userObject));
            user.setApplauseMultiplier(optString("applause_multiplier", userObject));
            user.setUniqueShareSize(userObject.getInt("unique_share_size"));
        }

        return user;
    }
}
