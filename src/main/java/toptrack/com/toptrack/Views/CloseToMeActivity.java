/*
 * Three fields are shared by the scroll listener, the range dialog and the response callback.
 * appendMode decides whether a CLOSE_TO_ME response replaces the list (0) or extends it (1).
 * nextCursor holds the server's next-page value, where "0" means no more pages, and lastScrollEnd
 * keeps one list end from requesting a page twice. Picking a range sets appendMode to 0, and
 * requestNearbyUsers resets lastScrollEnd, so a new search starts paging from scratch. Each
 * onStart builds a fresh location service and tracker, and onStop stops both.
 */
package toptrack.com.toptrack.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.util.ArrayList;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Model.Users;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.AppLocationService;
import toptrack.com.toptrack.Utils.GeocoderHelper;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.adapters.UserAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;
import toptrack.com.toptrack.location.LocationTracker;

/**
 * Lists users near the device's postal code within a chosen radius. Flow: onStart starts location
 * tracking, the first fix is reverse-geocoded by ZipCodeHandler, that calls requestNearbyUsers,
 * results arrive in onSuccess, and further pages are requested when the list is scrolled to its
 * end.
 */
public class CloseToMeActivity extends BaseActivity implements ResponseCallback {

    ListView listView;
    ProgressBar progressBar = null;
    ArrayList<User> users;
    AppLocationService locationService;
    LocationTracker locationTracker;
    TextView rangeText, titleText;
    /**
     * Radius in miles, sent as text in the query string; it starts as "100", the same value the
     * "100 miles" option sets.
     */
    String radius = "100";
    /**
     * Holds the postal code that ZipCodeHandler stores from the geocoder, and is read by every
     * requestNearbyUsers call.
     */
    String zipCode = "";
    /**
     * Row count (first visible plus visible) at the moment the last page request was sent;
     * onScroll compares against it so each list end asks for at most one page.
     */
    private int lastScrollEnd;
    /**
     * Set from each CLOSE_TO_ME response and passed to ApiClient.request where requestNearbyUsers
     * passes its path; "0" stops further paging.
     */
    private String nextCursor;
    /**
     * 0 makes onSuccess replace the list and rebuild the adapter; 1 makes it append to the
     * existing list.
     */
    private int appendMode = 0;
    /**
     * Assigned only in onCreate, and only when the signed-in user's role is Fan.
     */
    private User currentUser;

    private UserAdapter adapter;

