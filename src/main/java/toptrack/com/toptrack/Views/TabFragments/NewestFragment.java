/*
 * Requests track pages from ApiClient and gets the replies back through the ResponseCallback
 * methods, where requestMode decides how onSuccess treats each reply. If the cache is empty,
 * onCreateView sends the first request; otherwise it binds the list at once. setupListView then
 * sends a tap to a single-track TrackPlayerDialog, a long press or the play-all button to list
 * playback, and reaching the bottom to a next-page request. nextPage and loadedPages are static,
 * so they outlive a single fragment instance and keep paging across re-creations. Guests get
 * LoginDialog instead of list playback, and the back key pops the whole back stack and selects the
 * first tab.
 */
package toptrack.com.toptrack.Views.TabFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import java.util.ArrayList;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Track;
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
 * Lists the newest tracks in the shared AppCache.newestTracks list. The first page replaces that
 * list, and later pages are appended as the user scrolls to the bottom.
 */
public class NewestFragment extends Fragment implements ResponseCallback{
    /**
     * Assigned only on the online first-page path of onCreateView and otherwise stays null, which
     * setLoading checks for.
     */
    private ProgressBar progressBar = null;
    // 0: first page request, 1: next page request
    private int requestMode = 0;
    private ListView listView;
    private UserTrackAdapter adapter;
    /**
     * Item count at which the last next-page request was sent; onScroll skips the bottom while the
     * count is still the same, so repeated callbacks at the end send one request. onFailure sets
     * it back to 0.
     */
    private int lastScrollPosition;
    /**
     * Non-null while a player dialog is open; a tap is ignored while it is set, and every playback
     * result callback clears it.
     */
    TrackPlayerDialog activeDialog;
    Button playAllButton;
    RelativeLayout contentLayout;
    int loadedPageCount = 0;
    /**
     * Each appended page, in arrival order; a first-page reply adds all of them back after page
     * one. Being static, it survives new fragment instances.
     */
    public static ArrayList<ArrayList<Track>> loadedPages = new ArrayList<>();
    /**
     * Address of the next page, taken from the latest reply; null or "0" means nothing more is
     * fetched, and an empty page sets it to "0".
     */
    private static String nextPage;
    private ProjectApp app;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binds the adapter over AppCache.newestTracks and attaches the tap, long-press and scroll
     * handlers. An empty list shows the overlay message instead of rows.
     */
    private void setupListView() {

        // Removes any earlier overlay first, so a list refilled after an empty state does not keep
        // the message.
        MessageOverlay.removeMessage(contentLayout);
        if (AppCache.newestTracks.size() == 0)
            MessageOverlay.showMessage(contentLayout, getActivity(), getString(R.string.label_newest));

        // A new adapter is built on every call, over whatever list AppCache.newestTracks holds at
        // that moment; onSuccess swaps that list on a first page and so calls this method again.
        adapter = new UserTrackAdapter(getActivity(), AppCache.newestTracks);

        // Setting the adapter to the ListView
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Ad rows are not playable, and a second tap while a dialog is open is ignored.
                if (!AppCache.newestTracks.get(position).isAd() && activeDialog == null) {
                    activeDialog = new TrackPlayerDialog();
                    // Keeps the tapped row so the result callback can write the returned applause
                    // count back to it.
                    selectedPosition = position;
                    activeDialog.showTrack(getActivity(), AppCache.newestTracks.get(position), 3, new DialogHelper.PlaybackResultListener() {
                        @Override
                        public void onResult(int result, String reactionCount, boolean isFave) {
                            // Only result 0 writes the returned count and favourite flag into the
                            // cached track and redraws; any result clears activeDialog so the next
                            // tap can open a player.
                            if (result == 0) {
                                AppCache.newestTracks.get(selectedPosition).setApplauseCount(reactionCount);
                                AppCache.newestTracks.get(position).setFavorited(isFave ? "true" : "false");
                                adapter.notifyDataSetChanged();
                            }
                            activeDialog = null;

                        }
                    });


                }
            }
        });
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {

                if(!AppCache.newestTracks.get(position).isAd()) {
                    DialogHelper.showConfirm(getActivity(), getString(R.string.play_all), "",
                            getString(R.string.yes), getString(R.string.no), new DialogHelper.ChoiceListener() {
                                @Override
                                public void onChoice(int choice) {
                                    // A guest is asked to log in whatever they chose; the static
                                    // LoginDialog.choiceListener, set after show, pops the whole
                                    // back stack and restores the selected tab.
                                    if (app.isGuest()) {
                                        LoginDialog.show(getActivity());
                                        LoginDialog.choiceListener = new DialogHelper.ChoiceListener() {
                                            @Override
                                            public void onChoice(int choice) {
                                                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                                ((TabActivity) getActivity()).restoreSelectedTab();
                                            }
                                        };
                                    } else if (choice == 1) {
                                        // Unlike a tap, a long press reuses an open dialog instead
                                        // of being ignored.
                                        if (activeDialog == null)
                                            activeDialog = new TrackPlayerDialog();

                                        activeDialog.showTrackList(getActivity(), AppCache.newestTracks, position, 3, new DialogHelper.PlaybackResultListener() {
                                            @Override
                                            public void onResult(int result, String reactionCount, boolean isFave) {
                                                if (result == 0) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                                activeDialog = null;
                                            }
                                        });

                                    }
                                }
                            });
                }
                // Returning true consumes the long press, ad rows included, so no item click
                // follows it.
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: rows 20 to 29 visible of 30 gives 20 + 10 = 30, equal to
                // totalItemCount, so the bottom is reached; once lastScrollPosition is 30, further
                // callbacks at that spot send nothing.
                int currentLast = firstVisibleItem + visibleItemCount;
                if (currentLast == totalItemCount && lastScrollPosition != currentLast) {
                    Log.d("Last", "Last");
                    // A null or "0" nextPage means there is no further page, so the bottom is
                    // ignored.
                    if (nextPage == null || nextPage.equalsIgnoreCase("0"))
                        return;
                    // Offline, lastScrollPosition is left unchanged, so every later callback at
                    // the bottom shows the toast and tries again.
                    if (!NetworkUtils.isOnline(AppCache.appContext)) {
                        Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
                    } else {
                        lastScrollPosition = currentLast;
                        String restApiUrl = nextPage;
                        // Makes onSuccess append the response instead of replacing the list.
                        requestMode = 1;
                        ApiClient.request(NewestFragment.this,
                                ApiClient.RequestType.NEWEST,
                                restApiUrl,
                                null);
                    }

                    //you have reached to the bottom of your listview
                }
            }
        });
    }

    @Override
    public void onFailure(ApiClient.RequestType status) {

        Log.d("Response", status.toString());

        // The empty-state message shows only when nothing is cached; a failed next page leaves the
        // current rows in place.
        if (AppCache.newestTracks.size() == 0)
            MessageOverlay.showMessage(contentLayout, getActivity(), getString(R.string.label_newest));

        // A failed page may be asked for again from the same position.
        lastScrollPosition = 0;
        // The progress bar is hidden for either request mode.
        setLoading(false);
    }

    int selectedPosition = 0;
    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        Log.d("Response", model.toString());
        // First page: the cache is replaced with page one, and the stored later pages are
        // re-appended so earlier scrolling is not lost; nextPage then still follows the last of them.
        if (requestMode == 0) {

            this.setLoading(false);
            Tracks tracks = (Tracks) model;
            if (loadedPages.size() == 0)
                nextPage = tracks.getNextPage();
            // AppCache.newestTracks now refers to the list returned by getTracks, and the stored
            // pages are added onto that list.
            AppCache.newestTracks = tracks.getTracks();
            if (loadedPages.size() > 0) {
                for (ArrayList<Track> page : loadedPages) {
                    AppCache.newestTracks.addAll(page);
                }
            }

            // A new adapter is needed because the cache now refers to a different list.
            setupListView();
        }else {

            Tracks tracks = (Tracks) model;
            // In append mode nextPage follows the newest reply, except when the page is empty;
            // then it becomes "0" and onScroll stops requesting.
            nextPage = tracks.getNextPage();
            ArrayList<Track> page = tracks.getTracks();
            if (page.size() > 0) {
                // The page is both stored and appended, so a later first-page reload can rebuild
                // the full list.
                loadedPages.add(page);
                loadedPageCount++;
                AppCache.newestTracks.addAll(page);
                adapter.notifyDataSetChanged();
            }else {
                nextPage = "0";
            }



        }

    }

    /**
     * Shows or hides the progress bar; before onCreateView has assigned the bar, this does
     * nothing.
     */
    public void setLoading(boolean state) {

        if (progressBar != null)
            progressBar.setVisibility((state) ? View.VISIBLE : View.GONE);
    }

    /**
     * Plays the whole cached list from row 0, only for a logged-in user; guests get the same login
     * flow as the long-press path.
     */
    View.OnClickListener playAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (app.isGuest()) {
                LoginDialog.show(getActivity());
                LoginDialog.choiceListener = new DialogHelper.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        ((TabActivity) getActivity()).restoreSelectedTab();
                    }
                };
            } else {
                // A null or empty cache, or an ad in row 0, makes the button do nothing.
                if (AppCache.newestTracks != null && AppCache.newestTracks.size() > 0 && !AppCache.newestTracks.get(0).isAd()) {
                    if (AppCache.newestTracks.size() > 0) {
                        if (activeDialog == null) {
                            activeDialog = new TrackPlayerDialog();
                        }
                        activeDialog.showTrackList(getActivity(), AppCache.newestTracks, 0, 3, new DialogHelper.PlaybackResultListener() {
                            @Override
                            public void onResult(int result, String reactionCount, boolean isFave) {
                                if (result == 0) {
                                    adapter.notifyDataSetChanged();
                                }
                                activeDialog = null;
                            }
                        });

                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_newest, container, false);
        // The root view takes focus so that its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("back", "keyCode: " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.i("back", "onKey Back listener is working!!!");
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((TabActivity) getActivity()).selectFirstTab();
                    // Returning true consumes the back key, so the activity does not handle it as
                    // well.
                    return true;
                } else {
                    return false;
                }
            }
        });
        playAllButton = (Button) rootView.findViewById(R.id.play_all_button);
        playAllButton.setOnClickListener(playAllClickListener);

        // Must be set before the URL is built and before any listener calls isGuest.
        app = (ProjectApp) getActivity().getApplicationContext();

        String url;

        // With no session id the request goes to the plain tracks path; otherwise the id is put
        // into the path. Both URLs ask for page 1 in newest order.
        if (app.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
            url = "v2/tracks?order=newest&page=1";
        }else {
            url = "v2/session/"+app.getCurrentUser().getSessionId()+"/tracks?order=newest&page=1";
        }


        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rel_content);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // A null cache is replaced with an empty list, so the size check below and setupListView
        // never see null.
        if (AppCache.newestTracks == null)
            AppCache.newestTracks = new ArrayList<>();
        // A cached list is shown as it is, with no request. Only an empty cache fetches page one,
        // and offline that path only shows a toast, leaving the list unbound.
        if (AppCache.newestTracks.size() == 0) {


            if (!NetworkUtils.isOnline(AppCache.appContext)) {
                Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
            } else {

                this.progressBar = (ProgressBar) rootView.findViewById(R.id.mprogress);
                this.progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                        .colors(getResources().getIntArray(R.array.color_progress))
                        .build());


                // requestMode is not set here; on a fresh fragment it is 0, so onSuccess treats
                // the reply as page one.
                this.setLoading(true);
                ApiClient.request(this,
                        ApiClient.RequestType.NEWEST, url, null);
            }
        } else {
          setupListView();
        }

        return rootView;
    }


}
