/*
 * Turns a genres response into a Genres list of Genre items. Each item has the name and id from
 * the response and a display colour that getGenreColor picks from the id. Only an OK status reads
 * the genres array; any other status yields an empty list alongside the status and message.
 */
package toptrack.com.toptrack.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Genre;
import toptrack.com.toptrack.Model.Genres;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.api.ModelParser;

public class GenresParser extends BaseParser implements ModelParser {

    /**
     * Maps a numeric genre id to one of the AppCache colours. Ids with no case, such as 6, 12, 13
     * or anything above 15, keep the brand-red default. The id must be a decimal integer string,
     * because Integer.parseInt otherwise throws NumberFormatException. That includes the empty
     * string optString returns when id is absent, and that exception is not a JSONException.
     */
    private int getGenreColor(String genreId) {
        int result = AppCache.colorBrandRed;

        switch (Integer.parseInt(genreId)) {
            case 1:
                result = AppCache.colorBrandRed;
                break;

            case 2:
                result = AppCache.colorMagenta;
                break;

            case 3:
                result = AppCache.colorOrange;
                break;

            case 4:
                result = AppCache.colorIndigo;
                break;

            case 5:
                result = AppCache.colorPurple;
                break;

            case 7:
                result = AppCache.colorDarkMagenta;
                break;

            case 8:
                result = AppCache.colorGreen;
                break;

            case 9:
                result = AppCache.colorAmber;
                break;

            case 10:
                result = AppCache.colorYellow;
                break;

            case 11:
                result = AppCache.colorSkyBlue;
                break;

            case 14:
                result = AppCache.colorMaroon;
                break;

            case 15:
                result = AppCache.colorSteelGray;
                break;
        }

        return result;
    }

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        Genres genres = null;
        ArrayList<Genre> arrayListGenres = new ArrayList<>();

        String message = optString("message", jsonObject);
        String status = jsonObject.getString("status");

        if (status.equalsIgnoreCase("OK")) {
            JSONArray jsonArray = jsonObject.getJSONArray("genres");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject genreObject = (JSONObject) jsonArray.get(i);

                Genre genre = new Genre();
                String name = optString("name", genreObject);
                // The id stays a string on the Genre and is parsed to an int only for the colour
                // lookup. For example, "3" gives colorOrange and "6" gives colorBrandRed.
                String id = optString("id", genreObject);
                genre.setName(name);
                genre.setId(id);
                genre.setColor(getGenreColor(id));

                arrayListGenres.add(genre);
            }
        }

        genres = new Genres(status, message, arrayListGenres);

        return genres;
    }
}
