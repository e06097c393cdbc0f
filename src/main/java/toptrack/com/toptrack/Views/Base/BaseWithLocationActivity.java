/*
 * Finds the device's postal code each time the activity becomes visible. onStart requests
 * location, storage and contacts permissions on Android 6 and later, then shows a blocking
 * progress dialog, prompts to enable GPS if it is off, and starts a LocationTracker. The tracker's
 * first fix goes to GeocoderHelper, whose reply arrives in LocationHandler and is stored in
 * zipCode. onStop stops both location sources and drops the dialog.
 */
package toptrack.com.toptrack.Views.Base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.app.toptrack.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Utils.AppLocationService;
import toptrack.com.toptrack.Utils.GeocoderHelper;
import toptrack.com.toptrack.location.LocationTracker;

/**
 * progressBar and contentView are never assigned in this class; showLoading requires both to be
 * set first.
 */
public class BaseWithLocationActivity extends AppCompatActivity {

    public ProgressDialog progressDialog;
    public ProgressBar progressBar;
    public View contentView;
    public ProjectApp app;
    AppLocationService locationService;
    LocationTracker tracker;
    /**
     * Stays empty until LocationHandler receives a message whose what is 1, and nothing here
     * clears it afterwards.
     */
    public String zipCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showGpsDialog() {

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Only the GPS provider is checked; with GPS off the dialog offers the system location
        // settings, and the user's return from them is not observed.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Toptrack needs GPS for get best results in close to me feature, please turn on GPS in settings.")
                    .setCancelable(false)
                    .setPositiveButton("Yes", (dialog, id) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    })
                    .setNegativeButton("Close", (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    public void showLocationProviderError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseWithLocationActivity.this);
        builder.setTitle("LOCATION");
        builder.setMessage("There is a problem with your location provider.");
        builder.setPositiveButton("Close", (dialog, which) -> {
            // The single button opens the location source settings, the same screen that
            // showEnableLocationDialog offers.
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivity(intent);
        });
        builder.show();
    }

    public void showEnableLocationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseWithLocationActivity.this);
        builder.setTitle("SETTINGS");
        builder.setMessage("Enable Location Provider! Go to settings menu?");
        builder.setPositiveButton("Settings", (dialog, which) -> {
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivity(intent);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showLoading(boolean show)
    {
        // The two views always get opposite visibility: true shows the bar and hides the content,
        // and false reverses this.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.setVisibility(show? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runtime permissions exist only from Android 6 (M); on older versions they are granted at
        // install, so the else branch starts tracking directly with the same steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dexter asks for all four permissions in one request. Tracking starts only if every
            // one is granted; any denial leaves no dialog and zipCode unchanged.
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    Log.v("report",report+"");

                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        // A new dialog is built on each onStart because onStop sets the field to
                        // null.
                        progressDialog = new ProgressDialog(BaseWithLocationActivity.this);
                        progressDialog.setMessage(getString(R.string.loading_location));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The GPS prompt appears over the progress dialog, and tracking starts
                        // whatever the user answers.
                        showGpsDialog();

                        // locationService is only created here and stopped in onStop or
                        // LocationHandler; the fix itself comes from tracker.
                        locationService = new AppLocationService(BaseWithLocationActivity.this);
                        tracker = new LocationTracker(BaseWithLocationActivity.this);
                        tracker.setCallback(new LocationTracker.Callback() {
                            @Override
                            public void onUpdate() {
                                // A null last location means no fix yet: the user gets the
                                // settings dialog if GPS is off or the provider error if it is on,
                                // and the progress dialog closes. Tracking is not stopped, so a
                                // later update can still succeed.
                                Location location = tracker.getLastLocation();
                                if (location != null) {
                                    double latitude = location.getLatitude();
                                    double longitude = location.getLongitude();
                                    GeocoderHelper.lookupPostalCode(latitude, longitude, BaseWithLocationActivity.this.getApplicationContext(), new LocationHandler());
                                    // Stopped right after the lookup starts, since one fix is
                                    // enough for the postal code lookup.
                                    tracker.stopTracking();
                                } else {
                                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        showEnableLocationDialog();
                                    } else {
                                        showLocationProviderError();
                                    }

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                }
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    Log.v("report",token+"");
                    // Continues the request without showing a rationale, so the system permission
                    // prompt appears directly.
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_CONTACTS);
        }
        else
        {
            progressDialog = new ProgressDialog(BaseWithLocationActivity.this);
            progressDialog.setMessage(getString(R.string.loading_location));
            progressDialog.setCancelable(false);
            progressDialog.show();

            showGpsDialog();

            locationService = new AppLocationService(BaseWithLocationActivity.this);
            tracker = new LocationTracker(BaseWithLocationActivity.this);
            tracker.setCallback(new LocationTracker.Callback() {

                @Override
                public void onUpdate() {
                    Location location = tracker.getLastLocation();
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        GeocoderHelper.lookupPostalCode(latitude, longitude, BaseWithLocationActivity.this.getApplicationContext(), new LocationHandler());
                        tracker.stopTracking();
                    } else {
                        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            showEnableLocationDialog();
                        } else {
                            showLocationProviderError();
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }

            });
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart: both location sources stop and the dialog is dismissed and nulled, so
        // the next onStart builds a fresh one and a late handler message finds it null.
        super.onStop();
        if (locationService != null)
            locationService.stopLocationUpdates();
        if (tracker != null)
            tracker.stopTracking();
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Receives GeocoderHelper's reply. Any message closes the progress dialog, but only a what of
     * 1 carries a Bundle whose "zip" string replaces zipCode; other codes leave zipCode as it was.
     */
    private class LocationHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            if (progressDialog != null)
                progressDialog.dismiss();

            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    zipCode = bundle.getString("zip");
                    // locationService is set here because onStart creates it before the tracker
                    // that triggers the lookup.
                    locationService.stopLocationUpdates();
                    break;
                default:
                    break;
            }
        }
    }
}
