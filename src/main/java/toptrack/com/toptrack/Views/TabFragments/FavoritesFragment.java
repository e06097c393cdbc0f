/*
 * Lists the user's favorite tracks from AppCache.favoriteTracks. The first page comes from the
 * session's favorites URL, and pageMode tells onSuccess to replace the list with it; later pages
 * come from the server's next-page link as the list reaches its end, and are appended. A tap plays
 * one track, a long press asks whether to play the list from that track, and the Play All button
 * plays it from the first track; guests get the login dialog for those two. The back key clears
 * the fragment back stack and switches the host to its first tab.
 */
package toptrack.com.toptrack.Views.TabFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.linkedin.platform.LISessionManager;

import java.util.ArrayList;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Tracks;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.LoginDialog;
import toptrack.com.toptrack.Views.Dialogs.TrackPlayerDialog;
import toptrack.com.toptrack.Views.TabActivity;
import toptrack.com.toptrack.adapters.UserTrackAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

/**
 * Favorites tab. Shows AppCache.favoriteTracks and loads further pages from the server's next-page URL
 * as the list is scrolled to the end. Both the first page and later pages use the NEWEST request
 * type.
 */
public class FavoritesFragment extends Fragment implements ResponseCallback {
    View rootView;
    private ProjectApp app;
    RelativeLayout contentLayout;
    Button playAllButton;
    private ListView listView;
    /**
     * Paging stops when this is null or the string "0"; onSuccess sets "0" when a page comes back
     * empty.
     */
    private String nextPageUrl;
    /**
     * Holds the end position at which the last page was requested, so repeated scroll callbacks at
     * the same end send only one request.
     */
    private int lastLoadedIndex;
    private ProgressBar progressBar = null;
    private int pageMode = 0; // 0 for first time, 1 for next pages
    /**
     * Only one player dialog exists at a time; each result listener sets this back to null so the
     * next action can create one.
     */
    TrackPlayerDialog dialog;
    private UserTrackAdapter adapter;
    
