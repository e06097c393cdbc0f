/*
 * Shows the music genres kept in AppCache.categories as a grid, and opens TrendingActivity for the
 * genre tapped. The categories are fetched with a DISCOVER request to "tracks/today" only when the
 * cache is empty, or in onStart when needsReload is set; otherwise the cached list is shown
 * without network access. A DISCOVER success stores the categories, fills the grid and then sends
 * a PROFILE request, whose result updates the app's current user. On view creation it also shows a
 * welcome dialog on the first run and sends the push token to the server until a registration
 * succeeds.
 */
package toptrack.com.toptrack.Views.TabFragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.app.toptrack.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.DiscoverData;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.FlurryEvents;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseFragment;
import toptrack.com.toptrack.Views.Dialogs.BlurDialogWelcomeMessage;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.TrendingActivity;
import toptrack.com.toptrack.adapters.GenreGridAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

/**
 * ApiClient calls back into onSuccess and onFailure, and the switch in onSuccess tells DISCOVER
 * and PROFILE results apart.
 */
public class DiscoverFragment extends BaseFragment implements ResponseCallback {
    View rootView;
    RelativeLayout contentLayout;
    private ProgressBar progressBar = null;
    private GridView gridView;
    /**
     * Static, so it is shared by every instance; onStart clears it and fetches the categories
     * again when it is true.
     */
    static public boolean needsReload = false;
    /**
     * Holds the last tapped cell, so a rebuilt grid scrolls back to where the user left.
     */
    int selectedPosition = 0;
    
