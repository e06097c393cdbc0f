/*
 * Loads featured tracks and featured fan users and shows them in two stacked lists, with playback
 * through the track adapter's inline player or a TrackPlayerDialog. Each time the tab becomes
 * visible, setUserVisibleHint either requests page 1 of featured tracks or, if AppCache already
 * holds tracks, redraws from the cache after a short delay. A FEATURED response fills
 * AppCache.featuredTracks, builds the track list through setupTrackList, and then requests the
 * fans. The FEATURED_FAN response fills AppCache.featuredFans and calls showFanList. setListHeight
 * sizes both lists to their full content height. rootView, the adapters and trackLists are static,
 * so every instance reads and replaces the same objects.
 */
package toptrack.com.toptrack.Views.TabFragments;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.util.ArrayList;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.FeaturedItems;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.Users;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.LoginDialog;
import toptrack.com.toptrack.Views.Dialogs.TrackPlayerDialog;
import toptrack.com.toptrack.Views.TabActivity;
import toptrack.com.toptrack.adapters.FeaturedFanAdapter;
import toptrack.com.toptrack.adapters.FeaturedTrackAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

/**
 * Shows featured tracks and featured fan users. Track and user data live in AppCache, and the
 * adapters and trackLists are static, so every instance of this fragment shares them. Results from
 * ApiClient arrive through onSuccess and onFailure.
 */
public class FeaturedFragment extends Fragment implements ResponseCallback {

    /**
     * Assigned in onCreateView and read by setUserVisibleHint and the delayed loader, so view
     * lookups always go to the most recently inflated layout.
     */
    static View rootView;
    /**
     * Replaced by a new MediaPlayer on each setupTrackList call and handed to the new track
     * adapter.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The play-all listener, the long-press handler and the back-key handler all reach the inline
     * player through this reference.
     */
    public static FeaturedTrackAdapter trackAdapter;
    public static FeaturedFanAdapter fanAdapter;
    RelativeLayout contentLayout;
    TrackPlayerDialog playlistDialog;
    Button playAllButton;
    RelativeLayout featuredPanel;
    private ListView trackListView;
    private ListView fanListView;
    /**
     * Stays null until setUserVisibleHint looks it up; setLoading checks for null, so an earlier
     * call does nothing.
     */
    private ProgressBar progressBar = null;
    private ProjectApp projectApp;
    /**
     * Holds the next-page token from the latest FEATURED response.
     */
    private String pageToken;

    int lastPosition = 0;
    /**
     * Holds earlier pages of tracks. After each FEATURED response, every inner list is appended to
     * AppCache.featuredTracks in stored order.
     */
    public static ArrayList<ArrayList<Track>> trackLists = new ArrayList<>();

