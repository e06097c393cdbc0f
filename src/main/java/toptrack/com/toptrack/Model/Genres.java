/*
 * Response model pairing status and message with a list of Genre entries, stored as the same
 * object the constructor received.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

public class Genres extends AbstractJSONModel {
    ArrayList<Genre> genres;

    public Genres(String status, String message, ArrayList<Genre> genreArrayList) {
        super(status, message);
        this.genres = genreArrayList;
    }

    public ArrayList<Genre> getGenres() {
        return genres;
    }
}