    /**
     * Checks only the GPS provider and shows a non-cancelable prompt if it is off; "Yes" opens the
     * system location settings, "Close" just dismisses. Location tracking in onStart goes ahead
     * either way.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Toptrack needs GPS for get best results in close to me feature, please turn on GPS in settings.")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(viewIntent);
                        }
                    })
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void setupListeners() {
        // A new adapter is built over the current users list on each call; onSuccess calls this
        // after every replacing response, so the adapter always wraps the list object just
        // assigned, and later appends change that same list.
        adapter = new UserAdapter(this, CloseToMeActivity.this, users, app);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                Intent intent = new Intent(CloseToMeActivity.this, UserAccountActivity.class);
                // Rows are read from users by position, which matches the adapter because both
                // refer to the same list.
                String jsonString = users.get(position).getLinks().toString();
                intent.putExtra("links", jsonString);
                intent.putExtra("name", users.get(position).getUsername().toString());
                intent.putExtra("combinedapplause", String.valueOf(users.get(position).getCombinedApplauseCount()));
                intent.putExtra("web", users.get(position).getWebsite());
                // The role extra is always "fan", whatever the tapped user's role.
                intent.putExtra("role", "fan");
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                /* */
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // True once the last row is visible at a new end. For example, with 20 rows, the
                // first visible at 12 and 8 visible, 12 + 8 = 20 equals the total; lastScrollEnd
                // becomes 20, and later scroll events at that end are skipped until the list
                // grows.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (lastScrollEnd != (firstVisibleItem + visibleItemCount))) {
                    Log.d("Last", "Last");
                    // A cursor of "0" means the server, or an empty appended page, has signalled
                    // no more results.
                    if (!nextCursor.equalsIgnoreCase("0")) {
                        if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                            // lastScrollEnd is recorded only when a request is really sent, so an
                            // offline attempt is tried again, with another toast, on later scroll
                            // events at the same end.
                            lastScrollEnd = (firstVisibleItem + visibleItemCount);
                            // Switches onSuccess to the append branch for the response to this
                            // page request.
                            appendMode = 1;
                            ApiClient.request(CloseToMeActivity.this, ApiClient.RequestType.CLOSE_TO_ME, nextCursor, null);
                        } else {
                            Toast.makeText(CloseToMeActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        });
    }

    /**
     * Only the tv_range view is handled; clicks from other ids do nothing.
     */
    public void OnClickCloseToMe(final View view) {

        switch (view.getId()) {

            case R.id.tv_range: {
                // show alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(CloseToMeActivity.this);

                builder.setTitle("Select range");
                // The index of each label maps to the radius the switch below sets; for example,
                // index 3, "25 miles", sets radius "25".
                final String[] rangeOptions = new String[]{"1 mile", "5 miles", "10 miles", "25 miles", "50 miles", "100 miles", "200 miles", "300 miles", "400 miles", "500 miles", "1000 miles"};
                builder.setItems(rangeOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each case shows the chosen label, sets the radius, forces replace mode
                        // and runs a new search, so even picking the current range fetches again.
                        switch (which) {

                            case 0: {

                                rangeText.setText(rangeOptions[0]);
                                radius = "1";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 1: {
                                rangeText.setText(rangeOptions[1]);
                                radius = "5";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 2: {
                                rangeText.setText(rangeOptions[2]);
                                radius = "10";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 3: {
                                rangeText.setText(rangeOptions[3]);
                                radius = "25";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 4: {
                                rangeText.setText(rangeOptions[4]);
                                radius = "50";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 5: {
                                rangeText.setText(rangeOptions[5]);
                                radius = "100";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 6: {
                                rangeText.setText(rangeOptions[6]);
                                radius = "200";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 7: {
                                rangeText.setText(rangeOptions[7]);
                                radius = "300";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 8: {
                                rangeText.setText(rangeOptions[8]);
                                radius = "400";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 9: {
                                rangeText.setText(rangeOptions[9]);
                                radius = "500";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }

                            case 10: {
                                rangeText.setText(rangeOptions[10]);
                                radius = "1000";
                                appendMode = 0;
                                requestNearbyUsers();
                                break;
                            }
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }


    /*********
     Callback
     *********/

    @Override
    public void onFailure(ApiClient.RequestType type) {
        Log.d("Response", type.toString());
        // Hides the spinner after any failed request, including a failed page load.
        setLoading(false);

        // showLocalFansNotice is cleared before the dialog is shown, so the local-fans notice
        // appears at most once until something sets it again.
        if (AppCache.showLocalFansNotice) {
            AppCache.showLocalFansNotice = false;
            DialogHelper.showMessage(CloseToMeActivity.this, getString(R.string.local_fan_dialog2), getString(R.string.local_fans_text), getString(R.string.btn_close));
        }

    }

    /*********
     Callback
     *********/

    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        // Only CLOSE_TO_ME responses are handled; any other type is ignored.
        switch (type) {


            case CLOSE_TO_ME: {
                // Replace mode: a first load, a new postal code or a new range.
                if (appendMode == 0) {
                    nextCursor = ((Users) model).getNextPage();
                    // users now points to the new list; the adapter built earlier still holds the
                    // old one until setupListeners runs below.
                    users = ((Users) model).getSortedUsers();
                    User userCurrent = app.getCurrentUser();
                    int userIndex = -1;
                    // Linear scan for the signed-in user by id, compared without regard to case;
                    // only the first match is removed, and if none is found the list stays as it
                    // is.
                    for (int i = 0, size = users.size(); i < size; i++) {
                        User user = users.get(i);
                        if (user.getId().equalsIgnoreCase(userCurrent.getId())) {
                            userIndex = i;
                            break;
                        }
                    }
                    if(userIndex != -1){
                        users.remove(userIndex);
                    }
                    RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.rel_content);
                    // Any overlay left from an earlier empty result is cleared before deciding
                    // whether to show one again.
                    MessageOverlay.removeMessage(contentLayout);
                    // An empty result shows the overlay label and, once, the dialog2 notice; a
                    // non-empty result shows the dialog1 notice instead. Both branches clear the
                    // flag so the notice does not repeat.
                    if (users.size() == 0) {
                        MessageOverlay.showMessage(contentLayout, this, getString(R.string.label_closetome));
                        if (AppCache.showLocalFansNotice) {
                            AppCache.showLocalFansNotice = false;
                            DialogHelper.showMessage(CloseToMeActivity.this, getString(R.string.local_fan_dialog2), getString(R.string.local_fans_text), getString(R.string.btn_close));
                        }
                    } else if (AppCache.showLocalFansNotice) {
                            AppCache.showLocalFansNotice = false;
                    DialogHelper.showMessage(CloseToMeActivity.this, getString(R.string.local_fan_dialog1), getString(R.string.local_fans_text), getString(R.string.btn_close));
                    }


                    // Rebuilds the adapter over the new list and wires click and scroll listeners
                    // again.
                    setupListeners();
                    setLoading(false);
                } else {

                    // Append mode: the cursor is updated first, then the new page is added to the
                    // same list the adapter holds.
                    nextCursor = ((Users) model).getNextPage();
                    if (((Users) model).getSortedUsers().size() > 0) {
                        users.addAll(((Users) model).getSortedUsers());
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page forces "0", so scrolling stops requesting even if the
                        // server sent back a cursor.
                        nextCursor = "0";
                    }
                }
            }
            break;
        }
    }

    public void setLoading(boolean visible) {
        // progressBar is assigned in onStart, so every caller relies on onStart having run first.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /*********
     METHODS
     *********/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_closetome);

        // AppBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        rangeText = (TextView) findViewById(R.id.tv_range);
        listView = (ListView) findViewById(R.id.listClosetome);

        titleText = (TextView) findViewById(R.id.tv_title_close_to_me);

        // The title is chosen only for the Fan role, by whether a fan account exists; other roles
        // keep the layout's title.
        if (app.getCurrentUser().getRole().equalsIgnoreCase("Fan")) {
            currentUser = app.getCurrentUser();
            if (!currentUser.getHasFanAccount()) {
                titleText.setText(getString(R.string.text_title_close_to_me2));
            }else{
                titleText.setText(getString(R.string.text_title_close_to_me));

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Location updates are stopped before going back.
                locationService.stopLocationUpdates();
                onBackPressed();

                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The GPS prompt is checked every time the screen starts, not only on first creation.
        checkGpsEnabled();

        progressBar = (ProgressBar) findViewById(R.id.mprogress);
        // Forces replace mode, so the first response after returning rebuilds the list.
        appendMode = 0;

        progressBar.setIndeterminateDrawable(
                new FoldingCirclesDrawable.Builder(this)
                        .colors(getResources().getIntArray(R.array.color_progress))
                        .build());

        // New service and tracker on each start; onStop stopped the previous ones.
        locationService = new AppLocationService(this);

        locationTracker = new LocationTracker(this);
        locationTracker.setCallback(new LocationTracker.Callback() {
            @Override
            public void onUpdate() {

                Location location = locationTracker.getLastLocation();

                // On the first non-null fix, the spinner shows, the position is geocoded, and
                // tracking stops, so each start triggers one postal-code lookup.
                if (location != null) {
                    setLoading(true);
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    GeocoderHelper.lookupPostalCode(latitude, longitude, getApplicationContext(), new ZipCodeHandler());

                    locationTracker.stopTracking();

                } else {
                    // With no fix, the dialog shown depends on whether the GPS provider is on: off
                    // asks the user to enable it, on reports a provider problem.
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!enabled) {
                        showEnableGpsDialog();
                    } else {
                        showLocationError();
                    }
                    setLoading(false);
                }

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location updates stop whenever the screen is hidden; onStart creates a new service and
        // tracker on return.
        locationService.stopLocationUpdates();
        locationTracker.stopTracking();
    }

    public void showLocationError() {
        // The only button, labelled "Close", opens the system location settings rather than just
        // closing.
        AlertDialog.Builder builder = new AlertDialog.Builder(CloseToMeActivity.this);
        builder.setTitle("LOCATION");
        builder.setMessage("There is a problem with your location provider.");
        builder.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                    }
                });

        builder.show();
    }

    public void showEnableGpsDialog() {
        // "Settings" opens the system location settings; "Cancel" only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(CloseToMeActivity.this);
        builder.setTitle("SETTINGS");
        builder.setMessage("Enable Location Provider! Go to settings menu?");
        builder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Starts a new search, which replaces the list only when appendMode is 0, with the current
     * postal code, radius and the user's role, for example
     * "v2/session/<session>/users?postal_code=<zip>&radius=25&role=<role>". When offline it only
     * shows a toast and leaves the loading state as it is.
     */
    public void requestNearbyUsers() {
        if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
            setLoading(true);
            // Resets the end marker so the first end of the new list can trigger paging.
            lastScrollEnd = 0;
            ApiClient.request(CloseToMeActivity.this, ApiClient.RequestType.CLOSE_TO_ME, "v2/session/" + app.getCurrentUser().getSessionId() + "/users?postal_code=" + zipCode + "&radius=" + radius + "&role=" + app.getCurrentUser().getRole(), null);
        } else {
            Toast.makeText(CloseToMeActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Receives the geocoder result; only message code 1 is acted on, and its data bundle carries
     * the postal code under "zip". Other codes are ignored.
     */
    private class ZipCodeHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    zipCode = bundle.getString("zip");
                    // Stops the location service once a postal code is known.
                    locationService.stopLocationUpdates();
                    users = new ArrayList<>();
                    requestNearbyUsers();
                    break;
                default:
                    break;
            }
        }
    }
}
