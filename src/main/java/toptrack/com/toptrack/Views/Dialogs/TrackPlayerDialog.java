/*
 * Shows a player for one track or a list of tracks inside a Dialog, on top of the playback members
 * it inherits from TrackPlayer. showTrack and showTrackList create the dialog and bind its views;
 * in list mode updateTrack rebinds every view for the current item and passes prepare a completion
 * callback that advances trackIndex, skipping an ad item and wrapping to the start. One shared
 * clickListener dispatches play, applaud, favourite, share, artist and close by view id, sending
 * server requests through ApiClient. Every dismissal runs dismissListener, which releases playback
 * and reports state to the caller's PlaybackResultListener.
 */
package toptrack.com.toptrack.Views.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.FlurryEvents;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Utils.ShareHandler;
import toptrack.com.toptrack.api.ApiClient;

public class TrackPlayerDialog extends TrackPlayer
{

	/**
	 * List mode: trackIndex must be a valid index into trackList, since trackList.get throws
	 * otherwise; it names the first item to play.
	 */
	public void showTrackList(Activity activity,ArrayList<Track> trackList,int trackIndex,int sourceType,DialogHelper.PlaybackResultListener resultListener) 
	{
		playingList=true;
		this.sourceType=sourceType;
		this.tracks=trackList;
		this.trackIndex=trackIndex;
		// listSize is the end bound for auto-advance.
		this.listSize=tracks.size();
		this.resultListener=resultListener;
		this.track = trackList.get(trackIndex);
		this.activity=activity;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.playerview);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		bindTrackInfo(track);
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		initGestures();
		
