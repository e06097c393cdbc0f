/*
 * Response model holding one page of tracks plus the next-page value, built in one step by the
 * constructor.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

public class FeaturedItems extends AbstractJSONModel {
    String nextPage;

    ArrayList<Track> tracks;
    ArrayList<Track> playAll;

    public FeaturedItems(String status, String message, ArrayList<Track> trackArrayList, String nextPage) {
        super(status, message);
        // A shallow clone, so later adds or removes on the caller's list don't reach tracks,
        // though the Track objects are shared; a null list throws NullPointerException.
        setTracks( (ArrayList<Track>) trackArrayList.clone());
        this.nextPage = nextPage;
    }


    public void setTracks(ArrayList<Track> trackArrayList) {
        this.tracks = trackArrayList;

    }

    public String getNextPage() {
        return nextPage;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }
}
