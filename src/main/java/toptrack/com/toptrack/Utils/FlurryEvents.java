/*
 * Sends usage analytics to Flurry. Each track method logs one event for its genre and another for
 * its artist, and skips either event when that value is null. Event names are built by joining
 * text, so every distinct genre or artist shows up in Flurry as a separate event name.
 */
package toptrack.com.toptrack.Utils;

import com.flurry.android.FlurryAgent;

import toptrack.com.toptrack.Model.Track;

public class FlurryEvents {
    public static String flurryTag="FlurryTrack";

    public static void logCategorySelected(String category) {
        // The category value is part of the event name itself, not a parameter, so "Rock" and
        // "Jazz" are counted as two different events.
        FlurryAgent.logEvent("Slected Category: "+ category);
    }

    public static void logSharesEvent(Track track) {
        if (track.getGenre()!=null){
            FlurryAgent.logEvent("Shares (by Category): "+ track.getGenre());
        }
        if (track.getUserName()!=null){
            FlurryAgent.logEvent("Shares (by Artist): "+ track.getUserName());
        }
    }
    public static void logApplauseEvent(Track track) {
        if (track.getGenre()!=null){
            FlurryAgent.logEvent("Applause (by Category): "+ track.getGenre());
        }
        if (track.getUserName()!=null){
            FlurryAgent.logEvent("Applause (by Artist): "+ track.getUserName());
        }
    }
    public static void logPlaysEvent(Track track) {
        if (track.getGenre()!=null){
            FlurryAgent.logEvent("Plays (by Category): "+ track.getGenre());
        }
        if (track.getUserName()!=null){
            FlurryAgent.logEvent("Plays (by Artist): "+ track.getUserName());
        }
    }
    public static void logFavoritesEvent(Track track) {
        if (track.getGenre()!=null){
            FlurryAgent.logEvent("Favorites (by Category): "+ track.getGenre());
        }
        if (track.getUserName()!=null){
            FlurryAgent.logEvent("Favorites (by Artist): "+ track.getUserName());
        }
    }
    /**
     * Logs one event that carries both the artist and the track id, and only when the artist name
     * is present.
     */
    public static void logFeaturedTrackPlayed(Track track) {
        if (track.getUserName()!=null){
            FlurryAgent.logEvent("Featured Track played: "+ track.getUserName()+" Id: "+track.getId());
        }
    }

}
