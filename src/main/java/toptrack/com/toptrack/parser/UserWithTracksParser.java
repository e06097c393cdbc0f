package toptrack.com.toptrack.parser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.Tracks;
import toptrack.com.toptrack.Model.UserWithTracks;
import toptrack.com.toptrack.api.ModelParser;

/**
 * Builds another user's profile together with that user's tracks. The user object has the keys of
 * the session user; the tracks are read by TracksParser.
 */
public class UserWithTracksParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);

        UserWithTracks userWithTracks = new UserWithTracks(status, message, optString("session_key", jsonObject));
        userWithTracks.setUserTracks(new ArrayList<Track>());

        // User fields and tracks are filled only for an OK status.
        if (status.equalsIgnoreCase("OK")) {
            JSONObject userObject = jsonObject.getJSONObject("user");

            userWithTracks.setId(optString("id", userObject));
            userWithTracks.setName(optString("name", userObject));
            userWithTracks.setUsername(optString("username", userObject));
            userWithTracks.setEmail(optString("email", userObject));
            userWithTracks.setWebsite(optString("website", userObject));
            userWithTracks.setRole(optString("role", userObject));
            userWithTracks.setArtistStatus(optString("artist_status", userObject));
            userWithTracks.setFanStatus(optString("fan_status", userObject));
            userWithTracks.setPostalCode(optString("postal_code", userObject));
            userWithTracks.setAvatar(optString("avatar", userObject));
            // avatar_images is required, as in the session user: the profile reads its "small" key.
            userWithTracks.setAvatarImages(userObject.getJSONObject("avatar_images"));
            userWithTracks.setHasProAccount(optBoolean("has_pro_account", userObject));
            userWithTracks.setCombinedApplauseCount(optInt("combined_applause_count", userObject));
            userWithTracks.setCombinedApplauseGeneratedCount(optInt("combined_applause_generated_count", userObject));
            userWithTracks.setUnreadMessages(optInt("unread_messages_count", userObject));
            userWithTracks.setUniqueShareSize(optInt("unique_share_size", userObject));

            // The tracks array has the shape of a Tracks page, read as one user's own list.
            Tracks tracks = (Tracks) new TracksParser(true).parse(jsonObject);
            userWithTracks.setUserTracks(tracks.getTracks());
        }

        return userWithTracks;
    }
}
