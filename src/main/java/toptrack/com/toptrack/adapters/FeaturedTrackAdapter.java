/*
 * Binds a list of featured tracks to list rows. Each row has play/pause, applause, favorite, share
 * and artist buttons, and a track flagged as an ad shows a banner instead of its content. getView
 * inflates or reuses a row, keeps its views in a TrackRowHolder registered in the inherited
 * holders list, and attaches fresh click listeners on every bind. Click handling changes the
 * static track list and the playback fields inherited from TrackAdapter (previous and current
 * track id, playing and paused index), then calls notifyDataSetChanged so getView redraws each row
 * from its Track flags. Server calls go through ApiClient with this adapter as the callback
 * target, and currentIndex or currentHolder is set before the request is sent.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.FlurryEvents;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Utils.ShareHandler;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.api.ApiClient;

/**
 * Tracks live in the static TrackAdapter.tracks field, so building one of these adapters replaces
 * the list seen through that field.
 */
public class FeaturedTrackAdapter extends TrackAdapter {
	private Context context;
	/**
	 * Used only for the playlistButton image, so only that image gets the first-load fade-in.
	 */
	private ImageLoadingListener imageLoadingListener = new FadeInImageListener();
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
    /**
     * Replaced on every bind, so it always refers to the handler for the most recently bound row.
     */
    ShareHandler shareClickListener;
    /**
     * Overwritten only when a bound track has a genre id, so a row without one leaves the previous
     * row's color here.
     */
    int genreColor;

