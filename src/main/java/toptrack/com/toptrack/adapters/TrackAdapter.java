/*
 * Plays tracks inside list rows. TrackRowHolder.playTrack releases any earlier MediaPlayer and
 * prepares a new one on the track's URL. Once buffering passes 90 percent it starts the player
 * together with a PlaybackTimer that fills the row's DonutProgress ring. The timer posts each tick
 * to the UI thread, re-enables the applaud button at the fifth marks with a short blink, and when
 * it finishes resets the ring and clears playing, paused and loading flags on every track. tracks,
 * holders, currentProgress and the track ids are static and shared by all instances, while player,
 * tick and the marks belong to the adapter and are reached from every row holder.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Applause;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.PeriodicTask;
import toptrack.com.toptrack.Views.Dialogs.ToastHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class TrackAdapter extends BaseAdapter implements ResponseCallback {
    boolean favorited;
    Activity activity;
    public int currentIndex = 0;


    public static List<TrackAdapter.TrackRowHolder> holders;

    /**
     * Ring of the row whose playback started or advanced most recently; static, so shared across
     * adapter instances.
     */
    public static DonutProgress currentProgress;

    public static String currentTrackId = "-1";
    public static String previousTrackId = "-1";

    /**
     * The static list that every state helper below walks; it must be set before any of them run,
     * and positions given to the holder index into it.
     */
    public static ArrayList<Track> tracks;

    @Override
    public void onFailure(ApiClient.RequestType requestType) {

    }

    /**
     * Failures are ignored. Favorite responses index AppCache.featuredTracks with currentIndex, so it
     * must be a valid index there. APPLAUD needs currentHolder to be set.
     */
    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel abstractJSONModel) {

        switch (requestType) {

            case UNFAVORITE:
                AppCache.featuredTracks.get(currentIndex).setFavorited("false");
                AppCache.favoritesChanged = true;
                favorited = false;
                this.notifyDataSetChanged();
                ToastHelper.showToast(AppCache.appContext.getString(R.string.toast_favoriteremove_message));
                break;
            case CREATE_FAVORITE:
                AppCache.featuredTracks.get(currentIndex).setFavorited("true");
                AppCache.favoritesChanged = true;
                favorited = true;
                this.notifyDataSetChanged();
                ToastHelper.showToast(AppCache.appContext.getString(R.string.toast_favorite_message));
                break;
            case APPLAUD:
                Applause applause = (Applause) abstractJSONModel;
                currentHolder.applauseCountView.setText(applause.getApplauseCount().toString());
                ToastHelper.showToast(AppCache.getApplauseMessage());
                break;
            default:
                break;

        }

    }

    public interface PlaybackStartListener {
        void onPlaybackStarted(int newPosition);
    }

    public Drawable getDrawableCompat(int drawableResource) {

        Resources drawableResources = AppCache.appContext.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return drawableResources.getDrawable(drawableResource, AppCache.appContext.getTheme());

        } else {

            return drawableResources.getDrawable(drawableResource);

        }
    }

    /**
     * Resets and drops the timer of every track that has one, so no ring keeps advancing; the
     * MediaPlayer itself is not touched here.
     */
    public void stopAllPlayback() {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            if (tracks.get(i).getTrackTimer() != null) {
                tracks.get(i).getTrackTimer().reset();
                tracks.get(i).setTrackTimer(null);
            }
        }
    }

    /**
     * Sets the paused flag on exactly the track at position and clears it on all others; a
     * position outside the list clears every flag.
     */
    public void setPausedIndex(int position) {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            if (position == i) {
                tracks.get(i).setPause(true);
            } else {
                tracks.get(i).setPause(false);
            }
        }
    }

    /**
     * Picks the pause or play icon from the live player state; with no player yet, the row's icon
     * is left as it is.
     */
    public void updatePlayIcon(TrackRowHolder row) {

        if (player != null) {

                row.playButton.setImageDrawable(player.isPlaying() ? getDrawableCompat(R.drawable.button_pause) : getDrawableCompat(R.drawable.button_play));

        }
    }

    /**
     * Only the track flags change here; no row is redrawn.
     */
    public void hideAllShareViews() {

        int size = tracks.size();

        for (int i = 0; i < size; i++) {

            tracks.get(i).setShareViewVisible(false);
        }
    }

    /**
     * Same one-true, rest-false pattern as setPausedIndex, for the playing flag.
     */
    public void setPlayingIndex(int position) {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            if (position == i) {
                tracks.get(i).setPlaying(true);
            } else {
                tracks.get(i).setPlaying(false);
            }
        }
    }

    /**
     * These bulk setters only change Track flags; callers redraw afterwards, as onFinished does
     * with notifyDataSetChanged.
     */
    public void clearLoading() {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            tracks.get(i).setLoading(false);
        }
    }

    public void showAllBackgrounds() {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            tracks.get(i).setVisibleBackground(true);
        }
    }

    public void hideAllBackgrounds() {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            tracks.get(i).setVisibleBackground(false);
        }
    }

    public void clearPausedState() {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            tracks.get(i).setPause(false);
        }
    }

    public void clearPlayingState() {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            tracks.get(i).setPlaying(false);
        }
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }


    /**
     * One player per adapter; playTrack releases the previous one before creating the next, so
     * starting a row stops any other.
     */
    public MediaPlayer player;
    public int playingIndex;


    public class TrackRowHolder {

        public LinearLayout container;
        public RelativeLayout shareTwitterLayout;
        public RelativeLayout shareGoogleLayout;
        public RelativeLayout playerHeader;
        public RelativeLayout sharePanel;
        public RelativeLayout sharePinterestLayout;
        public RelativeLayout shareWhatsappLayout;
        public RelativeLayout shareMessageLayout;
        public RelativeLayout shareLinkedinLayout;
        public RelativeLayout shareEmailLayout;
        public RelativeLayout shareCopyLayout;
        public RelativeLayout bannerLayout;
        public RelativeLayout trackContent;
        public RelativeLayout shareFacebookLayout;
        public AdView adView;
        public ImageView artistButton;
        public ImageView applaudButton;
        public DonutProgress progressRing;
        public ImageView backgroundButton;
        public ImageView playButton;
        public ImageView albumImage;

        public ImageView favoriteButton;
        public ImageView shareButton;
        public ImageView playlistButton;
        public ImageView backgroundButtonShape;
        public ImageView labelImage;
        public TextView titleView;
        public TextView artistView;
        public TextView websiteText;
        public TextView applauseCountView;
        public ProgressBar loadingBar;

        public void reset() {

        }

        /**
         * Gives the track at position a new timer from progress 0 over the current maxProgress
         * ticks and starts it; unlike playTrack, it does not touch the player.
         */
        public void startTimer(int position) {
            tracks.get(position).setTrackTimer(new PlaybackTimer(125, maxProgress * 125, 0, position));
            tracks.get(position).getTrackTimer().start();

        }

        public void playTrack(final Track track, final int position, final PlaybackStartListener listener) {
            // The loading bar stands in for the hidden play button until buffering reaches the
            // threshold.
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setBackgroundColor(Color.TRANSPARENT);

            loadingBar.getIndeterminateDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.ADD);


            playButton.setVisibility(View.INVISIBLE);

            final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer mp, int progress) {
                    // start playing once the stream is mostly buffered
                    if (progress >= 90) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (player != null) {
                            // The listener removes itself first, so later buffering updates do not
                            // start the player or another timer.
                            player.setOnBufferingUpdateListener(null);

                            durationMs = player.getDuration();
                            // Eight ticks per second of track: a 30000 ms duration gives 30000 /
                            // 1000 * 8 = 240. Integer division drops the part second, so 30999 ms
                            // also gives 240.
                            maxProgress = durationMs / 1000 * 8;
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playingPosition = position;
                            progressRing.setMax(480);
                            progressRing.setRotation(-90);
                            progressRing.setMax(maxProgress);
                            currentProgress = progressRing;
                            loadingBar.setVisibility(View.INVISIBLE);

                            playButton.setVisibility(View.VISIBLE);

                            playButton.invalidate();
                            progressRing.invalidate();
                            player.start();
                            // Total length is maxProgress * 125; in the 240 example that is 30000,
                            // matching the duration.
                            track.setTrackTimer(new PlaybackTimer(125, maxProgress * 125, 0, position));
                            track.getTrackTimer().start();
                            // The listener gets 0, not position.
                            listener.onPlaybackStarted(0);
                        }
                    }
                }
            };

            try {
                // The buffering listener is attached only when preparation completes, so the 90
                // percent check never runs on an unprepared player.
                MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (player != null) {
                            player.setOnBufferingUpdateListener(bufferingListener);

                        }
                    }
                };
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The previous track's player is let go before the new one takes its place.
                if (player != null) {
                    player.release();
                }
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(track.getUrl());

                // prepareAsync returns at once; preparation completes later and calls
                // preparedListener.
                player.prepareAsync();
                player.setOnPreparedListener(preparedListener);
            } catch (Exception e) {
                // The track's address could not be set: no track is loaded, and the row shows its
                // play button again.
                previousTrackId = "-1";
                track.setLoading(false);
                loadingBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                ToastHelper.showToast("Connection error");
            }
        }


        /**
         * Declared inside the row holder, so each timer drives its own row's progressRing and
         * applaudButton while counting with the adapter-wide tick.
         */
        public class PlaybackTimer extends PeriodicTask {

            int progress;
            int index;

            public PlaybackTimer(long periodMs, long totalMs, int startProgress, int trackIndex) {
                super(periodMs, totalMs);
                this.progress = startProgress;
                this.index = trackIndex;
                // The ring shows startProgress as soon as the timer is built, before it starts.
                progressRing.setProgress(progress);
            }

            @Override
            protected void onTick() {

                // All view changes go through runOnUiThread, so activity must be set before any
                // timer ticks.
                activity.runOnUiThread(

                        new Runnable() {
                            @Override
                            public void run() {

                                // When tick reaches maxProgress the ring goes back to 0 and tick
                                // stops advancing.
                                if (tick == maxProgress) {
                                    progressRing.setProgress(0);

                                } else {
                                    progressRing.setVisibility(View.VISIBLE);
                                    // The ring grows by one from its own value; tick counts
                                    // separately and is what the marks and the end test compare
                                    // with.
                                    int increment = progressRing.getProgress() + 1;
                                    progressRing.setProgress(increment);
                                    progressRing.invalidate();
                                    currentProgress = progressRing;
                                    // The action button is re-enabled at the fifth marks, and only
                                    // while it is disabled, which onFinished sets.
                                    if (enabledCount <= 4 && !applaudButton.isEnabled() && (tick == markOne || tick == markTwo || tick == markThree || tick == markFour)) {
                                        enabledCount++;
                                        applaudButton.setEnabled(true);
                                        highlighting = true;
                                    }

                                    // blink the action button for a few ticks after it gets enabled
                                    if (highlighting) {
                                        // Example: after an enable, the button blinks for 16
                                        // ticks, at 0.7 alpha when tick is a multiple of 4 and at
                                        // 1.0 otherwise; on the 17th it returns to 1.0 and
                                        // highlighting ends.
                                        highlightTicks++;
                                        if (highlightTicks > 16) {
                                            highlightTicks = 0;
                                            applaudButton.setAlpha(1.0f);
                                            highlighting = false;
                                        } else {
                                            if (tick % 4 == 0) {
                                                applaudButton.setAlpha(0.7f);
                                            } else {
                                                applaudButton.setAlpha(1.0f);
                                            }
                                        }
                                    }

                                    tick++;
                                }
                            }
                        });
            }

            @Override
            protected void onFinished() {

                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Leaves the applaud button disabled and dimmed, which lets the
                                // fifth-mark check in onTick enable it again during the next
                                // playback.
                                progressRing.setProgress(0);
                                applaudButton.setEnabled(false);
                                applaudButton.setAlpha(0.7f);
                                tick = 0;

                                try {
                                    finalize();
                                    animating = false;
                                    // The clean-up calls share one try block, so a throw in any of
                                    // them is printed and skips the rest.
                                    stopAllPlayback();
                                    updatePlayIcon(TrackRowHolder.this);
                                    clearPlayingState();
                                    clearPausedState();
                                    clearLoading();
                                    notifyDataSetChanged();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Counts re-enables of the applaud button; the check in onTick allows them while it is 0 to 4,
     * so at most five.
     */
    int enabledCount = 0;


    /**
     * Overwritten with player.getDuration() before maxProgress is derived from it.
     */
    int durationMs = 60;

    /**
     * Ticks in one full play: 480 until playTrack sets it to eight per second of track.
     */
    int maxProgress = 480;

    /**
     * Shared by all rows: counts ticks of the running timer and returns to 0 when a timer
     * finishes.
     */
    int tick = 0;

    int playingPosition = -1;

    boolean animating = false;

    /**
     * Computed once, when the adapter is built, from the initial 480: 96, 192, 288 and 384. onTick
     * compares tick with these.
     */
    int fifthOfMax = maxProgress / 5;
    int markOne = fifthOfMax;
    int markTwo = fifthOfMax * 2;
    int markThree = fifthOfMax * 3;
    int markFour = fifthOfMax * 4;

    boolean highlighting = false;

    int highlightTicks = 0;

    TrackAdapter.TrackRowHolder currentHolder;

}
