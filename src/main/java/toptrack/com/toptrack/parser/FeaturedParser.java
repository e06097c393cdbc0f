/*
 * Turns a featured-tracks response into FeaturedItems: one Track for each entry in the tracks
 * array, plus the next-page link used for paging. Track fields are copied as strings through the
 * lenient readers, so absent ones become empty strings. Each track's links object is required.
 */
package toptrack.com.toptrack.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.FeaturedItems;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.api.ModelParser;

public class FeaturedParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        FeaturedItems featuredItems = null;

        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);
        // Stays empty when the response has no links object or no next_page, because the catch
        // below swallows the missing-object error. Callers receive "" in that case.
        String nextPage = "";
        try {
            JSONObject links = jsonObject.getJSONObject("links");
            nextPage = optString("next_page", links);
        } catch (Exception e) {
        }

        ArrayList<Track> arrayListTrack = new ArrayList<>();


        // Only an OK status, compared case-insensitively, reads the tracks array. Otherwise the
        // list stays empty but is still returned with the status, message and next page.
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

                // A track without a links object throws JSONException out of parse. One such entry
                // therefore discards the whole page rather than just that track.
                JSONObject links = jsonTrack.getJSONObject("links");
                track.setLinks(links);

                arrayListTrack.add(track);
            }
        }

        featuredItems = new FeaturedItems(status, message, arrayListTrack, nextPage);

        return featuredItems;
    }

}
