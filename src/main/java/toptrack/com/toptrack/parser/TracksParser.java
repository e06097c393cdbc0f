/*
 * Turns a track-list response into a Tracks model: one Track per entry in the tracks array, the
 * next-page link for paging, and the user flag fixed at construction. Track fields are copied as
 * strings through the lenient readers, so absent ones become empty strings, while each track's
 * links object is required. A non-OK status leaves the list empty but still returns the status,
 * message and next page.
 */
package toptrack.com.toptrack.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.Tracks;
import toptrack.com.toptrack.api.ModelParser;

public class TracksParser extends BaseParser implements ModelParser {

    /**
     * Passed unchanged into every Tracks this parser builds, so one instance always produces
     * models with the same flag.
     */
    private final boolean user;

    /**
     * Default list, equivalent to TracksParser(false).
     */
    public TracksParser() {
        this(false);
    }

    /**
     * A user's own list (user = true) gets no ad rows.
     */
    public TracksParser(boolean user) {
        this.user = user;
    }

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        String nextPage = "";
        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);
        try {
            // When links or next_page is missing, nextPage stays "" and the error is swallowed.
            JSONObject links = jsonObject.getJSONObject("links");
            nextPage = optString("next_page", links);
        } catch (Exception e) {
        }

        ArrayList<Track> arrayListTrack = new ArrayList<>();
        if (status.equalsIgnoreCase("OK")) {

            JSONArray tracks = jsonObject.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                Track track = new Track();
                JSONObject jsonTrack = (JSONObject) tracks.get(i);

                track.setId(optString("id", jsonTrack));
                track.setUrl(optString("url", jsonTrack));

                track.setImage(optString("image", jsonTrack));
                track.setCoverImages(optString("cover_images", jsonTrack));

                track.setName(optString("name", jsonTrack));
                track.setApplauseCount(optString("applause_count", jsonTrack));
                track.setGenre(optString("genre", jsonTrack));
                track.setGenreId(optString("genre_id", jsonTrack));
                track.setUserName(optString("user_name", jsonTrack));
                track.setUserId(optString("user_id", jsonTrack));
                track.setStatus(optString("status", jsonTrack));
                track.setAchievement(optString("achievement", jsonTrack));
                track.setFeatured(optString("featured", jsonTrack));
                track.setFavorited(optString("favorited", jsonTrack));
                track.setArtistWebsite(optString("artist_website", jsonTrack));
                track.setWebsite(optString("website", jsonTrack));

                // A track without links throws JSONException out of parse, which discards the
                // whole page.
                JSONObject links = jsonTrack.getJSONObject("links");
                track.setLinks(links);

                arrayListTrack.add(track);
            }
        }

        // The constructor flag decides the last argument. For example, new TracksParser(true)
        // yields a Tracks built with user true.
        Tracks tracks = new Tracks(status, message, arrayListTrack, nextPage, user);

        return tracks;
    }
}
