/*
 * Looks up a postal code for a coordinate pair and sends the result to a Handler. The lookup runs
 * on a new background thread, and the Handler's thread receives exactly one Message, whether the
 * lookup succeeds or fails.
 */
package toptrack.com.toptrack.Utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper {

    /**
     * Geocoder.getFromLocation can block on network I/O, so the call is made on a separate thread;
     * results come back only through handler, never as a return value.
     */
    public static void lookupPostalCode(final double latitude, final double longitude, final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;
                try {
                    // Asks for at most one match; only the first address's postal code is used,
                    // and it may itself be null.
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        result =address.getPostalCode();
                    }
                } catch (IOException e) {
                    Log.e("LocationAddress","Unable connect to Geocoder", e);
                } finally {
                    Message message = Message.obtain();
                    message.setTarget(handler);
                    // Both branches use what = 1, so receivers tell them apart by the bundle key,
                    // "zip" on success and "address" on failure. For 40.5, -3.7 the failure text
                    // starts "Latitude: 40.5 Longitude: -3.7".
                    if (result != null) {
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("zip", result);
                        message.setData(bundle);
                    } else {
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        result =  "Latitude: " + latitude + " Longitude: " +  longitude +  "\n Unable to get address for this lat-long.";
                        bundle.putString("address", result);
                        message.setData(bundle);
                    }
                    message.sendToTarget();
                }
            }
        };
        thread.start();
    }

}
