/*
 * Plays one track preview in a player view and keeps an applause meter in step with it. prepare
 * builds a MediaPlayer and a PlaybackTimer that ticks every 125 ms. play either loads the stream
 * through PreviewLoadTask or resumes an already loaded stream. Loading prepares the player off the
 * UI thread and starts playback once buffering reaches 60%. Timer ticks advance the DonutProgress
 * ring and, at four fixed points, enable and pulse the applaud button. Completion resets
 * everything, so the next play reloads; in list mode it also releases the player and reports
 * choice 0. As a ResponseCallback, onSuccess applies applause and favourite results to the label
 * and to the AppCache list entry chosen by sourceType and trackIndex.
 */
package toptrack.com.toptrack.Views.Dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.toptrack.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Applause;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.PeriodicTask;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class TrackPlayer implements ResponseCallback{

    ImageLoader imageLoader;

    //parent activity
    Activity activity;
    /**
     * Last favourite state confirmed by a response: true after CREATE_FAVORITE, false after
     * UNFAVORITE.
     */
    boolean favorited;

    //action button state
    public int actionState = 1;

    /**
     * Size of the list being played; refreshed from AppCache.favoriteTracks after an unfavourite
     * from the favourites tab.
     */
    public int listSize;
    /**
     * Position of track in the AppCache list chosen by sourceType; onSuccess updates the entry at
     * this index.
     */
    public int trackIndex;
    public ArrayList<Track> tracks;
    public Track track;

    /**
     * Chooses which AppCache list onSuccess updates; the mapping is in the switch there.
     */
    public int sourceType;

    //duration in ms
    int duration = 60;

    //applause meter
    int applaudTotal = 0;

    //playback progress
    DonutProgress donutProgress;
    /**
     * Counts 8 ticks per second of audio, so 480 covers 60 s at 125 ms per tick; prepare and the
     * buffering listener recompute it from the duration.
     */
    int maxProgress = 480;
    /**
     * Ticks counted in the current pass; it is compared with maxProgress and the four applause
     * points, and zeroed when playback ends.
     */
    int progressTicks = 0;

    /**
     * Computed once at construction from the initial 480, giving applause points at ticks 96, 192,
     * 288 and 384 (12, 24, 36 and 48 s); later changes to maxProgress do not move them.
     */
    int tickStep = maxProgress / 5;
    int tickOne = tickStep, tickTwo = tickStep * 2, tickThree = tickStep * 3, tickFour = tickStep * 4;

    //pulse control
    boolean pulsing = false;
    /**
     * Ticks into the current pulse; a pulse lasts 16 ticks, about 2 s.
     */
    public int pulseTicks = 0;

    private boolean playing;
    /**
     * Set once the buffering listener has read the real duration and started playback; cleared on
     * completion and release so the next load reads the duration again.
     */
    public boolean durationKnown = false;
    /**
     * When true, completion releases the player and reports choice 0 to callback, and onSuccess
     * writes results into the AppCache list entry.
     */
    public boolean playingList = false;

    //playback timer
    PeriodicTask timer;

    //media player
    MediaPlayer player;

    //action callback
    DialogHelper.ChoiceListener callback = null;

    //UI
    TextView titleView, artistView, applauseCount, websiteView;
    ImageView albumView, artistButton, playButton, closeButton, applaudButton, favoriteButton, shareButton;
    ProgressBar loadingBar;
    public int tintColor;

    /**
     * While true, play fetches the stream instead of resuming; the buffering listener clears it
     * once playback has started.
     */
    private boolean needsLoad = true;

    /**
     * Uses the theme-aware getDrawable from LOLLIPOP on and the single-argument form below it;
     * resources come from AppCache.appContext, which must already be set.
     */
    public Drawable getThemedDrawable(int id){
        Resources res = AppCache.appContext.getResources();
        Drawable res_drawable = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            res_drawable = res.getDrawable(id, AppCache.appContext.getTheme());
        }else{
            res_drawable = res.getDrawable(id);
        }
        return res_drawable;
    }


    /**
     * The first call after prepare, after a completion or after release starts a PreviewLoadTask;
     * later calls resume the loaded player and restart its timer.
     */
    public void play(){
        if(needsLoad){
            // Hidden during loading so a second load cannot be started; onPrepared or the
            // buffering listener shows it again.
            playButton.setVisibility(View.INVISIBLE);
            new PreviewLoadTask().execute(new String[]{track.getUrl()});
        }else{
            player.start();
            timer.restart();
            updatePlayButton();
        }
    }

    /**
     * Must run before play, because it creates the player and the timer; loadingBar, playButton
     * and donutProgress must already be assigned. The duration is assumed to be 60000 ms until
     * buffering reports the real one.
     */
    public void prepare(Track newTrack, DialogHelper.ChoiceListener completionListener){

        loadingBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.ADD);
        loadingBar.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
        try{
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            track = newTrack;
            duration = 60000;
            // 60000 ms gives 60 × 8 = 480 ticks, and the timer below runs for 480 × 125 = 60000
            // ms.
            maxProgress =   (duration/1000) * 8;
            donutProgress.setMax(maxProgress);
            timer = new PlaybackTimer(125, maxProgress * 125);
            this.callback = completionListener;
        }catch(Exception e){
        }
    }

    public void updatePlayButton(){
        // The icon follows the timer rather than the MediaPlayer: pause while the timer runs, play
        // otherwise. timer must not be null.
        playButton.setImageDrawable(timer.isRunning() ? getThemedDrawable(R.drawable.button_pause) : getThemedDrawable(R.drawable.button_play));
    }

    public void release(){

        if(timer != null){
            timer.reset();
        }
        // Nulled so later null checks treat the player as gone; a later play loads anew.
        if(player != null) {
            player.release();
            player = null;
        }
        needsLoad = true;
        durationKnown = false;
    }

    //timer class for counting playback length
    public class PlaybackTimer extends PeriodicTask {

        /**
         * Takes the period and total length in ms; callers pass 125 and maxProgress × 125, so one
         * tick is one progress step.
         */
        public PlaybackTimer(long period, long duration) {
            super(period, duration);
        }

        @Override
        protected void onTick(){
            // Posted to the UI thread because each tick changes views.
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    // Once progressTicks reaches maxProgress, the ring is zeroed and progressTicks
                    // stops advancing, so later ticks keep landing here until it is zeroed at the
                    // end of playback. With maxProgress 480, tick 480 and every tick after it take
                    // this branch.
                    if (progressTicks == maxProgress){
                        //end of the track
                        donutProgress.setProgress(0);
                    } else {
                        donutProgress.setProgress(donutProgress.getProgress() + 1);
                        // applaudTotal only grows in this class, and the check lets it rise to 5,
                        // so the button is re-enabled at most five times over this player's life.
                        // That happens only while the button is disabled, and each enabling starts
                        // a pulse.
                        if (applaudTotal <= 4) {
                            if (!applaudButton.isEnabled()) {
                                if (progressTicks == tickOne || progressTicks == tickTwo || progressTicks == tickThree || progressTicks == tickFour) {
                                    applaudTotal++;
                                    applaudButton.setEnabled(true);
                                    pulsing = true;
                                }
                            }
                        }
                        if(pulsing){
                            pulseTicks++;
                            if(pulseTicks <= 16){
                                // During a pulse, alpha is 0.7 on ticks where progressTicks is a
                                // multiple of 4 and 1.0 otherwise, so the button flashes every 500
                                // ms. On the 17th tick the pulse ends and alpha returns to 1.0.
                                if (progressTicks % 4 == 0) {
                                    applaudButton.setAlpha(0.7f);
                                } else {
                                    applaudButton.setAlpha(1.0f);
                                }
                            }else{
                                pulseTicks = 0;
                                applaudButton.setAlpha(1.0f);
                                pulsing = false;
                            }
                        }
                        progressTicks++;
                    }
                }
            });
        }

        @Override
        protected void onFinished(){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    //end of the playback event
                    donutProgress.setProgress(0);
                    // The applaud button is disabled and dimmed until the next applause point
                    // enables it.
                    applaudButton.setEnabled(false);
                    applaudButton.setAlpha(0.7f);
                    progressTicks = 0;
                }
            });

            //reset the timer once playback ended
            try {
                this.finalize();
                // A fresh timer sized from the current maxProgress replaces this one, so the next
                // start counts from zero. The catch of Throwable is required because finalize
                // declares it.
                timer = new PlaybackTimer(125, maxProgress * 125);
                updatePlayButton();
            } catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    //PreviewLoadTask class
    class PreviewLoadTask extends AsyncTask {
        /**
         * Runs on the thread that creates the task, so the loading bar is tinted and shown before
         * the background work begins.
         */
        public PreviewLoadTask(){
            loadingBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.ADD);
            loadingBar.setVisibility(View.VISIBLE);
        }
        /**
         * Called from doInBackground, so player.prepare blocks off the UI thread until the source
         * is ready; any of the four caught exceptions yields false.
         */
        protected Boolean prepareSource(String... urls){
            Boolean prepared;
            try {
                player.setDataSource(urls[0]);
                // Registered before prepare, so it is in place for the whole playback of this
                // source.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // needsLoad and durationKnown go back to their initial values so the next
                        // play fetches the stream and reads the duration again; reset returns the
                        // player to idle, where setDataSource is accepted again.
                        needsLoad = true;
                        durationKnown = false;
                        playing = false;
                        //reset the player
                        player.stop();
                        player.reset();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                //end of the playback event
                                donutProgress.setProgress(0);
                                applaudButton.setEnabled(false);
                                applaudButton.setAlpha(0.7f);
                                progressTicks = 0;
                            }
                        });
                        //reset the timer once playback ended
                        try {
                            // The old timer is reset and replaced, so counting starts over with
                            // the next load.
                            timer.reset();
                            timer = null;
                            timer = new PlaybackTimer(125, maxProgress * 125);
                            updatePlayButton();
                        } catch(Throwable t){
                            t.printStackTrace();
                        }

                        // When playingList, the player is released instead and callback receives
                        // choice 0.
                        if( playingList ){
                            player.setOnCompletionListener(null);
                            player.release();
                            player = null;
                            callback.onChoice(0);
                        }
                    }
                });

                player.prepare();
                prepared = true;
            } catch (IllegalArgumentException e) {
                prepared = false;
                e.printStackTrace();
            } catch (SecurityException e) {
                prepared = false;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                prepared = false;
                e.printStackTrace();
            } catch (IOException e) {
                prepared = false;
                e.printStackTrace();
            }

            return prepared;

        }

        /**
         * Runs on the UI thread through onPostExecute, after prepareSource has finished.
         */
        protected void onPrepared(Boolean prepared){
            super.onPostExecute(prepared);
            // Released meanwhile: the player was closed while the stream loaded.
            if (player == null) {
                return;
            }
            if (!prepared) {
                // The stream did not load: the player goes back to idle, so a later play loads it anew.
                player.reset();
                timer.reset();
                loadingBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                updatePlayButton();
                ToastHelper.showToast("Connection error");
                return;
            }

            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    Log.v("Position", "" + mp.getCurrentPosition());
                }
            });


            // Playback starts here, not right after prepare: the first report of 60% or more while
            // the player is not playing reads the real duration and rebuilds the timer. A 30000 ms
            // track gives maxProgress 30 × 8 = 240 and a 240 × 125 = 30000 ms timer.
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // durationKnown limits this block to once per load; later buffering reports
                    // are ignored.
                    if (!durationKnown) {
                        if (percent >= 60 ) {
                            if (!player.isPlaying()) {
                                duration = player.getDuration();
                                maxProgress = (duration/1000) * 8;
                                durationKnown = true;
                                donutProgress.setMax(maxProgress);
                                // A timer the play button started stops here, so one timer runs.
                                timer.reset();
                                timer = null;
                                timer = new PlaybackTimer(125, maxProgress * 125);
                                loadingBar.setVisibility(View.INVISIBLE);
                                playButton.setVisibility(View.VISIBLE);
                                player.start();
                                timer.restart();
                                updatePlayButton();
                                needsLoad = false;
                            }
                        }
                    }
                }
            });

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] given to execute arrives here as params, so the cast holds; only its
            // first URL is used.
            return prepareSource((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // result is the Boolean returned by prepareSource.
            onPrepared((Boolean) result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

    }

    /**
     * Each handled response sets actionState to 0 and shows a toast. List entries in AppCache are
     * updated only when playingList is true.
     */
    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel result) {
        //handles applaud, favorite and unfavorite responses
        switch (type){
            case APPLAUD:
                actionState = 0;
                if(playingList) {
                    // sourceType selects the cached list to update: 0 the genre screen's lists, 1
                    // featured, 2 favourites, 3 newest. Any other value leaves the cache untouched.
                    switch (this.sourceType) {
                        case 0:
                            if (playingList) {
                                // For the genre source, genreListTracks is also updated at
                                // trackIndex - 1 when trackIndex > 0. For example, trackIndex 3
                                // updates genreListTracks[2] and genreTracks[3], while index 0
                                // updates genreTracks only.
                                if (this.trackIndex > 0) AppCache.genreListTracks.get(this.trackIndex - 1).setApplauseCount(((Applause) result).getApplauseCount().toString());
                                AppCache.genreTracks.get(this.trackIndex).setApplauseCount(((Applause) result).getApplauseCount().toString());
                            }
                            break;
                        case 1:
                            //top
                            AppCache.featuredTracks.get(this.trackIndex).setApplauseCount(((Applause) result).getApplauseCount().toString());
                            break;
                        case 2:
                            //favourites tab
                            AppCache.favoriteTracks.get(this.trackIndex).setApplauseCount(((Applause) result).getApplauseCount().toString());
                            break;
                        case 3:
                            //popular
                            AppCache.newestTracks.get(this.trackIndex).setApplauseCount(((Applause) result).getApplauseCount().toString());
                            break;
                    }
                }
                // The label takes the server count whether or not a list entry was updated.
                applauseCount.setText(((Applause) result).getApplauseCount().toString());
                ToastHelper.showToast(AppCache.getApplauseMessage());
                break;
            case CREATE_FAVORITE:
                actionState = 0;
                // Set on both favourite responses, whether or not playingList is true.
                AppCache.favoritesChanged = true;
                if(playingList) {
                    switch (this.sourceType) {
                        case 0:
                            if (playingList) {
                                if (this.trackIndex > 0) AppCache.genreListTracks.get(this.trackIndex - 1).setFavorited("true");
                                AppCache.genreTracks.get(this.trackIndex).setFavorited("true");
                            }
                            break;
                        case 1:
                            //top
                            AppCache.featuredTracks.get(this.trackIndex).setFavorited("true");
                            break;
                        case 2:
                            //favourites tab
                            AppCache.favoriteTracks.get(this.trackIndex).setFavorited("true");
                            // In the favourites tab, the current track is also appended to
                            // favoriteTracks.
                            AppCache.favoriteTracks.add(track);
                            break;
                        case 3:
                            //popular
                            AppCache.newestTracks.get(this.trackIndex).setFavorited("true");
                            break;
                    }
                }
                ToastHelper.showToast(AppCache.appContext.getString(R.string.toast_favorite_message));
                favorited = true;
                break;
            case UNFAVORITE:
                actionState = 0;
                AppCache.favoritesChanged = true;
                if(playingList) {
                    switch (this.sourceType) {
                        case 0:
                            if (playingList) {
                                if (this.trackIndex > 0) AppCache.genreListTracks.get(this.trackIndex - 1).setFavorited("false");
                                AppCache.genreTracks.get(this.trackIndex).setFavorited("false");
                            }
                            break;
                        case 1:
                            //top
                            AppCache.featuredTracks.get(this.trackIndex).setFavorited("false");
                            break;
                        case 2:
                            //favourites tab
                            AppCache.favoriteTracks.get(this.trackIndex).setFavorited("false");
                            // remove(track) matches through Track's equals; the list shrinks, so
                            // listSize is refreshed to its new size.
                            AppCache.favoriteTracks.remove(track);
                            listSize = AppCache.favoriteTracks.size();
                            break;
                        case 3:
                            //popular
                            AppCache.newestTracks.get(this.trackIndex).setFavorited("false");
                            break;
                    }
                }
                favorited = false;
                ToastHelper.showToast(AppCache.appContext.getString(R.string.toast_favoriteremove_message));
                break;


        }
    }

    @Override
    public void onFailure(ApiClient.RequestType requestType) {
    }


}