    /**
     * A guest gets the login dialog. A signed-in user gets the whole AppCache.featuredTracks list
     * played in the dialog, starting at index 0.
     */
    View.OnClickListener
            playAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (projectApp.isGuest()) {
                LoginDialog.show(getActivity());

                //Handle choice
                LoginDialog.choiceListener = new DialogHelper.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        getFragmentManager().popBackStack(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        ((TabActivity) getActivity()).restoreSelectedTab();
                    }
                };
            } else {

                //Trigger track player
                if (AppCache.featuredTracks != null && AppCache.featuredTracks.size() > 0) {

                    Track firstTrack = AppCache.featuredTracks.get(0);
                    // If the first entry is an ad, play-all does nothing, even when later entries
                    // are real tracks.
                    if (!firstTrack.isAd()) {

                        if (AppCache.featuredTracks.size() > 0) {

                            //Stop player when playing
                            if (trackAdapter.player != null && trackAdapter.player.isPlaying()) {
                                trackAdapter.player.stop();
                                trackAdapter.player.release();
                                trackAdapter.player = null;
                                trackAdapter.clearPausedState();
                                trackAdapter.clearPlayingState();

                                FeaturedTrackAdapter.currentTrackId = "-1";
                                FeaturedTrackAdapter.previousTrackId = "-1";
                                trackAdapter.notifyDataSetChanged();
                            }

                            //Trigger dialog player
                            if (playlistDialog == null) {
                                playlistDialog = new TrackPlayerDialog();
                            }

                            playlistDialog.showTrackList(getActivity(), AppCache.featuredTracks, 0, 1, new DialogHelper.PlaybackResultListener() {
                                @Override
                                public void onResult(int finalPosition, String message, boolean isPlaying) {

                                    //Release dialog
                                    if (finalPosition == 0) {
                                        playlistDialog = null;
                                        trackAdapter.notifyDataSetChanged();
                                    }

                                }
                            });
                        }
                    }
                }

            }

        }
    };
    int scrollOffset = 0;
    boolean isLoaded = false;


    /**
     * Measures every row the adapter produces and sets the ListView's height to their sum plus the
     * dividers, so all rows are shown at once instead of scrolling inside the list. Any exception
     * is printed and swallowed, and the list keeps its previous height.
     */
    public static void setListHeight(ListView myListView) {

        try {
            // get listview height
            ListAdapter adapter = myListView.getAdapter();
            if (adapter != null) {
                if (myListView != null) {
                    int totalHeight = 0;
                    int adapterCount = adapter.getCount();

                    // In UNSPECIFIED mode the list's width is not a limit, so each row is measured
                    // at its preferred width.
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(
                            myListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                    View listItem = null;
                    for (int i = 0; i < adapterCount; i++) {

                        // The previous row view is passed back as convertView, so an adapter that
                        // recycles views measures every row in the same view.
                        listItem = adapter.getView(i, listItem, myListView);
                        // Only the first row gets layout params. A recycling adapter keeps
                        // returning that same view, which already has them.
                        if (i == 0)
                            listItem.setLayoutParams(new ViewGroup.LayoutParams(
                                    widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
                        listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                        listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                        totalHeight += listItem.getMeasuredHeight();

                    }
                    ViewGroup.LayoutParams params = myListView.getLayoutParams();
                    // Example: three rows measuring 60, 80 and 60 px with a 2 px divider give 200
                    // + 2 * 2 = 204 px.
                    params.height = totalHeight
                            + (myListView.getDividerHeight() * (adapter.getCount() - 1));
                    myListView.setLayoutParams(params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the fan adapter from AppCache.featuredFans on every call. The featured panel becomes
     * visible only when users exist.
     */
    public void showFanList() {


        if (AppCache.featuredFans != null) {
            // A new adapter is built from AppCache.featuredFans on every call, so any earlier
            // adapter state is discarded.
            fanAdapter = null;
            fanAdapter = new FeaturedFanAdapter(getActivity(), getActivity(), AppCache.featuredFans, projectApp);

            fanListView.setAdapter(fanAdapter);
            // Returning true consumes the long press on a fan row and does nothing else.
            fanListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                    return true;
                }
            });
            // The height is measured after setAdapter so that the new rows are counted.
            setListHeight(fanListView);
            featuredPanel.setVisibility(View.VISIBLE);
        }

        if (trackAdapter != null) {

            trackAdapter.notifyDataSetChanged();

        }

        if (fanAdapter != null)
            fanAdapter.notifyDataSetChanged();


    }

    @Override
    public void onFailure(ApiClient.RequestType type) {
        Log.d("Response", type.toString());

        // The "newest" overlay appears only when no tracks are cached. Otherwise the old list
        // stays on screen. This relies on featuredTracks having been made non-null before the request.
        if(AppCache.featuredTracks.size() == 0) {
            contentLayout = (RelativeLayout) getActivity().findViewById(R.id.rel_content);
            MessageOverlay.showMessage(contentLayout, getActivity(), getString(R.string.label_newest));
        }

        // The spinner is hidden whichever request failed.
        setLoading(false);
    }

    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        switch (type) {
            case FEATURED: {
                FeaturedItems featuredItems = (FeaturedItems) model;
                // The token is saved here on every FEATURED response.
                pageToken = featuredItems.getNextPage();  //getPage token for next requests
                // featuredTracks is replaced by this page's tracks, and stored pages are appended after
                // them. For example, a 10-track page plus two stored lists of 10 gives 30 entries,
                // with the new page first.
                AppCache.featuredTracks = featuredItems.getTracks();

                if (trackLists.size() > 0) { //Bring in previously loaded tracks

                    for (ArrayList<Track> list : trackLists) {
                        AppCache.featuredTracks.addAll(list);
                    }
                }

                // This runs after the merge, so the adapter receives the full combined list.
                setupTrackList();

                projectApp.getCurrentUser().getSessionId();

                //Get fan users after track loaded
                String action = "v2/users/featured";
                // The fan request runs only after tracks load successfully. The spinner shown by
                // setUserVisibleHint stays visible until this second request succeeds or fails.
                ApiClient.request(this, ApiClient.RequestType.FEATURED_FAN, action, null);


            }
            break;

            case FEATURED_FAN: {

                Users featuredFans = (Users) model;
                AppCache.featuredFans = new ArrayList<>();
                // Fans are stored in the order that getSortedUsers returns.
                AppCache.featuredFans = featuredFans.getSortedUsers();

                // On the success path, loading ends only here, after both requests have completed.
                setLoading(false);
                showFanList();


            }
            break;
        }

        // Every response type is logged after it has been handled.
        Log.d("Response", model.toString());


    }

    public void setLoading(boolean status) {

        if (progressBar != null)
            progressBar.setVisibility((status) ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a new MediaPlayer and a new static track adapter on every call. The list and adapter
     * use the same AppCache.featuredTracks reference.
     */
    public void setupTrackList() {

        // The overlay is removed first and added again only when the list is empty, so a stale
        // message does not remain above loaded tracks.
        MessageOverlay.removeMessage(contentLayout); //Remove message overlay if it's present

        if(AppCache.featuredTracks.size() == 0) {
            // The layout is looked up through the activity here, and the null check skips the
            // overlay when it is not found.
            contentLayout = (RelativeLayout) getActivity().findViewById(R.id.rel_content);
            if(contentLayout != null) {
                MessageOverlay.showMessage(contentLayout, getActivity(), getString(R.string.label_newest));
            }
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The static adapter is replaced, which also detaches the player that the old adapter held
        // from every path that stops playback.
        trackAdapter = null;
        trackAdapter = new FeaturedTrackAdapter(getActivity(), AppCache.featuredTracks, getActivity(), mediaPlayer);

        trackListView.setAdapter(trackAdapter);
        // A long press asks whether to play all, then plays the shared list in the dialog starting
        // at the pressed row.
        trackListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // The position indexes AppCache.featuredTracks directly because the adapter was given
                // that list.
                Track selectedTrack = AppCache.featuredTracks.get(position);

                // A long press on an ad is still consumed by the return true below, but it opens
                // no dialog.
                if (!selectedTrack.isAd()) {

                    DialogHelper.showConfirm(getActivity(),
                            getString(R.string.play_all),
                            "",
                            getString(R.string.yes),
                            getString(R.string.no),
                            new DialogHelper.ChoiceListener() {
                                @Override
                                public void onChoice(int choice) {

                                    // The guest check runs after the confirmation, so a guest who
                                    // taps either button sees the login dialog.
                                    if (projectApp.isGuest()) {
                                        LoginDialog.show(getActivity());

                                        //Handle choice
                                        LoginDialog.choiceListener = new DialogHelper.ChoiceListener() {
                                            @Override
                                            public void onChoice(int choice) {
                                                getFragmentManager().popBackStack(null,
                                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                ((TabActivity) getActivity()).restoreSelectedTab();
                                            }
                                        };
                                    } else {
                                        // Only choice 1 starts playback. Any other choice closes
                                        // the dialog without further action.
                                        if (choice == 1) {

                                            //Stop player when playing
                                            if (trackAdapter.player != null && trackAdapter.player.isPlaying()) {
                                                trackAdapter.player.stop();
                                                trackAdapter.player.release();
                                                trackAdapter.player = null;
                                                trackAdapter.clearPausedState();
                                                trackAdapter.clearPlayingState();

                                                FeaturedTrackAdapter.currentTrackId = "-1";
                                                FeaturedTrackAdapter.previousTrackId = "-1";
                                                trackAdapter.notifyDataSetChanged();
                                            }

                                            //Trigger dialog player
                                            if (playlistDialog == null) {
                                                playlistDialog = new TrackPlayerDialog();
                                            }

                                            // Unlike play-all, playback starts at the pressed
                                            // position instead of at 0.
                                            playlistDialog.showTrackList(getActivity(), AppCache.featuredTracks, position, 1, new DialogHelper.PlaybackResultListener() {
                                                @Override
                                                public void onResult(int finalPosition, String message, boolean isPlaying) {

                                                    //Release dialog
                                                    if (finalPosition == 0) {
                                                        playlistDialog = null;
                                                        trackAdapter.notifyDataSetChanged();
                                                    }

                                                }
                                            });
                                        }

                                    }
                                }
                            });
                }
                return true;
            }
        });

        try {
            setListHeight(trackListView); //Set height

        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The panel is kept invisible from inflation until showFanList runs with non-null fan
        // data.
        rootView =
                inflater.inflate(R.layout.fragment__tab_featured, container, false);
        playAllButton = (Button) rootView.findViewById(R.id.play_all_button);
        playAllButton.setOnClickListener(playAllClickListener);

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rel_content);

        trackListView = (ListView) rootView.findViewById(R.id.listView);


        fanListView = (ListView) rootView.findViewById(R.id.listViewFanFeatured);
        featuredPanel = (RelativeLayout) rootView.findViewById(R.id.relativeLayout20);
        featuredPanel.setVisibility(View.INVISIBLE);

        // The root view has to hold focus for its key listener to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                Log.i("back", "keyCode: " + keyCode);
                // Back clears the whole back stack, switches to the first tab and stops the inline
                // player, and the event is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.i("back", "onKey Back listener is working!!!");
                    getFragmentManager().popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    ((TabActivity) getActivity()).selectFirstTab();

                    // If no track list has been set up yet, trackAdapter is null and the exception
                    // that results is swallowed here.
                    try {
                        if (trackAdapter.player != null) {
                            trackAdapter.player.stop();
                            trackAdapter.player.release();
                            trackAdapter.player = null;
                        }
                    } catch (Exception e) {

                    }

                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Runs each time the tab's visibility changes, but does work only when it becomes visible. It
     * looks up every view again from the static rootView, which onCreateView must already have
     * assigned.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        //Init variables
        if (isVisibleToUser) { //Fragment is visible


            featuredPanel = (RelativeLayout) rootView.findViewById(R.id.relativeLayout20);

            playAllButton = (Button) rootView.findViewById(R.id.play_all_button);
            playAllButton.setOnClickListener(playAllClickListener);

            contentLayout = (RelativeLayout) rootView.findViewById(R.id.rel_content);
            trackListView = (ListView) rootView.findViewById(R.id.listView);

            fanListView = (ListView) rootView.findViewById(R.id.listViewFanFeatured);
            projectApp = (ProjectApp) getActivity().getApplicationContext();
            String sessionId = projectApp.getCurrentUser().getSessionId();
            String action;
            // An empty session id selects the public path. Otherwise the id is placed in the path;
            // for example, "abc" gives "v2/session/abc/tracks?order=featured&page=1". Both paths
            // always request page 1.
            if (sessionId.equalsIgnoreCase("")) {
                action = "v2/tracks?order=featured&page=1";
            } else {
                action = "v2/session/" + projectApp.getCurrentUser().getSessionId() + "/tracks?order=featured&page=1";

            }

            featuredPanel.setVisibility(View.INVISIBLE);

            // featuredTracks must be non-null for the size checks here and in onFailure.
            if (AppCache.featuredTracks == null) {
                AppCache.featuredTracks = new ArrayList<>();
            }

            //Load track list
            if (AppCache.featuredTracks.size() == 0) {
                if (NetworkUtils.isOnline(AppCache.appContext)) {
                    progressBar = (ProgressBar) rootView.findViewById(R.id.mprogress);
                    progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                            .colors(getResources().getIntArray(R.array.color_progress))
                            .build());
                    setLoading(true);
                    ApiClient.request(this, ApiClient.RequestType.FEATURED, action, null);

                } else {

                    // When the device is offline and the cache is empty, only a toast is shown. No
                    // spinner appears and the list stays empty.
                    Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
                }
            } else {//Load saved track list

                progressBar = (ProgressBar) rootView.findViewById(R.id.mprogress);
                progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                        .colors(getResources().getIntArray(R.array.color_progress))
                        .build());
                setLoading(true);

                // A background thread waits 800 ms while the spinner shows, then posts the redraw
                // to the UI thread, because views may be changed only on that thread.
                Runnable r = new Runnable() { //Delay loading tracks
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {

                            // If the fragment has been detached, getActivity() returns null, the
                            // outer catch swallows the failure and the redraw is skipped.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The views are looked up again because rootView may have
                                        // been replaced by a newer inflation during the delay.
                                        trackListView = (ListView) rootView.findViewById(R.id.listView);
                                        fanListView = (ListView) rootView.findViewById(R.id.listViewFanFeatured);
                                        setLoading(false);
                                        setupTrackList();
                                        // If the fan request has not completed yet, featuredFans
                                        // may be null, and the fan panel then stays hidden.
                                        showFanList();

                                        if (trackAdapter != null) {

                                            trackAdapter.notifyDataSetChanged();

                                        }

                                        if (fanAdapter != null)
                                            fanAdapter.notifyDataSetChanged();


                                    } catch (Exception e) {
                                    }

                                }
                            });
                        } catch (Exception e) {

                        }

                    }
                };
                Thread load = new Thread(r);
                load.start();

            }


        }


    }


}