    /**
     * The adapter is set even when the list is empty, so the grid is cleared and the hint overlay
     * sits over it.
     */
    private void populateGrid() {
        MessageOverlay.removeMessage(contentLayout);
        if (AppCache.categories.size() == 0) {
            MessageOverlay.showMessage(contentLayout, getActivity(), getString(R.string.label_choose_catgorie));
        }
        gridView.setAdapter(new GenreGridAdapter(getActivity(), AppCache.categories));
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                Intent intent = new Intent(getActivity(), TrendingActivity.class);
                // For example, adUnitId "abc" and genre id 5 give
                // "v2/session/abc/tracks?genre_id=5&page=1"; the page is always 1.
                intent.putExtra("links", "v2/session/"+AppCache.adUnitId+"/tracks?genre_id="+
                AppCache.categories.get(position).getGenreId()+"&page=1");
                
                // The genre id becomes a String here by concatenation with the empty string.
                intent.putExtra("id", "" + AppCache.categories.get(position).getGenreId());
                intent.putExtra("genre", AppCache.categories.get(position).getGenre());
                startActivity(intent);
                FlurryEvents.logCategorySelected(AppCache.categories.get(position).getGenre());
            }
        });
        
        gridView.smoothScrollToPosition(selectedPosition);
    }
    
    @Override
    public void onFailure(ApiClient.RequestType requestType) {
        // The hint is shown only when nothing is cached, so a failed PROFILE request after a
        // successful DISCOVER leaves the grid as it is.
        if (AppCache.categories.size() == 0) {
            MessageOverlay.showMessage(contentLayout, getActivity(), getString(R.string.label_choose_catgorie));
        }
        Log.d("Response", requestType.toString());
        setLoading(false);
    }
    
    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel response) {
        switch (requestType) {
            case PROFILE:
                
                User user = (User) response;
                
                // The user is stored only when the status is "ok". An empty session id from the
                // server is replaced first by adUnitId and otherwise by the current user's id, so
                // the stored user keeps a session.
                if (user.getStatus().equalsIgnoreCase("ok")) {
                    if (user.getSessionId().equalsIgnoreCase("")) {
                        if (!AppCache.adUnitId.equalsIgnoreCase("")) {
                            user.setSessionId(AppCache.adUnitId);
                        } else if (!app.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
                            user.setSessionId(app.getCurrentUser().getSessionId());
                        }
                    }
                    app.setUser(user);
                }
                
                break;
            
            case DISCOVER:
                Log.d("Response", response.toString());
                setLoading(false);
                // The cached list is replaced, so the grid and later views see only the newest
                // categories.
                AppCache.categories = ((DiscoverData) response).getCategories();
                populateGrid();
                
                if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                    // Both cache fields are set from the current user's session before the profile
                    // URL is built from adUnitId.
                    AppCache.sessionId = AppCache.adUnitId = app.getCurrentUser().getSessionId();
                    ApiClient.request(this, ApiClient.RequestType.PROFILE,
                            "/v2/session/"+AppCache.adUnitId+"/profile", null);
                }
                
                break;
        }
        
    }
    
    /**
     * progressBar is assigned only where a DISCOVER fetch starts, in onCreateView and onStart.
     */
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        rootView = inflater.inflate(R.layout.fragment_tab_discover, container, false);
        getFragmentManager().beginTransaction().addToBackStack(null);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rel_content);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        
        // This null guard must run before the size check below.
        if (AppCache.categories == null)
            AppCache.categories = new ArrayList<>();
        // Only an empty cache triggers a network fetch. The result comes back through onSuccess,
        // which calls populateGrid.
        if (AppCache.categories.size() == 0) {
            if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                progressBar = (ProgressBar) rootView.findViewById(R.id.mprogress);
                
                progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                        .colors(getResources().getIntArray(R.array.color_progress)).build());
                setLoading(true);
                ApiClient.request(this, ApiClient.RequestType.DISCOVER, "tracks/today", null);
            } else {
                Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
            }
        } else {
            populateGrid();
        }
        
        // The flag is set before the dialog is scheduled, so the welcome is tried only once, even
        // if the screen is left before the delay ends.
        if (!app.isWelcomeShown()) {
            app.setWelcomeShown(true);
            
            // Show the welcome dialog shortly after the view is created
            Runnable r = new Runnable() {
                
                public void run() {
                    
                    try {
                        // The delay runs on a separate thread, so the UI thread is not held for
                        // the 600 ms.
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    // Posted to the view, as the fragment may have left its activity meanwhile;
                    // a screen the user has left gets no dialog.
                    rootView.post(new Runnable() {
                        
                        public void run() {
                            
                            if (!isResumed()) {
                                return;
                            }
                            BlurDialogWelcomeMessage fragment = BlurDialogWelcomeMessage.newInstance();
                            fragment.callback = new DialogHelper.ChoiceListener() {
                                
                                @Override
                                public void onChoice(int choice) {
                                    
                                }
                            };
                            // The activity's support fragment manager hosts the dialog under the
                            // tag "dialog".
                            fragment.show(getActivity().getSupportFragmentManager(), "dialog");
                            
                        }
                    });
                }
            };
            
            Thread mythread = new Thread(r);
            mythread.start();
        }
        if (!app.isPushRegistered()) {
            
            // Any exception in this block skips registration silently. The flag then stays false,
            // so it is tried again the next time the view is created.
            try {
               
                if (!FirebaseInstanceId.getInstance().getToken().toString().equalsIgnoreCase("null")) {
                    RequestParams params = new RequestParams();
                    params.add("device[token]", FirebaseInstanceId.getInstance().getToken().toString());
                    params.add("device[platform]", "Android");
                    ApiClient.post("v2/session/"+app.getCurrentUser().getSessionId()+"/push_setup",
                            params, new AsyncHttpResponseHandler() {
                                
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    
                                    // Only a successful post marks push as registered; a failed
                                    // post changes nothing, so it is tried again later.
                                    app.setPushRegistered(true);
                                }
                                
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                        Throwable error) {
                                    
                                }
                            });
                }
            } catch (Exception e) {
                
            }
        }
        
        return rootView;
    }
    
    @Override
    public void onStart() {
        
        super.onStart();
        
        // The flag is cleared first, so one request to reload leads to exactly one fetch, even
        // when there is no connection.
        if (needsReload) {
            needsReload = false;
            if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                progressBar = (ProgressBar) rootView.findViewById(R.id.mprogress);
                
                progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                        .colors(getResources().getIntArray(R.array.color_progress)).build());
                setLoading(true);
                ApiClient.request(this, ApiClient.RequestType.DISCOVER, "tracks/today", null);
            } else {
                Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_SHORT).show();
            }
            
        }
        
    }
    
}
