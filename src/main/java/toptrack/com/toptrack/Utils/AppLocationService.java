package toptrack.com.toptrack.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the GPS and network providers delivering fixes while a screen looks up its location, so
 * LocationTracker finds a fresh last known fix. stopLocationUpdates() stops it.
 */
public class AppLocationService implements LocationListener {

    private static final long MIN_TIME = 1000 * 60 * 2;
    private static final float MIN_DISTANCE = 10;

    private final LocationManager locationManager;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.v("Location", provider + ": " + e);
            }
        }
    }

    /**
     * Stops the location updates (called when the screen stops or after a fix).
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
