/*
 * Streams a track through one MediaPlayer and drives a donut progress ring and a blinking boost
 * button from a timer that ticks eight times per second of audio. playTrack tears down any
 * previous player and timer and prepares the new stream asynchronously. Only once buffering
 * reaches 90 percent does it read the real duration, size the ring and timer, and start playback
 * and the timer together. The timer callbacks share the tick counters and view fields with the
 * activity and post their view work to the UI thread. Applause and favorite responses update the
 * count text and isFavorite.
 */
package toptrack.com.toptrack.Views.Base;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.ImageLoader;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Applause;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.PeriodicTask;
import toptrack.com.toptrack.Utils.ShareHandler;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.ToastHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

/**
 * Base activity with shared track playback and progress ring handling.
 */
public class BasePlayerTrending extends BaseActivity implements ResponseCallback {

    //PROGRESS PLAY
    public DonutProgress progressRing;
    public MediaPlayer mediaPlayer;
    public PeriodicTask progressTimer;
    public ImageLoader imageLoader;

    public ImageView playButton;
    public ImageView boostButton;
    public ImageView favoriteButton;
    public ImageView shareButton;
    public ImageView albumImage;
    public ImageView artistButton;

    public RelativeLayout shareLinkedinLayout;
    public RelativeLayout sharePanel;
    public RelativeLayout shareGoogleLayout;
    public RelativeLayout shareTwitterLayout;
    public RelativeLayout shareCopyLayout;
    public RelativeLayout shareMessageLayout;
    public RelativeLayout shareEmailLayout;
    public RelativeLayout shareFacebookLayout;
    public RelativeLayout shareWhatsappLayout;
    public RelativeLayout sharePinterestLayout;

    public TextView titleText;
    public TextView artistText;
    public TextView applauseCount;
    public TextView websiteText;

    public ProgressBar loadingBar;
    public ShareHandler shareHandler;
    public Track currentTrack;
    public int genreColor;
    public boolean isFavorite;


    public ViewGroup container;
    int checkpointCount = 0;
    int durationMs = 60;
    /**
     * Eight ticks per second of audio: the initial 480 matches a 60-second track, the same
     * placeholder playTrack uses before the real duration is known.
     */
    int maxTicks = 480;
    int tickCount = 0;

    public boolean isBuffered = false;

    /**
     * Checkpoints are computed once, from the initial 480 ticks, giving a step of 96. The boost
     * button can re-enable at ticks 96, 192, 288 and 384, which is 12, 24, 36 and 48 seconds in.
     * Later changes to maxTicks do not move them, so a 30-second track (240 ticks) reaches only
     * the first two.
     */
    int checkpointStep = maxTicks / 5;
    int checkpoint1 = checkpointStep;
    int checkpoint2 = checkpointStep * 2;
    int checkpoint3 = checkpointStep * 3;
    int checkpoint4 = checkpointStep * 4;

    /**
     * boostActive is true while the boost button blinks; boostTicks counts the ticks spent in that
     * blink.
     */
    public boolean boostActive = false;
    int boostTicks = 0;
    DialogHelper.ChoiceListener choiceListener = null;