    /**
     * A new adapter is built over the current list on each call, and the click and paging code
     * below refreshes this same adapter. A failure to load the empty-list message is ignored.
     */
    private void setupList() {
        MessageOverlay.removeMessage(contentLayout);
        if (AppCache.favoriteTracks.size() == 0) {
            contentLayout = (RelativeLayout) rootView.findViewById(R.id.rel_content);
            try {
                String message = getActivity().getResources().getString(R.string.label_favorites);
                if (contentLayout != null)
                    MessageOverlay.showMessage(contentLayout, getActivity(), message);
            } catch (Exception e) {
                
            }
        }
        adapter = new UserTrackAdapter(getActivity(), AppCache.favoriteTracks);
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on ad rows are ignored.
                if (!AppCache.favoriteTracks.get(position).isAd()) {
                    // A tap while a player dialog is open is ignored, unlike the long-press and
                    // Play All paths, which reuse the open dialog.
                    if (dialog == null) {
                        dialog = new TrackPlayerDialog();
                        dialog.showTrack(getActivity(), AppCache.favoriteTracks.get(position), 2,
                                new DialogHelper.PlaybackResultListener() {
                                    
                                    @Override
                                    public void onResult(int result, String actionId, boolean playlistUpdated) {
                                        
                                        // Only result 0 refreshes the rows, but the dialog is
                                        // always released.
                                        if (result == 0) {
                                            adapter.notifyDataSetChanged();
                                        }
                                        dialog = null;
                                        
                                    }
                                });
                    }
                }
            }
        });
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                
                // Guests are sent to login before the ad check, so a long press on any row shows
                // it.
                if (app.isGuest()) {
                    LoginDialog.show(getActivity());
                } else if (!AppCache.favoriteTracks.get(position).isAd()) {
                    
                    DialogHelper.showConfirm(getActivity(), getString(R.string.play_all), "", getString(R.string.yes),
                            getString(R.string.no), new DialogHelper.ChoiceListener() {

                                @Override
                                public void onChoice(int choice) {
                                    // Only choice 1 starts playback; any other choice just closes
                                    // the confirmation.
                                    if (choice == 1) {
                                        if (dialog == null) {
                                            dialog = new TrackPlayerDialog();
                                        }
                                        dialog.showTrackList(getActivity(), AppCache.favoriteTracks, position, 2,
                                                new DialogHelper.PlaybackResultListener() {

                                                    @Override
                                                    public void onResult(int result, String actionId, boolean playlistUpdated) {

                                                        if (result == 0) {
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                        dialog = null;
                                                    }
                                                });
                                    }
                                }
                            });

                }
                // Returning true consumes the long press, so no tap event follows it.
                return true;
            }
        });
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
                // For example, with firstVisibleItem 10, visibleItemCount 8 and totalItemCount 18,
                // loadedItems is 18, so the end is reached. A request is sent unless 18 was
                // already requested, and then not again until the list grows.
                int loadedItems = firstVisibleItem + visibleItemCount;
                if (loadedItems == totalItemCount) {
                    if (lastLoadedIndex != loadedItems) {
                        Log.d("Last", "Last");
                        if (nextPageUrl != null && !nextPageUrl.equalsIgnoreCase("0")) {
                            if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                                // The index is recorded before the request, so callbacks that
                                // arrive while it is in flight do not send it again.
                                lastLoadedIndex = loadedItems;
                                pageMode = 1;
                                ApiClient.request(FavoritesFragment.this, ApiClient.RequestType.NEWEST, nextPageUrl,
                                        null);
                            } else {
                                Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Playback always starts at index 0 of the cached list. Guests get the login dialog, and an
     * empty list does nothing.
     */
    View.OnClickListener playAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
            if (app.isGuest()) {
                LoginDialog.show(getActivity());
            } else if (AppCache.favoriteTracks != null && AppCache.favoriteTracks.size() > 0) {
                if (AppCache.favoriteTracks != null && AppCache.favoriteTracks.size() > 0) {
                    if (dialog == null) {
                        dialog = new TrackPlayerDialog();
                    }
                    
                    dialog.showTrackList(getActivity(), AppCache.favoriteTracks, 0, 2,
                            new DialogHelper.PlaybackResultListener() {
                                
                                @Override
                                public void onResult(int result, String actionId, boolean playlistUpdated) {
                                    
                                    if (result == 0) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    dialog = null;
                                }
                            });
                    
                }
                
            }
        }
    };
    
    /**
     * The cache and paging state are reset, so a fresh first page is fetched. With an empty
     * session id, nothing is requested and the list gets no adapter.
     */
    public void loadFavorites() {
        AppCache.favoriteTracks = new ArrayList<>();
        pageMode = 0;
        lastLoadedIndex = 0;
        if (!app.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
            String favoritesUrl = "v2/session/"+app.getCurrentUser().getSessionId()+"/favorites";
            if (AppCache.favoriteTracks==null) AppCache.favoriteTracks=new ArrayList<>();
            if (AppCache.favoriteTracks.size() == 0) {
                if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                    // This is where progressBar is assigned; setLoading in onSuccess and onFailure
                    // relies on this path having run.
                    progressBar = (ProgressBar) rootView.findViewById(R.id.mprogress);
                    
                    progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                            .colors(getResources().getIntArray(R.array.color_progress)).build());
                    setLoading(true);
                    ApiClient.request(this, ApiClient.RequestType.NEWEST, favoritesUrl, null);
                }else{
                    Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
                }
            } else
                setupList();
        }
    }
    
    @Override
    public void onFailure(ApiClient.RequestType requestType) {
        Log.d("Response", requestType.toString());
        // The message appears only when nothing is loaded, so a failed later page keeps the rows
        // already shown.
        if (AppCache.favoriteTracks.size() == 0) {
            MessageOverlay.showMessage(contentLayout, getActivity(), getString(R.string.label_favorites));
        }
        // A failed page may be asked for again from the same position.
        lastLoadedIndex = 0;
        setLoading(false);
        
    }
    
    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel response) {
        Log.d("Response", response.toString());
        // pageMode goes back to 0 only in loadFavorites, so every response after the first paged
        // request is appended.
        if (pageMode == 0) {
            setLoading(false);
            Tracks data = (Tracks) response;
            nextPageUrl = data.getNextPage();
            AppCache.favoriteTracks = data.getTracks();
            setupList();
        } else {
            Tracks tracks = (Tracks) response;
            nextPageUrl = tracks.getNextPage();
            // An empty page ends paging by setting the "0" marker, even when the server sent a
            // next link.
            if (tracks.getTracks().size() > 0) {
                AppCache.favoriteTracks.addAll(tracks.getTracks());
                
                // This refreshes the adapter that setupList created for the first page.
                adapter.notifyDataSetChanged();
            }else{
                nextPageUrl = "0";
            }
        }
    }
    
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode)
        {
            default:
                // Every request code is forwarded to the LinkedIn session manager, so its login
                // flow can complete here.
                LISessionManager.getInstance(AppCache.appContext).onActivityResult(getActivity(), requestCode,
                        responseCode, intent);
                break;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_favorites, container, false);
        // The root view must hold focus for the key listener below to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("back", "keyCode: " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.i("back", "onKey Back listener is working!!!");
                    // This pops the whole back stack and switches the host TabActivity to its
                    // first tab. Returning true stops the default back handling.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((TabActivity) getActivity()).selectFirstTab();
                    return true;
                }
                
                return false;
            }
        });
        // app must be assigned before loadFavorites, which reads the current user's session id.
        app = (ProjectApp) getActivity().getApplicationContext();
        playAllButton = (Button) rootView.findViewById(R.id.play_all_button);
        playAllButton.setOnClickListener(playAllClickListener);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rel_content);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // Loading runs after listView and contentLayout are found, because setupList and the
        // overlay code use them.
        loadFavorites();
        return rootView;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home item is reported as handled, and nothing is done for it here.
        return id == android.R.id.home;
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
}
