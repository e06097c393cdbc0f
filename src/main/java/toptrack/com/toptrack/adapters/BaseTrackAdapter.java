/*
 * Holds shared row state and a reply handler for a track list adapter. ResponseCallback replies
 * set the favorited flag, or write a new applause count into currentHolder's count view and show a
 * toast. getDrawableCompat loads drawables with the app theme where the platform allows it, and
 * the timing fields split a 480-step progress scale into fifths.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Applause;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Views.Dialogs.ToastHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class BaseTrackAdapter extends BaseAdapter implements ResponseCallback {
    Activity activity;
    boolean favorited;

    @Override
    public void onFailure(ApiClient.RequestType requestType) {

    }

    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel abstractJSONModel) {

        // Only these three request types change anything; any other type falls through the switch,
        // and onFailure does nothing.
        switch(requestType) {

            case UNFAVORITE:
                favorited = false;
                break;
            case CREATE_FAVORITE:
                favorited = true;
                break;
            case APPLAUD:
                Applause applause = (Applause)abstractJSONModel;
                // currentHolder must be set before an APPLAUD response arrives.
                currentHolder.countView.setText(applause.getApplauseCount().toString());
                ToastHelper.showToast(AppCache.getApplauseMessage());
                break;
        }
    }

    /**
     * From Lollipop the theme-aware getDrawable overload is used, and older releases use the
     * one-argument form; both resolve through AppCache.appContext, not activity.
     */
    public Drawable getDrawableCompat(int drawableResource) {

        Resources drawableResources = AppCache.appContext.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return drawableResources.getDrawable(drawableResource, AppCache.appContext.getTheme());
        }else {
            return drawableResources.getDrawable(drawableResource);
        }
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    int index = 0;

    int durationSeconds = 60;

    int maxProgress = 480;

    int selectedPos = 0;

    BaseTrackAdapter.ItemHolder currentHolder;

    boolean playing = false;

    /**
     * Computed once from the initial maxProgress: 480 / 5 = 96, so the marks are 96, 192, 288 and
     * 384.
     */
    int fifthOfMax = maxProgress/5;
    int mark1 = fifthOfMax;
    int mark2 = fifthOfMax * 2;
    int mark3 = fifthOfMax * 3;
    int mark4 = fifthOfMax * 4;

    boolean highlighting = false;

    int highlightTicks = 0;


    /**
     * Groups the views of one row; currentHolder is the row whose countView an APPLAUD reply
     * updates.
     */
    public class ItemHolder {

        public RelativeLayout playerHeader;
        public RelativeLayout bannerLayout;
        public LinearLayout actionBar;
        public ImageView artworkView;
        public ImageView favoriteIcon;
        public TextView applausesView;
        public TextView countView;
        public TextView nameView;
        public AdView adView;

    }

}