		applaudButton = (ImageView) dialog.findViewById(R.id.applause_button); 
		applaudButton.setOnClickListener(clickListener);
		// updateTrack uses donutProgress and backgroundImage directly, so both must be looked up
		// before the call below, which then does the remaining binding and starts playback.
		donutProgress = (DonutProgress)dialog.findViewById(R.id.donut_progress);
		backgroundImage = (ImageView)dialog.findViewById(R.id.backgroundButton);
		updateTrack(tracks.get(trackIndex));
	}
	
	/**
	 * Single-track mode: binds the views for one track and prepares it, leaving the start of
	 * playback to the play button.
	 */
	public void showTrack(Activity activity,Track track,int sourceType,DialogHelper.PlaybackResultListener resultListener)
	{
		this.resultListener=resultListener;
		this.track = track;
		this.activity=activity;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.sourceType=sourceType;
		// Integer.parseInt throws NumberFormatException if the genre id is not a plain integer;
		// the resulting colour tints the progress background.
		tintColor=AppCache.getGenreColor(Integer.parseInt(track.getGenreId()));
		// The ShareHandler is bound to this track and must exist before bindShareButtons hands it
		// to the share views.
		shareListener = new ShareHandler(this.track,this.activity);
		dialog.setContentView(R.layout.playerview);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		bindTrackInfo(track);
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		initGestures();
		donutProgress = (DonutProgress)dialog.findViewById(R.id.donut_progress);
		backgroundImage = (ImageView)dialog.findViewById(R.id.backgroundButton);
		// styleProgress reads donutProgress and backgroundImage, so the two lookups above must
		// come first.
		styleProgress(dialog);
		loadAlbumArt(track, dialog);
		bindButtons(dialog);
		loadingBar=(ProgressBar) dialog.findViewById(R.id.progressBarPlayer);
		bindShareButtons();
		// No completion callback is passed, so nothing follows when this single track ends.
		prepare(track,null); 
		applaudButton = (ImageView) dialog.findViewById(R.id.applause_button); 
		applaudButton.setOnClickListener(clickListener);
		// The applaud button starts each track disabled and dimmed to 70% opacity.
		applaudButton.setEnabled(false);
		applaudButton.setAlpha(0.7f);
		// Favourite state arrives as a string, and only a case-insensitive "true" counts as
		// favourited.
		setFavorite(track.getFavorited().equalsIgnoreCase("true"));
	}
	
	/**
	 * clickListener switches on the view id.
	 */
	public void bindButtons(Dialog dialog)
	{
		// Called again for every list item from updateTrack, so it re-finds the same views and
		// re-attaches the same listener each time.
		playButton = (ImageView) dialog.findViewById(R.id.button_play); 
		playButton.setOnClickListener(clickListener);
		applaudButton = (ImageView) dialog.findViewById(R.id.applause_button); 
		applaudButton.setOnClickListener(clickListener);
		favoriteButton = (ImageView) dialog.findViewById(R.id.button_favorite); 
		favoriteButton.setOnClickListener(clickListener);
		shareButton = (ImageView) dialog.findViewById(R.id.button_share); 
		shareButton.setOnClickListener(clickListener);
		artistButton = (ImageView) dialog.findViewById(R.id.button_see_artist); 
		artistButton.setOnClickListener(clickListener);
		closeButton = (ImageView) dialog.findViewById(R.id.iv_close_player); 
		closeButton.setOnClickListener(clickListener);
	}
	
	public void updateTrack(Track track)
	{
		this.track=track;
		tintColor=AppCache.getGenreColor(Integer.parseInt(this.track.getGenreId()));
		// The cast applies to 20.0f alone, so the maximum is 20 × 24 = 480.
		donutProgress.setMax((int) 20.0f * 24);
		donutProgress.setRotation(-90f);
		GradientDrawable background = new GradientDrawable();
		background.setColor(tintColor);
		background.setShape(GradientDrawable.OVAL);
		backgroundImage.setImageDrawable(background);
		// A new ShareHandler is built for each track so the share targets act on the current one.
		shareListener = new ShareHandler(this.track,activity);
		bindTrackInfo(this.track);
		styleProgress(dialog);
		loadAlbumArt(this.track, dialog);
		bindButtons(dialog);
		bindShareButtons();
		loadingBar=(ProgressBar) dialog.findViewById(R.id.progressBarPlayer);
		loadingBar.setVisibility(View.VISIBLE);
		// Completion callback for list mode: step one item and step once more if that item is an
		// ad. Example with listSize 5 and trackIndex 3: index 4 is an ad, so it becomes 5, which
		// is not below 5 and wraps to 0. Finishing item 4 gives 5 and also restarts at item 0.
		prepare(this.track, new DialogHelper.ChoiceListener() {
			@Override
			public void onChoice(int choice) {
				durationKnown=false;
				trackIndex++;
				if(trackIndex<listSize)
				{
					if(tracks.get(trackIndex).isAd()) trackIndex++;
					if(trackIndex>=listSize) trackIndex=0;
					updateTrack(tracks.get(trackIndex));
				}
				else
				{
					trackIndex=0;
					updateTrack(tracks.get(0));
				}	
			}
		});
		applaudButton.setEnabled(false);
		applaudButton.setAlpha(0.7f);
		setFavorite(this.track.getFavorited().equalsIgnoreCase("true"));
		// The list player calls play() for each item itself, whereas showTrack leaves the start to
		// the play button.
		play();
	}
	
	public void loadAlbumArt(Track track,Dialog dialog)
	{
		DisplayImageOptions options;
	    // albumView and imageLoader are kept in fields so that closing the player can cancel a
	    // load still running for this view.
	    albumView = (ImageView) dialog.findViewById(R.id.iv_album);
	    imageLoader = ImageLoader.getInstance();
	    // One placeholder covers loading, an empty URL and a failed load; images are cached in
	    // memory and on disk, and a corner radius of 0 leaves them square.
	    options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.placeholder_large)
		        .showImageForEmptyUri(R.drawable.placeholder_large)
		        .showImageOnFail(R.drawable.placeholder_large)
		        .cacheInMemory(true)
		        .cacheOnDisk(true)
		        .considerExifParams(true)
		        .displayer(new RoundedBitmapDisplayer(0))
		        .build();
		imageLoader.displayImage(track.getMainImageUrl(), albumView,options);	
	}
	
	public void setFavorite(boolean favorited)
	{
		this.favorited=favorited;
	}
	
	public void styleProgress(Dialog dialog)
	{
		donutProgress.setMax((int) 20.0f * 24);
		donutProgress.setRotation(-90f);
		
		// The oval behind the progress ring takes the genre tint, so tintColor must be set for the
		// current track before this runs.
		GradientDrawable background = new GradientDrawable();
		background.setColor(tintColor);
		background.setShape(GradientDrawable.OVAL);
		backgroundImage.setImageDrawable(background);
	}
	
	public void bindTrackInfo(final Track track)
	{
		titleView = (TextView) dialog.findViewById(R.id.songName);
		artistView = (TextView) dialog.findViewById(R.id.artist_name);
		applauseCount = (TextView) dialog.findViewById(R.id.score);
		websiteView = (TextView) dialog.findViewById(R.id.tv_website);
		titleView.setText(track.getName()); 
		artistView.setText(track.getUserName());
		applauseCount.setText(track.getApplauseCount());
		// An empty website clears the label and its click handler.
		if(track.getWebsite().equalsIgnoreCase("")){
			websiteView.setOnClickListener(null);
			websiteView.setText("");
		}else{
			// The listener captures this track and opens its website exactly as stored, with no
			// scheme added, unlike the artist button.
			websiteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getWebsite()));
					activity.startActivity(browserIntent);
					
				}
			});
			websiteView.setText("Full Track");
		}
	}
	
	public void bindShareButtons()
	{
		// All nine share targets use the same ShareHandler, which must already be rebuilt for the
		// current track.
		shareView = (RelativeLayout) dialog.findViewById(R.id.share_view);
		
		shareGoogle = (RelativeLayout) dialog.findViewById(R.id.share_google);
		shareGoogle.setOnClickListener(shareListener);
		
		shareTwitter = (RelativeLayout) dialog.findViewById(R.id.share_twitter);
		shareTwitter.setOnClickListener(shareListener);
		
		shareFacebook = (RelativeLayout) dialog.findViewById(R.id.share_facebook);
		shareFacebook.setOnClickListener(shareListener);
		
		shareEmail = (RelativeLayout) dialog.findViewById(R.id.share_email);
		shareEmail.setOnClickListener(shareListener);
		
		shareMessage = (RelativeLayout) dialog.findViewById(R.id.share_message);
		shareMessage.setOnClickListener(shareListener);
		
		shareCopy = (RelativeLayout) dialog.findViewById(R.id.share_copy);
		shareCopy.setOnClickListener(shareListener);
		
		shareWhatsapp = (RelativeLayout) dialog.findViewById(R.id.share_whatsapp);
		shareWhatsapp.setOnClickListener(shareListener);
		
		shareLinkedin = (RelativeLayout) dialog.findViewById(R.id.share_linkedin);
		shareLinkedin.setOnClickListener(shareListener);
		
		sharePinterest = (RelativeLayout) dialog.findViewById(R.id.share_pinterest);
		sharePinterest.setOnClickListener(shareListener);
	}
	
	/**
	 * Records a play on the server: when AppCache.adUnitId is non-empty the path is placed under
	 * v2/session/<adUnitId>, otherwise the plain track path is used.
	 */
	public void registerPlay()
	{
		if(!AppCache.adUnitId.equalsIgnoreCase(""))
		{
			ApiClient.request(this, ApiClient.RequestType.REGISTER_TRACK, "v2/session/"+AppCache.adUnitId+"/tracks/"+track.getId()+"/play", null);
		}
		else ApiClient.request(this, ApiClient.RequestType.REGISTER_TRACK, "v2/tracks/"+track.getId()+"/play", null);
	}
	
	ShareHandler shareListener;
	private GestureDetector gestureDetector;
	private ImageView backgroundImage;
	/**
	 * The one dialog that every view lookup and listener works on; it is replaced on each
	 * showTrack or showTrackList call.
	 */
	Dialog dialog;
	RelativeLayout shareView;
	RelativeLayout shareGoogle;
	RelativeLayout shareTwitter;
	RelativeLayout shareFacebook;
	RelativeLayout shareEmail;
	RelativeLayout shareMessage;
	RelativeLayout shareCopy;
	RelativeLayout shareWhatsapp;
	RelativeLayout shareLinkedin;
	RelativeLayout sharePinterest;
	/**
	 * Must be set before the dialog closes, since dismissListener calls it without a null check.
	 */
	DialogHelper.PlaybackResultListener resultListener;
	/**
	 * Runs on every dismissal path (close button, downward swipe or any other dismiss), releasing
	 * playback, cancelling the album art load and reporting the action state, the applause count
	 * as currently shown and the favourite flag.
	 */
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() 
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			release();
			imageLoader.cancelDisplayTask(albumView);
			resultListener.onResult(actionState,applauseCount.getText().toString(),favorited);
		}
	};
	
	private void initGestures()
	{	
		// Touches on the player's container go to a GestureDetector so a downward fling can close
		// the dialog.
		RelativeLayout containerLayout =(RelativeLayout) dialog.findViewById(R.id.container_relative_layout);
        gestureDetector = new GestureDetector(activity, new SwipeDismissListener());
        touchListener = new View.OnTouchListener() {
        	@Override
			public boolean onTouch(View view, MotionEvent ev)
        	{
        		return gestureDetector.onTouchEvent(ev);    
			}
        };
        containerLayout.setOnTouchListener(touchListener);
	}
	
	View.OnTouchListener touchListener;
	
	// Dismisses the player on a downward swipe
	class SwipeDismissListener extends GestureDetector.SimpleOnGestureListener 
    {
        /**
         * Returning true from onDown lets the detector keep following the gesture; otherwise
         * onFling is not delivered.
         */
        @Override 
        public boolean onDown(MotionEvent event) 
        { 
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
        	// Any exception during the check, such as a missing start event, is swallowed and the
        	// fling is ignored.
        	try 
        	{
                // Needs more than 120 px of downward travel and a vertical speed above 200 px/s: a
                // drag from y=300 to y=450 at 350 px/s gives 150 and 350, so the dialog closes,
                // while an upward swipe gives a negative difference and never does.
                if(e2.getY()-e1.getY() > 120 && Math.abs(velocityY) > 200)
                {
                	dialog.dismiss();
                }
            } catch (Exception e) {
            }
            return false;
        }
     }
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
		    switch(view.getId()){
		    	case R.id.iv_close_player:
		    		release();
		    		imageLoader.cancelDisplayTask(albumView);
		    		// dismiss() also triggers dismissListener, which reports the result to the
		    		// caller.
		    		dialog.dismiss();
		    		break;
		    	case R.id.button_play:
					// A running timer marks active playback, so the tap pauses the player and
					// stops the timer.
					if(timer.isRunning())
					{
						player.pause();	
						timer.stop();
					}
					else
					{
						// Positive elapsed time means a paused track, which is only resumed; zero
						// means a first start, which also starts the timer, registers the play
						// with the server and logs the play event.
						if(timer.getElapsedTime()>0)
						{
							play();
						}
						else if(timer.getElapsedTime()==0)
						{
							play();
							timer.start();
							registerPlay();
							FlurryEvents.logPlaysEvent(track);
						}
					}
					updatePlayButton();
		    		break;
		    	case R.id.applause_button: 
		    		// Applause is sent only while audio plays, otherwise the tap does nothing;
		    		// with a network and a non-empty AppCache.adUnitId the button is disabled and
		    		// dimmed before the request goes out, and without adUnitId the user is asked
		    		// to log in.
		    		if(player.isPlaying()){
		    			if(NetworkUtils.isNetworkAvailable(AppCache.appContext)){
		    				if(!AppCache.adUnitId.equalsIgnoreCase(""))
				    		{
		    					pulsing=false;
				    			applaudButton.setEnabled(false);
				    			applaudButton.setAlpha(0.7f);
				    			ApiClient.request(TrackPlayerDialog.this, ApiClient.RequestType.APPLAUD, "v2/session/"+AppCache.adUnitId+"/tracks/"+track.getId()+"/applaud", null);
				    			FlurryEvents.logApplauseEvent(track); 
			    			}
			    			else DialogHelper.showMessage(activity,activity.getResources().getString(R.string.youmustbelogged),"",activity.getResources().getString(R.string.btn_close));
		    			}else Toast.makeText(activity, "Connection error", Toast.LENGTH_SHORT).show();
		    		}
		    		break;
		    	case R.id.button_see_artist:
		    		if(!track.getArtistWebsite().equalsIgnoreCase("")){
		    			String url;
		    			if (!track.getArtistWebsite().contains("http")) url = "http://" + track.getArtistWebsite();
		    			else url = track.getArtistWebsite();	
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(browserIntent);
		    		}
		    		else Toast.makeText(activity, R.string.NoWebUser, Toast.LENGTH_SHORT).show();
		    		break;	
		    	case R.id.button_share:
					// Toggles between INVISIBLE and VISIBLE; a view that is GONE counts as not
					// INVISIBLE and becomes INVISIBLE.
					shareView.setVisibility(shareView.getVisibility()==View.INVISIBLE?View.VISIBLE:View.INVISIBLE);
		    		break;
		    	case R.id.button_favorite:
		    		if(NetworkUtils.isNetworkAvailable(AppCache.appContext)){
		    			if(!AppCache.adUnitId.equalsIgnoreCase(""))
			    		{
			    			// track_id is sent only with the create request; removal carries the
			    			// id in the path instead.
			    			RequestParams params = new RequestParams();
							params.add("track_id", track.getId());
		            		if(track.getFavorited().equalsIgnoreCase("true"))
		            		{
		            			// Cancel is passed as the agree button and Delete as the deny
		            			// button, so showConfirm reports 0 for Delete, which is why choice
		            			// 0 sends the UNFAVORITE request.
		            			DialogHelper.showConfirm(activity, activity.getResources().getString(R.string.delete_fav_title_dialog), activity.getResources().getString(R.string.delete_fav_message), activity.getResources().getString(R.string.cancel), activity.getResources().getString(R.string.delete), new DialogHelper.ChoiceListener() {

									@Override
									public void onChoice(int choice) {
										if(choice==0)
										{
											ApiClient.request(TrackPlayerDialog.this, ApiClient.RequestType.UNFAVORITE, "v2/session/"+AppCache.adUnitId+"/favorites/"+track.getId(), null);
											FlurryEvents.logFavoritesEvent(track);
										}
									}
								});
		            		}
		            		else
		            		{
		            			ApiClient.request(TrackPlayerDialog.this, ApiClient.RequestType.CREATE_FAVORITE, "v2/session/"+AppCache.adUnitId+"/favorites", params);
		            		}
			    		}
			    		else DialogHelper.showMessage(activity,activity.getResources().getString(R.string.youmustbeloggedfav),"",activity.getResources().getString(R.string.btn_close));
		    		}else Toast.makeText(activity, "Connection error", Toast.LENGTH_SHORT).show();
		    		break;
		    }
		 }
	};
}
