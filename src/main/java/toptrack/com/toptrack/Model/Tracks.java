/*
 * Track page response whose constructor clones the given list, records whether it belongs to a
 * user, and passes the copy through setTracks, which adds ad placeholders for non-user lists when
 * AppCache.premiumFlag is set.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

import org.json.JSONObject;

import toptrack.com.toptrack.Utils.AppCache;

public class Tracks extends AbstractJSONModel {

    boolean user;

    ArrayList<Track> tracks;

    String nextPage;

    ArrayList<Track> playAll;


    public Tracks(String status, String message, ArrayList<Track> trackArrayList, String nextPage , boolean isUser) {
        super(status, message);
        // Must be set before setTracks runs, since setTracks reads it to decide on ads.
        user = isUser;
        // Clones first so the inserted placeholders never reach the caller's list; calling
        // setTracks directly instead modifies the list passed in.
        setTracks( (ArrayList<Track>) trackArrayList.clone());
        this.nextPage = nextPage;
    }

    public void setTracks(ArrayList<Track> tracks) {
        if (!user) {
            if (AppCache.premiumFlag) {
                // placeholder track inserted as an ad after every fourth entry
                Track track = new Track();
                track.setId("-1");
                track.setUrl("");
                track.setImage("");



                track.setCoverImages("");



                track.setName("");
                track.setApplauseCount("");
                track.setGenre("");
                track.setGenreId("");
                track.setUserName("");
                track.setUserId("");
                track.setStatus("");
                track.setAchievement("");
                track.setFeatured("");
                track.setFavorited("");
                track.setWebsite("");
                track.setLinks((JSONObject) null);

                // The bound is the original size while inserts shift later items. With 9 tracks,
                // ads go in at index 4 and then at 8, giving 4 tracks, an ad, 3 tracks, an ad, 2
                // tracks: 11 in all, sharing one placeholder.
                int size = tracks.size();
                for (int i = 0; i <= size; i++) {
                    if (i != 0 && i % 4 == 0) {
                        track.setAd(true);
                        tracks.add(i, track);
                    }
                }




            }
        }
        this.tracks = tracks;
    }

    public String getNextPage() {
        return nextPage;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }
}
