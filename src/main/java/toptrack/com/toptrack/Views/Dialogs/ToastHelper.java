/*
 * Shows a long toast centred on screen, built from the application context so callers need no
 * Activity.
 */
package toptrack.com.toptrack.Views.Dialogs;

import android.view.Gravity;
import android.widget.Toast;

import toptrack.com.toptrack.Utils.AppCache;

public class ToastHelper {
	
	public ToastHelper() {}
	
	public static void showToast(String message)
	{
		Toast toast = Toast.makeText(AppCache.appContext, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
