/*
 * Turns a discover response into DiscoverData: one Category per genre in tracks_by_genre. Each
 * Category carries the genre name, its numeric id and the first track's image. Genres with no
 * tracks are dropped, so the category list can be shorter than the input array.
 */
package toptrack.com.toptrack.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Category;
import toptrack.com.toptrack.Model.DiscoverData;
import toptrack.com.toptrack.api.ModelParser;

public class DiscoverParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {

        DiscoverData discoverData = null;

        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);

        ArrayList<Category> categories = new ArrayList<>();
        // For a non-OK status the categories list stays empty, but DiscoverData is still returned
        // with the status and message.
        if (status.equalsIgnoreCase("OK")) {
            JSONArray tracks_by_genre = jsonObject.getJSONArray("tracks_by_genre");

            for (int i = 0; i < tracks_by_genre.length(); i++) {
                // Each element must be a JSON object. The tracks array, genre, genre_id and the
                // first track's image are read strictly and throw JSONException when missing.
                JSONObject genre = (JSONObject) tracks_by_genre.get(i);
                // A genre with an empty tracks array has no image and nothing to open, so it is
                // left out.
                if (genre.getJSONArray("tracks").length() == 0) {
                    continue;
                }

                Category categoryItem = new Category();
                // The first track's image becomes the category image.
                categoryItem.setImageUrl(genre.getJSONArray("tracks").getJSONObject(0).getString("image"));
                categoryItem.setGenre(genre.getString("genre"));
                categoryItem.setGenreId(genre.getInt("genre_id"));

                categories.add(categoryItem);
            }
        }

        discoverData = new DiscoverData(status, message, categories);

        return discoverData;
    }
}
