/*
 * Keeps one static TextView, which showMessage builds and adds to a RelativeLayout and
 * removeMessage takes out of it again.
 */
package toptrack.com.toptrack.Utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows a centered text message inside a RelativeLayout.
 */
public class MessageOverlay {

    /**
     * Only the most recently created message is tracked, so an earlier message added to a
     * different layout is no longer reachable from here.
     */
    public static TextView messageView;

    /**
     * removeViewInLayout detaches the view without asking for a new layout pass.
     */
    public static void removeMessage(RelativeLayout relativeLayout) {
        if ( ( messageView != null ) && ( relativeLayout != null ) ) {
            relativeLayout.removeViewInLayout(messageView);
        }
    }

    /**
     * The tracked message is removed from this layout before a new one is made, so repeated calls
     * on the same layout replace the text instead of stacking views. Any exception is swallowed,
     * so a failure only means no message appears.
     */
    public static void showMessage(RelativeLayout relativeLayout,Activity activity, String message) {
        try
        {
        removeMessage(relativeLayout);
        if ( relativeLayout != null )
        {
            messageView = new TextView( activity );
            messageView.setTextSize( 20 );
            messageView.setText( message );
            messageView.setGravity( Gravity.CENTER );
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The 40-pixel side margins keep wrapped text away from the layout edges.
            layoutParams.setMargins(40, 0, 40, 0);

            relativeLayout.addView( messageView, layoutParams);
        }
    }catch (Exception e){}
    }
}