	/**
	 * New adapters start with no playing or paused row. holders starts empty and gets one entry
	 * per inflated row.
	 */
	public FeaturedTrackAdapter(Context _context, ArrayList<Track> _tracks, Activity _activity,
			MediaPlayer _player) {
		this.context = _context;
		this.player = _player;
		this.activity = _activity;
		// This is a static assignment, so it is shared by everything that reads
		// TrackAdapter.tracks rather than held per instance.
		TrackAdapter.tracks = _tracks;
		imageLoader = ImageLoader.getInstance();
		// One placeholder covers loading, empty URI and failure, and images are cached in memory
		// and on disk. A corner radius of 0 in RoundedBitmapDisplayer keeps the corners square.
		displayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.icon_placeholder)
        .showImageForEmptyUri(R.drawable.icon_placeholder)
        .showImageOnFail(R.drawable.icon_placeholder)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(0))
        .build();
		
		// getView adds to this list inside a synchronized block, so other code touching holders is
		// expected to lock on it too.
		holders = new ArrayList();
		clearPlayingState();
		clearPausedState();
	}

	/**
	 * Blocks the calling thread, which is the UI thread when called from the click handlers, for 5
	 * ms. An interrupt is printed and the method just returns.
	 */
	private void sleepBriefly() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getView calls this on every bind, so the inherited flag holds the favorite state of the last
	 * row bound, not of any particular row.
	 */
	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}
	/**
	 * Fades an image in only the first time its URL finishes loading in this process. A later load
	 * of the same URL, for example from cache after a row is recycled, appears without animation.
	 */
	private static class FadeInImageListener extends SimpleImageLoadingListener {

	    /**
	     * Static and synchronized, so it is shared by every adapter instance. It gains one entry
	     * per distinct URL and nothing shown here removes entries.
	     */
	    static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

	    @Override
	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	        // A failed or empty load gives no bitmap and is ignored, so that URL can still fade in
	        // on a later successful load.
	        if (loadedImage != null) {
	            ImageView imageView = (ImageView) view;
	            // contains on a LinkedList is a linear scan, so the cost grows with the number of
	            // distinct URLs seen.
	            boolean firstDisplay = !loadedUrls.contains(imageUri);
	            if (firstDisplay) {
	                FadeInBitmapDisplayer.animate(imageView, 500);
	                loadedUrls.add(imageUri);
	            }
	        }
	    }
	}

	/**
	 * Resolves drawables through the application context rather than the activity. On API 21 and
	 * later the theme-aware overload is used, and older versions use the single-argument form.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Drawable getDrawableCompat(int id) {
		final Resources resources = AppCache.appContext.getResources();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {		
			return resources.getDrawable(id,
					AppCache.appContext.getTheme());
		} else {
			return resources.getDrawable(id);
		}
	}

	// Reports a play of the track, within the session when logged in
	public void registerTrackPlay(int position) {
		// With session "abc" and track id "42", the logged-in path is
		// "v2/session/abc/tracks/42/play", and the other path is "v2/tracks/42/play".
		if (!AppCache.sessionId.equalsIgnoreCase("")) {
			ApiClient.request(this, ApiClient.RequestType.REGISTER_TRACK, "v2/session/" + AppCache.sessionId + "/tracks/" + tracks.get(position).getId() + "/play", null);
		} else {
			ApiClient.request(this, ApiClient.RequestType.REGISTER_TRACK, "v2/tracks/" + tracks.get(position).getId() + "/play", null);
		}
	}

    /**
     * One instance is created per button on each bind and captures that bind's holder, track and
     * position. A recycled row gets new listeners on its next bind, replacing the old ones.
     */
    public class TrackClickListener implements View.OnClickListener {

        final Track track;
        final int position;
        TrackRowHolder holder;

        public TrackClickListener(TrackRowHolder holder, Track track, int position) {
            this.track = track;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // All five row buttons share this class, and the view id chooses the action.
            switch (v.getId()) {
                case R.id.button_see_artist:
                    if (!track.getArtistWebsite().equalsIgnoreCase("")) {
                        String url = track.getArtistWebsite();
                        if (!url.contains("http"))
                            url = "http://" + url;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        activity.startActivity(i);
                    } else {
                        Toast.makeText(activity, R.string.NoWebUser, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.button_favorite:
                    // Favoriting needs both network and a non-empty session. A favorited track,
                    // compared as the string "true", asks for confirmation before removal. Any
                    // other track is added at once.
                    if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                        if(!AppCache.sessionId.equalsIgnoreCase("")) {
                            // The params are built for both cases but are only sent with the
                            // create request. The removal request carries the track id in its path
                            // instead.
                            RequestParams params = new RequestParams();
                            params.add("track_id", track.getId());
                            if (track.getFavorited().equalsIgnoreCase("true")) {
                                DialogHelper.showConfirm(activity,activity.getResources().getString(R.string.delete_fav_title_dialog), activity.getResources().getString(R.string.delete_fav_message), activity.getResources().getString(R.string.cancel), activity.getResources().getString(R.string.delete), new DialogHelper.ChoiceListener() {
                                    @Override
                                    public void onChoice(int choice) {
                                        if(choice == 0) { //choice=0 == yes
                                            // currentIndex is set only when the user confirms, so
                                            // cancelling leaves it at its earlier value.
                                            currentIndex = position;
                                            ApiClient.request(FeaturedTrackAdapter.this, ApiClient.RequestType.UNFAVORITE, "v2/session/" + AppCache.sessionId+"/favorites/" + track.getId(), null);
                                        }
                                    }
                                });
                            } else { //track not favorited
                                // currentIndex is recorded before the request so the row being
                                // favorited is known when the call completes.
                                currentIndex=position;
                                ApiClient.request(FeaturedTrackAdapter.this, ApiClient.RequestType.CREATE_FAVORITE, "v2/session/"+AppCache.sessionId+"/favorites", params);
                                // The analytics event is logged when the request is sent, whether
                                // or not the server accepts it.
                                FlurryEvents.logFavoritesEvent(TrackAdapter.tracks.get(position));
                            }
                        }else{
                            DialogHelper.showMessage(activity, activity.getResources().getString(R.string.youmustbeloggedfav), "", activity.getResources().getString(R.string.btn_close));
                        }
                    } else {
                        Toast.makeText(activity, "Connection error", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.button_share:
                    // The share row toggles between VISIBLE and INVISIBLE, and GONE also becomes
                    // VISIBLE. The result is stored on the track so getView restores it after
                    // recycling. labelImage always takes the opposite visibility.
                    holder.sharePanel.setVisibility((holder.sharePanel.getVisibility() == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
                    // The panel's visibility is read again after hideAllShareViews, so the stored
                    // flag and labelImage follow whatever state that call leaves, not the value
                    // just toggled.
                    hideAllShareViews();
                    track.setShareViewVisible((holder.sharePanel.getVisibility() == View.VISIBLE) ? true : false);
                    holder.labelImage.setVisibility((holder.sharePanel.getVisibility() == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
                    break;

                case R.id.applause_button:
                    // Applause is ignored unless audio is playing, also when the tabs have released
                    // the player.
                    if (player == null || !player.isPlaying()) {
                        break;
                    }
                    if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                        if(!AppCache.sessionId.equalsIgnoreCase("")) {
                            // The button is disabled and dimmed before the request. A disabled
                            // view receives no clicks, so no second applause can be sent from this
                            // button until something else enables it.
                            highlighting = false;
                            holder.applaudButton.setEnabled(false);
                            holder.applaudButton.setAlpha(0.7f);
                            // The tapped row's holder is recorded before the request is sent.
                            currentHolder = holder;
                            ApiClient.request(FeaturedTrackAdapter.this, ApiClient.RequestType.APPLAUD, "v2/session/" + AppCache.sessionId + "/tracks/" + track.getId() + "/applaud", null);
                            FlurryEvents.logApplauseEvent(TrackAdapter.tracks.get(position));
                        } else{
                            DialogHelper.showMessage(activity, activity.getResources().getString(R.string.youmustbelogged), "", activity.getResources().getString(R.string.btn_close));                        }
                    } else {
                        Toast.makeText(activity, "Connection error", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.button_play:
                    // A newly created player is not playing, so the tap falls through to the
                    // not-playing branch below.
                    if (player == null)
                        player = new MediaPlayer();
                    sleepBriefly();
                    if (player.isPlaying()) {
                        if (TrackAdapter.previousTrackId == track.getId()) {
                            // Pausing stops the timer and records the paused index. playing stays
                            // true and pause becomes true, so getView shows the play icon, since
                            // the pause flag wins. The break skips the shared setPlayingIndex at
                            // the end.
                            player.pause();
                            TrackAdapter.tracks.get(position).getTrackTimer().stop();
                            setPausedIndex(position);
                            TrackAdapter.tracks.get(position).setPlaying(true);
                            TrackAdapter.tracks.get(position).setPause(true);

                            sleepBriefly();
                            notifyDataSetChanged();
                            break;
                        } else {
                    		// Switching tracks while one plays releases the old player and clears
                    		// the field before playTrack, so the new track does not reuse the old
                    		// player object.
                    		player.stop();
                    		player.release();
                            player = null;
                            sleepBriefly();
                    		TrackAdapter.previousTrackId = track.getId();
                    		TrackAdapter.currentTrackId = track.getId();
                    		// Only the tapped track is marked loading after clearLoading.
                    		// Backgrounds are shown while it loads and hidden again in the start
                    		// callback.
                    		clearLoading();
                    		showAllBackgrounds();
                            TrackAdapter.tracks.get(position).setLoading(true);
                    		
                            if (TrackAdapter.tracks.get(position).getTrackTimer() != null) {
                    			TrackAdapter.tracks.get(position).getTrackTimer().reset();
                    		}
                    		
                    		// stopAllPlayback runs before the redraw, so other rows lose their
                    		// playing look in the same notifyDataSetChanged.
                    		stopAllPlayback();
                            sleepBriefly();
                            notifyDataSetChanged();
                            // The play is reported before playback has started, so it is counted
                            // even if loading later fails.
                            registerTrackPlay(position);

                            // The callback ignores its own position argument and uses the position
                            // captured by this listener.
                            holder.playTrack(track, position, new PlaybackStartListener() {
                    			
                    			@Override
                    			public void onPlaybackStarted(int position) {
                    				setPlayingIndex(TrackClickListener.this.position);
                    		        sleepBriefly();
                                    hideAllBackgrounds();
                    				clearLoading();
                    		        notifyDataSetChanged();
                    		        FlurryEvents.logFeaturedTrackPlayed(TrackAdapter.tracks.get(TrackClickListener.this.position));
                    			}
                    		});
                    		// This runs as soon as playTrack returns, which can be before the
                    		// start callback fires.
                    		clearPausedState();
                    	}
                    } else {
                        // Not playing: a different track starts fresh, and the same track is
                        // resumed below.
                        if (TrackAdapter.previousTrackId != track.getId()) {
                            if (TrackAdapter.previousTrackId != "-1") {
                                // The player is stopped but not released here, since it is not
                                // playing and may be reused by playTrack.
                                player.stop();
                                TrackAdapter.previousTrackId = track.getId();
                                TrackAdapter.currentTrackId = track.getId();
                                clearLoading();
                                TrackAdapter.tracks.get(position).setLoading(true);
                        		stopAllPlayback();
                                notifyDataSetChanged();
                                registerTrackPlay(position);
                                holder.playTrack(track, position, new PlaybackStartListener() {
                        			
                        			@Override
                        			public void onPlaybackStarted(int position) {
                        				setPlayingIndex(TrackClickListener.this.position);
                        		        sleepBriefly();
                        				clearLoading();
                        		        notifyDataSetChanged();
                        		        FlurryEvents.logFeaturedTrackPlayed(TrackAdapter.tracks.get(TrackClickListener.this.position));
                        			}
                        		});
                                clearPausedState();
                                // The flags on playingPosition are cleared before the tapped
                                // track's flags are set. If both refer to the same row, the tapped
                                // track still ends with playing true and pause false.
                                setPlayingIndex(position);
                                if (playingPosition != -1) {
                                	TrackAdapter.tracks.get(playingPosition).setPlaying(false);
                                	TrackAdapter.tracks.get(playingPosition).setPause(false);
                                }
                                TrackAdapter.tracks.get(position).setPlaying(true);
                               	TrackAdapter.tracks.get(position).setPause(false);
                                
                                // The timer is reset only if the track already has one.
                                if (TrackAdapter.tracks.get(position).getTrackTimer() != null) {
                                	TrackAdapter.tracks.get(position).getTrackTimer().reset();
                                }
                                sleepBriefly();
                                notifyDataSetChanged();
                            } else {
                                // No track was loaded into the player yet (every path that sets
                                // "-1" leaves a fresh one), so the tapped track is loaded.
                                    clearPausedState();
                                    // Unlike the other start paths, this one sets no playing or
                                    // pause flags, resets no timer and logs no featured-play event
                                    // in its callback.
                                    TrackAdapter.previousTrackId = track.getId();
                                    TrackAdapter.currentTrackId = track.getId();
                                    clearLoading();
                                    TrackAdapter.tracks.get(position).setLoading(true);
                                    notifyDataSetChanged();
                                    registerTrackPlay(position);
                                    holder.playTrack(track, position, new PlaybackStartListener() {
                            			
                            			@Override
                            			public void onPlaybackStarted(int position) {
                            				setPlayingIndex(TrackClickListener.this.position);
                            		        sleepBriefly();
                            				clearLoading();
                            		        notifyDataSetChanged();
                            			}
                            		});
                            }
                        } else {
                        	// This resumes the track that was paused. Without a timer,
                        	// holder.startTimer is used instead of restarting one.
                        	player.start();
                            // The existing timer continues with restart rather than reset, so
                            // elapsed time carries over from before the pause.
                            if (TrackAdapter.tracks.get(position).getTrackTimer() != null) {
                            	TrackAdapter.tracks.get(position).getTrackTimer().restart();
                            } else {                    		
                            	holder.startTimer(position);
                            }
                            clearPausedState();
                        }
                    }
                    // Every path except the pause branch ends here, so the tapped row becomes
                    // the playing one and the list is redrawn.
                    setPlayingIndex(position);
                    sleepBriefly();
                    notifyDataSetChanged();
                    break;
            }
        }
    }

	@Override
	public int getCount() {
		// Ad entries are counted too, since each one takes a row in the list.
		return tracks.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are bound straight from tracks, and this method gives callers no item.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;

        TrackRowHolder holder = null;
        if (convertView == null) {
            try {
                rowView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.trackitem_featured, null);
                rowView.setLongClickable(true);
                holder = new TrackRowHolder();

                holder.trackContent = (RelativeLayout) rowView.findViewById(R.id.container_relative_layout);
                holder.sharePanel = (RelativeLayout) rowView.findViewById(R.id.share_view);
                holder.shareGoogleLayout = (RelativeLayout) rowView.findViewById(R.id.share_google);
                holder.shareTwitterLayout = (RelativeLayout) rowView.findViewById(R.id.share_twitter);
                holder.shareFacebookLayout = (RelativeLayout) rowView.findViewById(R.id.share_facebook);
                holder.shareEmailLayout = (RelativeLayout) rowView.findViewById(R.id.share_email);
                holder.shareMessageLayout = (RelativeLayout) rowView.findViewById(R.id.share_message);
                holder.shareCopyLayout = (RelativeLayout) rowView.findViewById(R.id.share_copy);
                holder.shareWhatsappLayout = (RelativeLayout) rowView.findViewById(R.id.share_whatsapp);
                holder.titleView = (TextView) rowView.findViewById(R.id.songName);
                holder.artistView = (TextView) rowView.findViewById(R.id.artist_name);
                holder.applauseCountView = (TextView) rowView.findViewById(R.id.score);
                holder.websiteText = (TextView) rowView.findViewById(R.id.tv_website);
                holder.playButton = (ImageView) rowView.findViewById(R.id.button_play);
                holder.applaudButton = (ImageView) rowView.findViewById(R.id.applause_button);
                holder.favoriteButton = (ImageView) rowView.findViewById(R.id.button_favorite);
                holder.shareButton = (ImageView) rowView.findViewById(R.id.button_share);
                holder.artistButton = (ImageView) rowView.findViewById(R.id.button_see_artist);
                holder.progressRing = (DonutProgress) rowView.findViewById(R.id.donut_progress);
                holder.backgroundButton = (ImageView) rowView.findViewById(R.id.backgroundButton);
                holder.albumImage = (ImageView) rowView.findViewById(R.id.iv_album);
                holder.loadingBar = (ProgressBar) rowView.findViewById(R.id.progressBarPlayer);
                holder.backgroundButtonShape = (ImageView) rowView.findViewById(R.id.backgroundButtonShape);
                holder.shareLinkedinLayout = (RelativeLayout) rowView.findViewById(R.id.share_linkedin);
                holder.sharePinterestLayout = (RelativeLayout) rowView.findViewById(R.id.share_pinterest);
                holder.labelImage = (ImageView) rowView.findViewById(R.id.imageViewLabelTrack);

                holder.adView = (AdView) rowView.findViewById(R.id.adView);
                holder.bannerLayout = (RelativeLayout) rowView.findViewById(R.id.relative_banner);

                // reset runs before playerHeader and container are looked up, so it sees those two
                // fields before they are assigned.
                holder.reset();
                holder.playerHeader = (RelativeLayout) rowView.findViewById(R.id.player_header);
                holder.container = (LinearLayout) rowView.findViewById(R.id.track_item);


                // The tag lets a recycled convertView hand back the same holder without further
                // findViewById calls.
                rowView.setTag(holder);
                // holders grows by one for each inflated row, not for each bind, so recycled rows
                // are not added again.
                synchronized (holders) {
                    holders.add(holder);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder = (TrackRowHolder) convertView.getTag();
            rowView = convertView;
        }
        final Track track = tracks.get(position);

        try {
            // Only this image uses the fade-in listener. albumImage below is loaded without one.
            if ((holder.playlistButton != null) && (track.getSmallImageUrl() != null)) {
                imageLoader.displayImage(track.getSmallImageUrl(), holder.playlistButton, displayOptions, imageLoadingListener);
            }
            // One ShareHandler bound to this row's track serves all nine share targets.
            shareClickListener = new ShareHandler(track, activity);
            holder.shareGoogleLayout.setOnClickListener(shareClickListener);
            holder.shareTwitterLayout.setOnClickListener(shareClickListener);
            holder.shareFacebookLayout.setOnClickListener(shareClickListener);
            holder.shareEmailLayout.setOnClickListener(shareClickListener);
            holder.shareMessageLayout.setOnClickListener(shareClickListener);
            holder.shareCopyLayout.setOnClickListener(shareClickListener);
            holder.shareWhatsappLayout.setOnClickListener(shareClickListener);
            holder.shareLinkedinLayout.setOnClickListener(shareClickListener);
            holder.sharePinterestLayout.setOnClickListener(shareClickListener);

            // Each button gets its own listener, but all five carry the same holder, track and
            // position.
            holder.playButton.setOnClickListener(new TrackClickListener(holder, track, position));
            holder.applaudButton.setOnClickListener(new TrackClickListener(holder, track, position));
            holder.favoriteButton.setOnClickListener(new TrackClickListener(holder, track, position));
            holder.shareButton.setOnClickListener(new TrackClickListener(holder, track, position));
            holder.artistButton.setOnClickListener(new TrackClickListener(holder, track, position));

            holder.titleView.setText(track.getName());
            holder.artistView.setText(track.getUserName());
            holder.applauseCountView.setText(track.getApplauseCount());
            // Clearing both the listener and the text stops a recycled row from keeping the
            // previous track's link.
            if(track.getWebsite().equalsIgnoreCase("")){
                holder.websiteText.setOnClickListener(null);
                holder.websiteText.setText("");
            }else{
                holder.websiteText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The website is opened as stored, without the http prefix that the artist
                        // button adds.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getWebsite()));
                        activity.startActivity(intent);
                    }
                });                holder.websiteText.setText("Full Track");
            }

            // A new drawable is made on each bind. Without a genre id no fill color is set. A
            // non-numeric genre id makes parseInt throw, and the outer catch then skips the rest
            // of this bind.
            GradientDrawable buttonCircle = new GradientDrawable();
            if (!track.getGenreId().equalsIgnoreCase("")) {
                genreColor = AppCache.getGenreColor(Integer.parseInt(track.getGenreId()));
                buttonCircle.setColor(genreColor);
            }
            buttonCircle.setShape(GradientDrawable.OVAL);

            // The same drawable instance is shared by both background views.
            holder.backgroundButton.setImageDrawable(buttonCircle);
            holder.backgroundButtonShape.setImageDrawable(buttonCircle);
            // getView always disables and dims applause and never enables it, so enabling must
            // come from elsewhere after binding.
            holder.applaudButton.setEnabled(false);
            holder.applaudButton.setAlpha(0.7f);
            setFavorited(track.getFavorited().equalsIgnoreCase("true"));

            // A color value of 0 is fully transparent.
            holder.loadingBar.setBackgroundColor(0);

            if (holder.albumImage != null) {
                imageLoader.displayImage(track.getSmallImageUrl(), holder.albumImage, displayOptions);
            }
            // The backgroundButtonShape visibility set here is overwritten just below according to
            // the playing flag.
            if (track.isLoading()) {
                holder.progressRing.setProgress(0);
                holder.loadingBar.setVisibility(View.VISIBLE);

                holder.backgroundButtonShape.setVisibility(View.VISIBLE);
            } else {
                holder.loadingBar.setVisibility(View.INVISIBLE);
                // This drawable is overwritten by the icon choice that follows.
                holder.playButton.setImageDrawable(getDrawableCompat(R.drawable.button_play));
                holder.playButton.setVisibility(View.VISIBLE);
            }

            // The pause icon shows only when playing is true and pause is false. After the pause
            // branch, playing and pause are both true, so the play icon shows.
            holder.playButton.setImageDrawable(!track.isPause() ?
                    (track.isPlaying() ? getDrawableCompat(R.drawable.button_pause) : getDrawableCompat(R.drawable.button_play))
                    : getDrawableCompat(R.drawable.button_play));

            if (track.isPlaying()) {
                holder.backgroundButtonShape.setVisibility(View.INVISIBLE);
            } else {
                holder.backgroundButtonShape.setVisibility(View.VISIBLE);
            }

            // Restores the share panel from the track's stored flag so a recycled row does not
            // keep another track's panel. labelImage is then set again by the ad check below.
            if (track.isShareViewVisible()) {
                holder.sharePanel.setVisibility(View.VISIBLE);
                holder.labelImage.setVisibility(View.INVISIBLE);
            } else {
                holder.sharePanel.setVisibility(View.INVISIBLE);
                holder.labelImage.setVisibility(View.VISIBLE);
            }
            // An ad row starts a new ad load on every bind and hides the track content with GONE.
            // Non-ad rows hide the banner with INVISIBLE, so it still takes space. labelImage is
            // hidden on ad rows whatever the share state.
            if (track.isAd() == true) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                // Start loading the ad in the background.
                holder.adView.loadAd(adRequest);
                holder.bannerLayout.setVisibility(View.VISIBLE);
                holder.trackContent.setVisibility(View.GONE);
                holder.labelImage.setVisibility(View.INVISIBLE);

            } else {
                holder.bannerLayout.setVisibility(View.INVISIBLE);
                holder.trackContent.setVisibility(View.VISIBLE);
                if (track.isShareViewVisible()) {
                    holder.labelImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.labelImage.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return rowView;
    }
}
