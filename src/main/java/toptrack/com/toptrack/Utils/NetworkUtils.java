/*
 * Reports whether the device has a connected active network. The Context overloads fetch the
 * system ConnectivityManager and pass it to the single test. That test treats a null context, a
 * null manager or no active network as offline.
 */
package toptrack.com.toptrack.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks through ConnectivityManager.getActiveNetworkInfo(). The four checks are the
 * same test under the names the screens use.
 */
public class NetworkUtils {

    public static boolean isConnected(ConnectivityManager connectivityManager) {
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as offline here.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnected(Context context) {
        if (context == null) return false;
        return isConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }
}
