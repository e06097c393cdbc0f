/*
 * Shows the trending tracks of one genre, with the first track in a player header above a ListView
 * of the rest. loadTrending sends a NEWEST request, and onSuccess builds AppCache.genreTracks
 * (every track, header first) and AppCache.genreListTracks (the rows) before setupList rebuilds
 * the header and adapter. pageMode tells onSuccess whether a NEWEST reply replaces the lists or
 * appends a next page fetched by the scroll listener. currentTrack must be set before setupList
 * runs, because bindPlayer reads it. The header buttons drive the inherited mediaPlayer and send
 * favorite, applause and play requests, whose replies also arrive in onSuccess.
 */
package toptrack.com.toptrack.Views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Applause;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.Tracks;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.FlurryEvents;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Utils.ShareHandler;
import toptrack.com.toptrack.Views.Base.BasePlayerTrending;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.LoginDialog;
import toptrack.com.toptrack.Views.Dialogs.ToastHelper;
import toptrack.com.toptrack.Views.Dialogs.TrackPlayerDialog;
import toptrack.com.toptrack.Views.TabFragments.DiscoverFragment;
import toptrack.com.toptrack.adapters.TrackWithHeaderAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

/**
 * ApiClient replies come back through onSuccess and onFailure, switched on request type. Player
 * fields such as mediaPlayer, progressTimer, container, currentTrack and the header views are not
 * declared here, so they come from BasePlayerTrending.
 */
public class TrendingActivity extends BasePlayerTrending implements ResponseCallback{
     private ListView listView;
     private ProgressBar progressBar = null;
     /**
      * Null until a first page arrives, then the full request path for the next page as the server
      * returned it. The value "0" marks that the server has no more pages, and the scroll listener
      * requests nothing while this field is null or "0".
      */
     private String nextPageUrl;
     private TrackWithHeaderAdapter trackAdapter;
     /**
      * The list size at which the last next-page request was sent. The scroll listener skips a new
      * request until the item count at the bottom differs, so one bottom reached gives one
      * request. A first-page reply resets it to 0.
      */
     private int lastScrollPosition;
     private int pageMode = 0; // 0 : list view data, 1 : nextPageUrl data
     /**
      * Incremented once for each non-empty next page.
      */
     int pageCount = 0; // PagedTracks count

     /**
      * This list is static, so it is shared by every instance. Each next page is kept as its own
      * list so a first-page reload can re-append it to genreListTracks. It is cleared in onCreate
      * and in loadTrending.
      */
     public static ArrayList<ArrayList<Track>> pagedTracks = new ArrayList<ArrayList<Track>>();

    /**
     * Taken from the "id" extra and used both in request URLs and in Integer.parseInt for the
     * genre colour, so it must be numeric.
     */
    String genreId;
    /**
     * Non-null while a player dialog opened from this screen is showing. Row taps are ignored
     * until a result listener sets it back to null.
     */
    TrackPlayerDialog trackDialog;
    ImageView logoView;
    SearchView searchView;
    TextView trendingTitle;
    Button playAllButton;
    RelativeLayout contentLayout;
    ImageView labelImage;

