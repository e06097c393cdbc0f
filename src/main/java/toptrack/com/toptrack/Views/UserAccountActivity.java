/*
 * Shows a user's profile and, for roles other than "Fan", that user's tracks. onCreate fills the
 * name and applause from intent extras and, when a network is available, requests a URL taken from
 * the JSON in the "links" extra. onSuccess parses the response as UserWithTracks and fills the
 * same views in one of two ways chosen by the "role" extra: artists get upload count, applause and
 * website, while fans get fan status and share count in the upload and website views. Tapping a
 * track opens a player dialog whose result is written back into that track. LogOut asks for
 * confirmation before clearing stored preferences and returning to the login screen.
 */
package toptrack.com.toptrack.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.UserWithTracks;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.TrackPlayerDialog;
import toptrack.com.toptrack.adapters.UserTrackAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class UserAccountActivity extends BaseActivity implements ResponseCallback {
    ListView listView;

    ArrayList<Track> tracks;

    ImageView avatarView;
    TextView nameView;
    TextView uploadedTracksView;
    TextView applauseView;
    TextView websiteView;
    private ImageLoader imageLoader;
    ProgressBar progressBar = null;
    /**
     * Non-null while a player dialog is open; the click handler uses it so that only one dialog
     * can exist at a time.
     */
    TrackPlayerDialog trackDialog;

    /**
     * commit() writes synchronously, so preferences are cleared before either activity finishes.
     * The activity held in AppCache.tabActivity is finished as well.
     */
    private void logOut() {
        Intent intent = new Intent(UserAccountActivity.this, LoginActivity.class);
        startActivity(intent);
        SharedPreferences prefs = getSharedPreferences("prefs_toptracks_app", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        finish();
        AppCache.tabActivity.finish();
    }

    private void setupList() {
        // Uses the tracks list set by onSuccess, so it is only called after a non-Fan response has
        // arrived.
        listView.setAdapter(new UserTrackAdapter(this, tracks));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Only one player dialog runs at a time. trackDialog is cleared on any result
                // code, so the next click can open a player; only code 0 writes the track back.
                if (trackDialog == null) {
                    trackDialog = new TrackPlayerDialog();
                    trackDialog.showTrack(UserAccountActivity.this, tracks.get(position), 5, new DialogHelper.PlaybackResultListener() {
                        @Override
                        public void onResult(int code, String applauseCount, boolean favorite) {
                            trackDialog = null;
                            if (code == 0) {
                                tracks.get(position).setApplauseCount(applauseCount);
                                // The favourite flag is stored on the track as the string "true"
                                // or "false".
                                tracks.get(position).setFavorited(favorite ? "true" : "false");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Public with a single View parameter, the form Android needs for a click handler named in a
     * layout; logOut runs only when the dialog reports choice 0.
     */
    public void LogOut(View view) {
        DialogHelper.showConfirm(this, this.getResources().getString(R.string.title_logout), this.getResources().getString(R.string.message_logout), this.getResources().getString(R.string.no), this.getResources().getString(R.string.yes), new DialogHelper.ChoiceListener() {
            @Override
            public void onChoice(int which) {
                if (which == 0) {
                    logOut();
                }
            }
        });
    }

    @Override
    public void onFailure(ApiClient.RequestType type) {
        Log.d("Response", type.toString());
        showProgress(false);
    }

    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        switch (type) {
            case USER_SEARCHED_TRACKS:
                // The role is read again from the intent, so the response is handled by the same
                // rule that chose which link to request in onCreate.
                if (!getIntent().getStringExtra("role").equalsIgnoreCase("Fan")) {
                    UserWithTracks user = (UserWithTracks) model;
                    tracks = user.getUserTracks();
                    uploadedTracksView.setText("Upload tracks " + tracks.size());
                    applauseView.setText("Combined applause: " + user.getCombinedApplauseCount());
                    // An empty website string is shown as "--".
                    websiteView.setText((!user.getWebsite().equalsIgnoreCase("") ? user.getWebsite() : "--"));
                    imageLoader = ImageLoader.getInstance();
                    try {
                        // The avatar bypasses Picasso's memory cache for both reading and storing,
                        // so a fresh copy is fetched each time. Because the result goes to a
                        // Target whose placeholder and failure callbacks are empty, the view is
                        // only changed when a bitmap actually loads.
                        Picasso.with(this).load(user.getAvatarImages().getString("small")).placeholder(R.drawable.user_image).error(R.drawable.user_image).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                avatarView.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
                    } catch (JSONException e) {
                        // A missing "small" entry in the avatar images is only logged; the rest of
                        // the profile and the list are still set up.
                        e.printStackTrace();
                    }

                    setupList();
                } else {
                    UserWithTracks user = (UserWithTracks) model;
                    // The fan branch never builds a track list, so the list view stays empty and
                    // tapping is not wired up.
                    uploadedTracksView.setText("Fan Status: " + user.getFanStatus());
                    websiteView.setTextColor(Color.BLACK);
                    websiteView.setText("Total shares: " + user.getUniqueShareSize());
                    try {
                        Picasso.with(this).load(user.getAvatarImages().getString("small")).placeholder(R.drawable.user_image).error(R.drawable.user_image).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                avatarView.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for both roles, so the progress bar is hidden once any USER_SEARCHED_TRACKS
                // response arrives.
                showProgress(false);
                break;
        }
    }

    public void showProgress(final boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        avatarView = (ImageView) findViewById(R.id.iv_profile);
        nameView = (TextView) findViewById(R.id.tv_name_user);
        uploadedTracksView = (TextView) findViewById(R.id.tv_uploaded_tracks);
        applauseView = (TextView) findViewById(R.id.tv_conbined_applause);
        websiteView = (TextView) findViewById(R.id.tv_web);
        listView = (ListView) findViewById(R.id.listAccount);

        Intent intent = getIntent();
        JSONObject jsonObject;
        String links = intent.getStringExtra("links");

        nameView.setText(intent.getStringExtra("name"));
        applauseView.setText("Combined applause: " + intent.getStringExtra("combinedapplause"));
        // Defaults to 0 when the extra is absent, which makes a non-Fan user take the "tracks"
        // link.
        int trackCount = intent.getIntExtra("tracks", 0);

        if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
            // The progress bar is only looked up in this branch; offline no request is sent, so no
            // callback can reach showProgress while it is still null.
            progressBar = (ProgressBar) findViewById(R.id.mprogress);
            progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
                    .colors(getResources().getIntArray(R.array.color_progress))
                    .build());
            showProgress(true);

            try {
                if (!intent.getStringExtra("role").equalsIgnoreCase("Fan")) {
                    // The chosen link depends on the track count: with 0 tracks the "tracks" link
                    // is requested, with 3 tracks the "artist" link; both responses are read as
                    // UserWithTracks in onSuccess.
                    if (trackCount == 0) {
                        jsonObject = new JSONObject(links);
                        ApiClient.request(this, ApiClient.RequestType.USER_SEARCHED_TRACKS, jsonObject.getString("tracks"), null);
                    } else {
                        jsonObject = new JSONObject(links);
                        ApiClient.request(this, ApiClient.RequestType.USER_SEARCHED_TRACKS, jsonObject.getString("artist"), null);//get artist link
                    }
                } else {
                    jsonObject = new JSONObject(links);
                    ApiClient.request(this, ApiClient.RequestType.USER_SEARCHED_TRACKS, jsonObject.getString("tracks"), null);
                    // Fan fields are filled at once from extras and then overwritten with the
                    // response values when onSuccess runs.
                    uploadedTracksView.setText("Fan Status: " + intent.getStringExtra("fanstatus"));
                    websiteView.setTextColor(Color.BLACK);
                    // Without a totalshares extra the website view keeps its layout text until the
                    // response arrives.
                    if (intent.getStringExtra("totalshares") != null) {
                        websiteView.setText("Total shares: " + intent.getStringExtra("totalshares"));
                    }
                }
            } catch (JSONException e) {
                // A malformed links string or a missing key leaves no request in flight, so the
                // progress bar is hidden here instead of in a callback.
                showProgress(false);
                e.printStackTrace();
            }

        } else {
            Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }
}
