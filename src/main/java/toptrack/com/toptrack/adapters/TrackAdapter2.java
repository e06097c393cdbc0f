package toptrack.com.toptrack.adapters;

import android.content.Context;

import java.util.ArrayList;

import toptrack.com.toptrack.Model.Track;

/**
 * Track list rows (name, applause, badge, genre colour): the rows of UserTrackAdapter.
 */
public class TrackAdapter2 extends UserTrackAdapter {

    public TrackAdapter2(Context context, ArrayList<Track> tracks) {
        super(context, tracks);
    }
}
