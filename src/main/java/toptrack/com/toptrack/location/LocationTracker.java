package toptrack.com.toptrack.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Follows the device location from the GPS and network providers. It starts on creation with the
 * newest last known fix. Once a callback is set, onUpdate() is called with that fix (or with no fix
 * when no provider can be used), then on every new fix, until stopTracking().
 */
public class LocationTracker implements LocationListener {

    public interface Callback {
        void onUpdate();
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private Location lastLocation;
    private boolean listening = false;
    private boolean stopped = false;

    public LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    listening = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.v("Location", provider + ": " + e);
            }
        }
    }

    /**
     * A known fix, or the lack of any usable provider, is reported at once (after this call
     * returns); otherwise the first new fix is.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (lastLocation != null || !listening) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyUpdate();
                }
            });
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void stopTracking() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null && listening) {
            locationManager.removeUpdates(this);
        }
        listening = false;
    }

    private void notifyUpdate() {
        if (!stopped && callback != null) {
            callback.onUpdate();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        notifyUpdate();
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