    @SuppressWarnings("deprecation")
    public Drawable getDrawableCompat(int drawableId) {
        Resources resources = AppCache.appContext.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resources.getDrawable(drawableId, AppCache.appContext.getTheme());
        } else {
            return resources.getDrawable(drawableId);
        }
    }

    /**
     * Updates the image of the play button to match the play state.
     */
    public void updatePlayButton() {
        // Posted to the UI thread because timer callbacks call it. It shows the pause image while
        // the player is playing and the play image otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setImageDrawable(mediaPlayer.isPlaying() ? getDrawableCompat(R.drawable.button_pause) : getDrawableCompat(R.drawable.button_play));
            }
        });
    }

    /**
     * Interval timer, used to control the progress ring and the boost button checkpoints.
     */
    public class PlaybackTimer extends PeriodicTask {

        public PlaybackTimer(long interval, long duration) {
            super(interval, duration);
        }

        @Override
        protected void onTick() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // At maxTicks the ring resets to 0 and tickCount is not advanced, so every
                    // later tick resets it again.
                    if (tickCount == maxTicks)
                        progressRing.setProgress(0);
                    else {
                        progressRing.setProgress(progressRing.getProgress() + 1);
                        // The button is re-enabled only while it is disabled and at most four
                        // checkpoints have fired; reaching a checkpoint tick also starts the
                        // blink.
                        if (checkpointCount <= 4 && !boostButton.isEnabled()) {
                            if (tickCount == checkpoint1 || tickCount == checkpoint2 || tickCount == checkpoint3 || tickCount == checkpoint4) {
                                checkpointCount++;
                                boostButton.setEnabled(true);
                                boostActive = true;
                            }
                        }
                        if (boostActive) {
                            boostTicks++;
                            // The blink lasts 16 ticks, two seconds. Alpha drops to 0.7 on ticks
                            // divisible by 4 and is 1 otherwise; on the 17th tick the counter
                            // resets, full opacity returns and blinking stops.
                            if (boostTicks <= 16) {
                                if (tickCount % 4 == 0)
                                    boostButton.setAlpha(0.7f);
                                else
                                    boostButton.setAlpha(1f);
                            } else {
                                boostTicks = 0;
                                boostButton.setAlpha(1f);
                                boostActive = false;
                            }
                        }
                        tickCount++;
                    }
                }
            });
        }

        @Override
        protected void onFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Returns the ring and boost button to the disabled, dimmed start state and
                    // zeroes tickCount, so a restart begins from the first checkpoint.
                    progressRing.setProgress(0);
                    boostButton.setEnabled(false);
                    boostButton.setAlpha(0.7f);
                    tickCount = 0;

                    try {
                        this.finalize();
                        // A fresh, unstarted timer replaces the finished one so the next start
                        // gets a full maxTicks run, and the play button image is refreshed from
                        // the player's state.
                        progressTimer = new PlaybackTimer(125, maxTicks * 125);
                        updatePlayButton();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Creates and initializes the MediaPlayer and the progress ring, and starts playback once buffered.
     *
     * @param track The track to play.
     */
    public void playTrack(Track track) {
        // The loading spinner takes the play button's place until buffering is far enough along to
        // start.
        playButton.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        // A previous track's player and timer are let go, and the new track buffers anew.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (progressTimer != null) {
            progressTimer.stop();
        }
        // isBuffered guards the one-time start sequence in the buffering listener below.
        isBuffered = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


        currentTrack = track;
        // Until the stream reports its duration, a 60-second placeholder sizes the ring at 480
        // ticks.
        durationMs = 60000;
        maxTicks = ((durationMs / 1000) * 8);
        progressRing.setMax(maxTicks);


        // This timer is not started; the buffering listener replaces it with one sized to the real
        // duration.
        progressTimer = new PlaybackTimer(125, maxTicks * 125);

        try {
            mediaPlayer.setDataSource(track.getUrl());
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                // The start sequence runs once, because the listener unregisters
                                // itself and sets isBuffered. Integer division drops partial
                                // seconds: a 185,900 ms track gives 185 * 8 = 1480 ticks and a
                                // timer duration of 1480 * 125.
                                if (!isBuffered && percent >= 90) {
                                    if (mediaPlayer != null) {
                                        mediaPlayer.setOnBufferingUpdateListener(null);
                                        durationMs = mediaPlayer.getDuration();
                                        maxTicks = ((durationMs / 1000) * 8);
                                        isBuffered = true;

                                        progressRing.setMax(maxTicks);
                                        progressTimer = new PlaybackTimer(125, maxTicks * 125);

                                        loadingBar.setVisibility(View.INVISIBLE);
                                        playButton.setVisibility(View.VISIBLE);

                                        progressTimer.start();
                                        mediaPlayer.start();
                                        updatePlayButton();
                                    }

                                }

                            }
                        });

                    }

                }
            });
        } catch (Exception e) {
            // If setting the data source or beginning preparation throws, the spinner is hidden
            // and the play button shown again.
            loadingBar.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onFailure(ApiClient.RequestType type) {
    }

    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel response) {
        switch (type) {
            // An applause response carries the updated count, which replaces the displayed number,
            // and the app's applause message is shown as a toast.
            case APPLAUD:
                Applause applause = (Applause) response;
                applauseCount.setText(applause.getApplauseCount().toString());
                ToastHelper.showToast(AppCache.getApplauseMessage());
                break;
            case CREATE_FAVORITE:
                // isFavorite changes only on a confirmed response. A failure leaves it as it was,
                // because onFailure does nothing.
                isFavorite = true;
                break;
            case UNFAVORITE:
                isFavorite = false;
                break;
            default:
                break;
        }
    }

}