    ArrayList<Track> tracks = new ArrayList<>();
    OnClickListener playAllClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guests get the login dialog and nothing plays.
            if(app.isGuest()){
                LoginDialog.show(TrendingActivity.this);
                return;
            }
            // Play-all only starts when the first list row is not an ad and genreTracks is
            // non-empty. It plays genreTracks from index 0, the header track.
            if (AppCache.genreTracks !=null && AppCache.genreListTracks.size() > 0 && AppCache.genreListTracks.get(0).isAd() == false) {
               if (AppCache.genreTracks.size() > 0){
                if (trackDialog == null) {
                    trackDialog = new TrackPlayerDialog();
                }
                // The header player is stopped first so it does not play alongside the dialog.
                stopPlayback();
                trackDialog.showTrackList(getActivity(), AppCache.genreTracks, 0, 0, new DialogHelper.PlaybackResultListener() {
                    @Override
                    public void onResult(int trackState, String applauseCount, boolean favorite) {
                        // Only state 0 drops the dialog reference and redraws the rows. Other
                        // states leave trackDialog set.
                        if (trackState == 0) {
                            trackDialog = null;
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                });
               }
            }
        }

    };
    /**
     * The genreListTracks index of the last tapped row (position minus 1). setupList passes it to
     * setSelection after each rebuild. For example, tapping list position 5 stores 4, and the
     * rebuilt list is scrolled to position 4.
     */
    int selectedIndex = 0;
    /**
     * True only after the play button paused a playing track, so the next press resumes with
     * start() instead of loading the track again. stopPlayback resets it.
     */
    boolean paused = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trending);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The static paged list and the shared AppCache lists are emptied before anything is
        // shown, so tracks from an earlier genre do not carry over.
        pagedTracks.clear();
        AppCache.genreListTracks = new ArrayList<>();
        AppCache.genreTracks = new ArrayList<>();
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        logoView = (ImageView)findViewById(R.id.id_logo);
        searchView = (SearchView) findViewById(R.id.mySearchView);
        // The logo is hidden while the search field is open. The close listener and a successful
        // submit show it again.
        searchView.setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logoView.setVisibility(View.GONE);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Holds the latest text from onQueryTextChange. Submit reads this copy, not
            // submittedQuery, and an empty query only shows a toast.
            String query = "";

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String submittedQuery) {
                if (query.length() > 0) {
                    Intent intent = new Intent(TrendingActivity.this, SearchListActivity.class);
                    intent.putExtra("tosearch", query);
                    startActivity(intent);
                    logoView.setVisibility(View.VISIBLE);
                    // The search view is collapsed after SearchListActivity has been started.
                    searchView.onActionViewCollapsed();
                }else{
                    ToastHelper.showToast("Please, enter more than three characters.");
                }
                return false;
            }

        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                logoView.setVisibility(View.VISIBLE);
                return false;
            }
        });


        // Both extras must be present. toUpperCase on a null genre name throws, and parseInt on a
        // null or non-numeric id throws NumberFormatException.
        Intent intent = getIntent();
        genreId = intent.getStringExtra("id");
        String genreName = intent.getStringExtra("genre");

        playAllButton = (Button) findViewById(R.id.play_all_button);
        playAllButton.setOnClickListener(playAllClickListener);
        trendingTitle = (TextView) findViewById( R.id.textViewTrending);
        LinearLayout topColor= (LinearLayout)findViewById(R.id.container_label_button);
        topColor.setBackgroundColor(AppCache.getGenreColor(Integer.parseInt(genreId)));
        trendingTitle.setText( "TRENDING "+genreName.toUpperCase()+" TRACKS");

        contentLayout = (RelativeLayout)findViewById(R.id.rel_content);
        listView = (ListView) findViewById(R.id.listView);
        // Only the request is started here. The list and header are built when the reply reaches
        // onSuccess.
        loadTrending();
    }

    /**
     * Also called after a player dialog closes with state 0, to refresh the page. It drops any
     * next pages already loaded, because pagedTracks is cleared and the reply rebuilds the rows
     * from page 1.
     */
    private void loadTrending() {
        pagedTracks.clear();
        // The next NEWEST response replaces the list instead of appending to it, and no next page
        // is asked for until it has come.
        pageMode = 0;
        nextPageUrl = null;
        String url;
        // An empty session id selects the public path. For example, genreId "7" gives
        // "v2/tracks?genre_id=7&page=1". Otherwise the path is scoped to the session.
        if (app.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
             url = "v2/tracks?genre_id=" + genreId + "&page=1";
        } else {
            url = "v2/session/"+app.getCurrentUser().getSessionId()+"/tracks?genre_id=" + genreId + "&page=1";
        }
        if (NetworkUtils.isConnected(AppCache.appContext)) {
            // The progress bar is found and given the folding-circles drawable only on a connected
            // load. Until then showProgress does nothing, because progressBar is still null.
            progressBar = (ProgressBar) findViewById(R.id.mprogress);
            progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
                    .colors(getResources().getIntArray(R.array.color_progress))
                    .build());
            showProgress(true);
            ApiClient.request(this, ApiClient.RequestType.NEWEST, url, null);
        } else {
            // Without a connection no request is sent, so neither onSuccess nor onFailure runs and
            // the list stays empty.
            Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike stopPlayback, this releases the player even when it is paused. The buffering listener
     * is removed first, so no buffering callback reaches this activity after release.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }
        if(progressTimer != null){
            progressTimer.stop();
            progressTimer = null;

        }
    }

    @Override
    public void onBackPressed() {
        releasePlayer();
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed calls releasePlayer again, and that second call finds both fields
                // null and does nothing.
                releasePlayer();
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Runs on every first-page reply. It builds a new adapter over the current
     * AppCache.genreListTracks and a new header view.
     */
    private void setupList() {
        trackAdapter = new TrackWithHeaderAdapter(getActivity(), AppCache.genreListTracks, this);
        // The previous header is removed so that repeated rebuilds do not stack headers above the
        // rows.
        if(container!=null){
            listView.removeHeaderView(container);
        }
        // The header is inflated against listView without attaching it, then given AbsListView
        // layout params so the ListView can measure it as a header.
        container = (ViewGroup) getLayoutInflater().inflate(R.layout.playerview_for_list, listView, false);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // The header takes list position 0 and is not selectable, so a tapped row at position p is
        // AppCache.genreListTracks.get(p - 1). The same row is AppCache.genreTracks.get(p),
        // because genreTracks keeps the header track at index 0.
        listView.addHeaderView(container,null,false);


        listView.setAdapter(trackAdapter);
        // Relies on currentTrack having been set in onSuccess before setupList is called.
        bindPlayer(currentTrack);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                if(AppCache.genreTracks.get(position).isAd()){
                    return;
                }
                // Taps are ignored while a dialog from this screen is open.
                if(trackDialog == null){
                    stopPlayback();
                    trackDialog = new TrackPlayerDialog();
                    // position is captured by the listener, and selectedIndex also keeps it for
                    // the later scroll restore in setupList.
                    selectedIndex = position-1;
                    trackDialog.showTrack(getActivity(), AppCache.genreListTracks.get(position-1), 0, new DialogHelper.PlaybackResultListener() {
                        @Override
                        public void onResult(int trackState, String applauseCount, boolean favorite) {
                            trackDialog = null;
                            if(trackState == 0) {
                                // loadTrending only starts the request. The two updates below
                                // still write into the current genreListTracks until the reply
                                // replaces it. Any exception from them, such as an index out of
                                // range, is swallowed.
                                loadTrending();
                                // Sets DiscoverFragment's static needsReload flag after a finished
                                // dialog.
                                DiscoverFragment.needsReload = true;
                                try {
                                    AppCache.genreListTracks.get(selectedIndex).setApplauseCount(applauseCount);
                                    AppCache.genreListTracks.get(position-1).setFavorited(favorite?"true":"false");
                                } catch (Exception e){}
                                trackAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Returning true consumes the long press, so an ad row opens nothing and the click
                // listener is not called.
                if(AppCache.genreTracks.get(position).isAd()){
                    return true;
                }
                DialogHelper.showConfirm(getActivity(), getString(R.string.play_all), "", getString(R.string.yes), getString(R.string.no), new DialogHelper.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        // The guest check runs after the user answers the confirmation, not before
                        // it is shown.
                        if(app.isGuest()){
                            LoginDialog.show(TrendingActivity.this);
                            return;
                        }
                        // Only choice 1 starts list playback from the tapped track.
                        if (choice == 1) {
                            stopPlayback();
                            if (trackDialog == null) {
                                trackDialog = new TrackPlayerDialog();
                            }
                            // position indexes genreTracks directly, which is the tapped track
                            // because of the header at index 0.
                            trackDialog.showTrackList(getActivity(), AppCache.genreTracks, position, 0, new DialogHelper.PlaybackResultListener() {
                                @Override
                                public void onResult(int trackState, String applauseCount, boolean favorite) {
                                    trackDialog = null;
                                    if (trackState == 0) {
                                        loadTrending();
                                        trackAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int visibleEnd = firstVisibleItem + visibleItemCount;

                // totalItemCount includes the header. For example, a header and 19 rows give 20
                // items, so when the last row shows visibleEnd is 20. If that differs from
                // lastScrollPosition, the next page is requested, and the stored 20 blocks repeats
                // until more rows arrive.
                if (visibleEnd == totalItemCount && lastScrollPosition != visibleEnd){
                    //New data will be loaded
                    Log.d("Last", "Last");
                    if (nextPageUrl != null && !nextPageUrl.equalsIgnoreCase("0")) {
                        if (NetworkUtils.isConnected(AppCache.appContext)) {
                            // lastScrollPosition and pageMode change only when a request is
                            // actually sent.
                            lastScrollPosition = visibleEnd;
                            pageMode = 1;
                            ApiClient.request(TrendingActivity.this, ApiClient.RequestType.NEWEST, nextPageUrl, null);
                        } else {
                            Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });
        // Restores the scroll position to selectedIndex after the new adapter is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(selectedIndex);
            }
        });
    }


    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel model) {
        ArrayList<Track> rowTracks;
        switch (requestType) {
            case NEWEST:
                // pageMode is read when the reply arrives, so a reply is handled under whichever
                // mode was last set.
                if(pageMode == 0) { //Add data into listview
                    lastScrollPosition = 0;
                    showProgress(false);
                    Tracks tracks = (Tracks) model;
                    // A first page with no next page leaves nextPageUrl as returned, and the
                    // scroll listener treats only null or "0" as the end.
                    nextPageUrl = tracks.getNextPage();
                    AppCache.genreListTracks = new ArrayList<Track>();
                    AppCache.genreTracks = new ArrayList<Track>();
                    // The first track of the page becomes the header player track. An empty first
                    // page shows the same notice as a failed load instead.
                    if (tracks.getTracks().size() == 0) {
                        // The lists stay empty and setupList is not called, so the previous header
                        // and adapter remain on screen.
                        MessageOverlay.showMessage(contentLayout, TrendingActivity.this, getString(R.string.label_newest));
                        break;
                    }
                    currentTrack = tracks.getTracks().get(0);
                    // genreTracks is filled before the first track is removed, so it holds every
                    // track of the page with the header track at index 0. genreListTracks gets the
                    // remaining tracks as list rows. For example, a page of 20 gives 20 recent
                    // tracks and 19 rows.
                    for (Track track : tracks.getTracks()){
                        AppCache.genreTracks.add(track);
                    }
                    rowTracks = tracks.getTracks();
                    rowTracks.remove(0);
                    AppCache.genreListTracks = rowTracks;
                    // Appends any pages held in pagedTracks, in the order they were loaded, after
                    // the first page's rows.
                    if (pagedTracks.size() > 0){
                        for(ArrayList<Track> pagedTrack : pagedTracks){
                            AppCache.genreListTracks.addAll(pagedTrack);
                        }

                    }
                    setupList();
                }else{ //Add data into paged track

                        // Next pages are added to both lists, which keeps list position p pointing
                        // at genreTracks[p] and genreListTracks[p - 1]. For example, a first page
                        // of 20 and a second of 20 give 40 and 39 entries, and position 39 is
                        // genreListTracks[38] and genreTracks[39].
                        Tracks tracks = (Tracks) model;
                        nextPageUrl = tracks.getNextPage();
                        ArrayList<Track> trackList = tracks.getTracks();
                        if(trackList.size() > 0) {
                            // Each page is also kept on its own in the static pagedTracks.
                            pagedTracks.add(trackList);
                            pageCount++;
                            AppCache.genreListTracks.addAll(trackList);
                            AppCache.genreTracks.addAll(trackList);
                            trackAdapter.notifyDataSetChanged();
                        } else { //When there is no data remained on server
                            // An empty page sets the "0" end marker, which stops the scroll
                            // listener from asking again.
                            nextPageUrl = "0";
                        }

                }
                break;
            case REGISTER_TRACK:
                // The play count reply needs no handling.
                break;
            case CREATE_FAVORITE:
                // Index 0 of genreTracks is the header track, the same one as currentTrack, so
                // both are updated together.
                AppCache.genreTracks.get(0).setFavorited("true");
                // A shared flag set on every favorite change, both here and on unfavorite.
                AppCache.favoritesChanged = true;
                currentTrack.setFavorited("true");
                ToastHelper.showToast(AppCache.appContext.getString(R.string.toast_favorite_message));
                isFavorite = true;
                break;
            case UNFAVORITE:
                AppCache.genreTracks.get(0).setFavorited("false");
                AppCache.favoritesChanged = true;
                currentTrack.setFavorited("false");
                isFavorite = false;
                ToastHelper.showToast(AppCache.appContext.getString(R.string.toast_favoriteremove_message));
                break;
            case APPLAUD:
                // The new count is written to the header track in genreTracks, to currentTrack and
                // to the score text, so all three stay equal.
                AppCache.genreTracks.get(0).setApplauseCount(((Applause) model).getApplauseCount().toString());
                currentTrack.setApplauseCount(((Applause) model).getApplauseCount().toString());
                applauseCount.setText(((Applause) model).getApplauseCount().toString());
                ToastHelper.showToast(AppCache.getApplauseMessage());
                break;
        }
    }


    @Override
    public void onFailure(ApiClient.RequestType requestType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The notice is shown only when there are no rows. A failed next-page request
                // therefore leaves the loaded rows visible, and lastScrollPosition stays set, so
                // the same bottom is not retried.
                if (AppCache.genreListTracks.size() == 0){
                    MessageOverlay.showMessage(contentLayout, TrendingActivity.this, getString(R.string.label_newest));
                }else{
                    MessageOverlay.removeMessage(contentLayout);
                }
            }
        });

        showProgress(false);

    }


    /**
     * Safe to call before loadTrending has found the progress bar, because it does nothing while
     * progressBar is null.
     */
    public void showProgress(boolean show) {
        if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void stopPlayback() {
        // Only a playing player is stopped and released. A paused one stays allocated until the
        // next playTrack releases it, while the timer is still cancelled, the ring reset to 0 and
        // the pause forgotten, so play starts the track again.
        if(mediaPlayer!= null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            updatePlayButton();
            mediaPlayer.release();
            mediaPlayer = null;
            isBuffered = false;

        }

        if(progressTimer != null){
            progressTimer.stop();
            progressTimer = null;
            progressRing.setProgress(0);
        }
        paused = false;
    }

    /**
     * Blocks the calling thread for 5 ms. An interruption is only printed, and the method returns
     * early.
     */
    private void pauseBriefly() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header player views from track, so the container must already be inflated, as
     * setupList does first.
     */
    public void bindPlayer(Track track){
        // shareHandler is assigned twice; the instance built from currentTrack is the one kept, so
        // share targets use currentTrack even if track differs.
        shareHandler = new ShareHandler(track, this.getActivity());
        // The genre colour must be set before setupDonutProgress and bindButtons, which both read
        // genreColor.
        genreColor = AppCache.getGenreColor(Integer.parseInt(track.getGenreId()));
        shareHandler = new ShareHandler(currentTrack, this.getActivity());
        // loadingBar must be found before bindButtons, which tints its drawable.
        loadingBar = (ProgressBar) container.findViewById(R.id.progressBarPlayer);
        bindTrackInfo(track);
        setupDonutProgress();
        loadAlbumArt(track);

        bindButtons();
        bindShareViews();

        loadingBar.setVisibility(View.INVISIBLE);

        // This second lookup of the applause button is the one that ends disabled and at 70%
        // opacity for each newly bound header track.
        boostButton = (ImageView)container.findViewById(R.id.applause_button);
        boostButton.setOnClickListener(buttonClickListener);
        boostButton.setEnabled(false);
        boostButton.setAlpha(0.7f);

        // Only the string "true", in any case, counts as favorited.
        setFavorite(track.getFavorited().equalsIgnoreCase("true"));
        labelImage = (ImageView)container.findViewById(R.id.imageViewLabelTrack);
        labelImage.setImageDrawable(getDrawableCompat(R.drawable.toptrack));
    }

    public void setFavorite(boolean favorite){
        isFavorite = favorite;
    }

    /**
     * The views are searched in the current container, which setupList inflates anew, so no
     * listener from an earlier bind is left on the website text.
     */
    public void bindTrackInfo(final Track track){
        titleText = (TextView) container.findViewById(R.id.songName);
        artistText = (TextView) container.findViewById(R.id.artist_name);
        applauseCount = (TextView) container.findViewById(R.id.score);
        websiteText = (TextView) container.findViewById(R.id.tv_website);

        titleText.setText(track.getName());
        artistText.setText(track.getUserName());
        applauseCount.setText(track.getApplauseCount());
        // An empty website leaves the text blank and sets no click listener. Any other value is
        // opened as given with ACTION_VIEW.
        if(track.getWebsite().equalsIgnoreCase("")) {
            websiteText.setText("");
        }else {
            websiteText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getWebsite()));
                    startActivity(appIntent);

                }
            });
            websiteText.setText("Full Track");
        }

    }
    /**
     * The placeholder is shown while loading, for an empty URL and on failure. Images are cached
     * in memory and on disk, and a corner radius of 0 keeps them square.
     */
    public void loadAlbumArt(final Track track){
        albumImage = (ImageView)container.findViewById(R.id.iv_album);


        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder_large)
                .showImageForEmptyUri(R.drawable.placeholder_large)
                .showImageOnFail(R.drawable.placeholder_large)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        imageLoader.displayImage(track.getMainImageUrl(), albumImage, options);
    }
    /**
     * Returns this activity for the dialogs, toasts and ShareHandler that take an Activity.
     */
    public Activity getActivity(){
        return this;
    }
    /**
     * Every share target gets the same shareHandler, so bindPlayer must create it before calling
     * this method.
     */
    public void bindShareViews() {
        sharePanel = (RelativeLayout) container.findViewById(R.id.share_view);
        shareGoogleLayout = (RelativeLayout) container.findViewById(R.id.share_google);
        shareGoogleLayout.setOnClickListener(shareHandler);
        shareTwitterLayout = (RelativeLayout) container.findViewById(R.id.share_twitter);
        shareTwitterLayout.setOnClickListener(shareHandler);
        shareFacebookLayout = (RelativeLayout) container.findViewById(R.id.share_facebook);
        shareFacebookLayout.setOnClickListener(shareHandler);
        shareEmailLayout = (RelativeLayout) container.findViewById(R.id.share_email);
        shareEmailLayout.setOnClickListener(shareHandler);
        shareMessageLayout = (RelativeLayout) container.findViewById(R.id.share_message);
        shareMessageLayout.setOnClickListener(shareHandler);
        shareCopyLayout = (RelativeLayout) container.findViewById(R.id.share_copy);
        shareCopyLayout.setOnClickListener(shareHandler);
        shareWhatsappLayout = (RelativeLayout) container.findViewById(R.id.share_whatsapp);
        shareWhatsappLayout.setOnClickListener(shareHandler);
        shareLinkedinLayout = (RelativeLayout) container.findViewById(R.id.share_linkedin);
        shareLinkedinLayout.setOnClickListener(shareHandler);
        sharePinterestLayout = (RelativeLayout) container.findViewById(R.id.share_pinterest);
        sharePinterestLayout.setOnClickListener(shareHandler);
    }
    /**
     * All five buttons share buttonClickListener, which switches on view id. The loading bar is
     * tinted with genreColor in ADD mode, so both must be set first.
     */
    public void bindButtons() {
        playButton = (ImageView)container.findViewById(R.id.button_play);
        playButton.setOnClickListener(buttonClickListener);
        boostButton = (ImageView)container.findViewById(R.id.applause_button);
        boostButton.setOnClickListener(buttonClickListener);
        favoriteButton = (ImageView)container.findViewById(R.id.button_favorite);
        favoriteButton.setOnClickListener(buttonClickListener);
        shareButton = (ImageView)container.findViewById(R.id.button_share);
        shareButton.setOnClickListener(buttonClickListener);
        artistButton = (ImageView)container.findViewById(R.id.button_see_artist);
        artistButton.setOnClickListener(buttonClickListener);
        loadingBar.getIndeterminateDrawable().setColorFilter(genreColor, PorterDuff.Mode.ADD);
    }
    /**
     * The ring gets a maximum of 480 and a -90 degree rotation. The oval behind the play button is
     * filled with the genre colour.
     */
    public void setupDonutProgress(){
        progressRing = (DonutProgress)container.findViewById(R.id.donut_progress);

        progressRing.setMax(480);
        progressRing.setRotation(-90);
        progressRing.setVisibility(View.VISIBLE);


        ImageView background = (ImageView)container.findViewById(R.id.backgroundButton);
        GradientDrawable backShape =  new GradientDrawable();
        backShape.setColor(genreColor);
        backShape.setShape(GradientDrawable.OVAL);
        background.setImageDrawable(backShape);

    }
    /**
     * The play case has three paths. A playing track is paused and its timer stopped. A paused
     * track is resumed and the timer restarted. Otherwise currentTrack is loaded, its play is
     * registered with the server and an analytics event is logged. The player is created on first
     * use with the music stream.
     */
    OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_play:
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    pauseBriefly();

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        paused = true;
                        progressTimer.stop();
                    } else {
                        if (paused) {
                            paused = false;
                            mediaPlayer.start();
                            progressTimer.restart();

                        } else {
                            playTrack(currentTrack);
                            registerPlay();
                            FlurryEvents.logPlaysEvent(currentTrack);
                        }
                    }
                    // Runs after every path so the play icon matches the new player state.
                    updatePlayButton();
                    break;

                case R.id.button_share:
                    // The share panel toggles visibility, and the label image takes the opposite
                    // state, so only one of them shows.
                    sharePanel.setVisibility(sharePanel.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    labelImage.setVisibility(sharePanel.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    break;
                case R.id.button_favorite:
                    if (NetworkUtils.isConnected(AppCache.appContext)) {
                        // Favoriting needs a connection and a non-empty session id. An already
                        // favorited track asks for confirmation first, and only choice 0 sends the
                        // UNFAVORITE request. The reply updates state in onSuccess.
                        if (!AppCache.sessionId.equalsIgnoreCase("")) {

                            RequestParams params = new RequestParams();
                            params.add("track_id", currentTrack.getId());
                            if (currentTrack.getFavorited().equalsIgnoreCase("true")) {

                                DialogHelper.showConfirm(getActivity(), getActivity().getResources().getString(R.string.delete_fav_title_dialog), getActivity().getResources().getString(R.string.delete_fav_message), getActivity().getResources().getString(R.string.cancel), getActivity().getResources().getString(R.string.delete), new DialogHelper.ChoiceListener() {
                                    @Override
                                    public void onChoice(int choice) {
                                        if (choice == 0) {
                                            ApiClient.request(TrendingActivity.this, ApiClient.RequestType.UNFAVORITE, "v2/session/" + AppCache.sessionId + "/favorites/" + currentTrack.getId(), null);
                                            FlurryEvents.logFavoritesEvent(currentTrack);
                                        }
                                    }
                                });
                            } else {
                                // Only this create request sends params with track_id. Removal
                                // puts the id in the path.
                                ApiClient.request(TrendingActivity.this, ApiClient.RequestType.CREATE_FAVORITE, "v2/session/" + AppCache.sessionId + "/favorites", params);
                            }
                        } else {
                            DialogHelper.showMessage(getActivity(), getActivity().getResources()
                                    .getString(R.string.youmustbeloggedfav), "", getActivity().getResources().getString(R.string.btn_close));
                        }
                    } else {
                        Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();

                    }
                    break;

                case R.id.button_see_artist:
                    if(!currentTrack.getArtistWebsite().equalsIgnoreCase("")){
                        String site = currentTrack.getArtistWebsite();
                        if(!site.contains("http")){
                            site = "http://"+currentTrack.getArtistWebsite();
                        }
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(site));
                        startActivity(myIntent);
                    }else{
                        Toast.makeText(TrendingActivity.this, R.string.NoWebUser, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.applause_button:
                    // Applause is sent only while a track is playing. The button is disabled and
                    // dimmed before the request, so repeated taps send nothing more until it is
                    // enabled again.
                    if (mediaPlayer.isPlaying()) {
                        if (NetworkUtils.isConnected(AppCache.appContext)) {
                            if (!AppCache.sessionId.equalsIgnoreCase("")) {
                                boostActive = false;
                                boostButton.setEnabled(false);
                                boostButton.setAlpha(0.7f);
                                ApiClient.request(TrendingActivity.this, ApiClient.RequestType.APPLAUD, "v2/session/" + AppCache.sessionId + "/tracks/" + currentTrack.getId() + "/applaud", null);
                                FlurryEvents.logApplauseEvent(currentTrack);
                            } else {
                                DialogHelper.showMessage(getActivity(), getActivity().getResources()
                                        .getString(R.string.youmustbelogged), "", getActivity().getResources()
                                        .getString(R.string.btn_close));
                            }
                        } else {
                            Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A play is registered on the session path when a session id exists, and on the public path
     * otherwise. Its reply is ignored in onSuccess.
     */
    public void registerPlay() {
        if (!AppCache.sessionId.equalsIgnoreCase("")) {
            ApiClient.request(this, ApiClient.RequestType.REGISTER_TRACK, "v2/session/" + AppCache.sessionId + "/tracks/" + currentTrack.getId() + "/play", null);
        } else {
            ApiClient.request(this, ApiClient.RequestType.REGISTER_TRACK, "v2/tracks/" + currentTrack.getId() + "/play", null);
        }
    }

}
