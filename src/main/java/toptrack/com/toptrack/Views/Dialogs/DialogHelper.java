/*
 * Builds and shows stock AlertDialogs from an Activity (a message, a yes/no confirm, a text
 * prompt, a non-cancelable acknowledgement and a single-choice list) and returns the user's answer
 * through the listener interfaces declared here. Each builder is configured, created and shown,
 * and only then are its buttons tinted with the brand colour from getColor, which resolves it
 * against AppCache.appContext rather than the passed Activity.
 */
package toptrack.com.toptrack.Views.Dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import com.app.toptrack.R;

import toptrack.com.toptrack.Utils.AppCache;

public class DialogHelper{

	/**
	 * Parameter order is message then title, the reverse of showConfirm; the button only closes
	 * the dialog.
	 */
	public static void showMessage(Activity activity,String message,String title,String agree)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(agree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog =builder.create();
		alertDialog.show();
		// getButton returns the button only once the dialog has been shown, so tinting must follow
		// show().
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(AppCache.appContext, R.color.blue_toptrack));
	}
	
	/**
	 * Reports 1 for the agree (positive) button and 0 for the deny (negative) button, so a caller
	 * can put its destructive action on deny and act on 0; closing by back press or outside tap
	 * calls no listener.
	 */
	public static void showConfirm(Activity activity,String title,String message,String agree,String deny,final ChoiceListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(agree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onChoice(1);
			}
		});
		builder.setNegativeButton(deny, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onChoice(0);
			}
		});
		AlertDialog alertDialog =builder.create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(AppCache.appContext, R.color.blue_toptrack));
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(AppCache.appContext, R.color.blue_toptrack));
	}
	
	/**
	 * The EditText's text is read only when agree is tapped and is passed on as a String; deny
	 * closes the dialog without a callback.
	 */
	public static void showInput(Activity activity,String message,String title,String agree,String deny,final InputListener listener)
	{
        final EditText input;
        
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		input = new EditText(activity);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setView(input);
		builder.setPositiveButton(agree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onInput(input.getText().toString());
			}
		});
		builder.setNegativeButton(deny, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { }
		});
		AlertDialog alertDialog =builder.create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(AppCache.appContext, R.color.blue_toptrack));
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(AppCache.appContext, R.color.blue_toptrack));
	}
	
	/**
	 * No input field is shown, so agree always reports an empty string; with setCancelable(false)
	 * the back key cannot close the dialog.
	 */
	public static void showNonCancelableInput(Activity activity,String message,String title,String agree,final InputListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(agree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onInput("");
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog =builder.create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(AppCache.appContext, R.color.blue_toptrack));
	}
	
	/**
	 * Item 0 starts checked; tapping any item reports its zero-based index and closes the dialog,
	 * while deny closes it without calling the listener.
	 */
	public static void showSingleChoice(Activity activity,String message,String title,String deny,CharSequence[] items,final ChoiceListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setSingleChoiceItems(items, 0,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	listener.onChoice(item);
                    dialog.dismiss();
                }
            }
        );
		builder.setNegativeButton(deny, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { }
		});
		AlertDialog alertDialog =builder.create();
		alertDialog.show();
	}
	
	public interface InputListener
	{
		public void onInput(String input);
	}
	
	public interface ChoiceListener
	{
		public void onChoice(int choice);
	}
	
	/**
	 * Receives the player's action state, the applause count as displayed text and the favourite
	 * flag when the player dialog is dismissed.
	 */
	public interface PlaybackResultListener
	{
		public void onResult(int state,String applauds,boolean favorited);
	}
	
	/**
	 * From API 23 (M) the colour is read through ContextCompat, and older versions use the
	 * deprecated Resources.getColor, which is why the deprecation and NewApi warnings are
	 * suppressed.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static final int getColor(Context context, int id) {
	    final int version = Build.VERSION.SDK_INT;
	    if (version >= Build.VERSION_CODES.M) {
	        return android.support.v4.content.ContextCompat.getColor(context, id);
	    } else {
	    	return context.getResources().getColor(id);
	    }
	}
}
