/*
 * Binds a user's tracks to rows showing name and applause count, a background colored by the
 * track's genre, and an achievement badge chosen from applause thresholds. getGenreColor looks the
 * genre up in the cached genre list from AppCache and falls back to the brand red. Parsing of the
 * genre id and of the applause count sit in separate try blocks, so a bad value in one still lets
 * the other step run. Failures are written to the Firebase Crash log and also sent as Firebase
 * Analytics events.
 */
package toptrack.com.toptrack.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import toptrack.com.toptrack.Model.Genre;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;

public class UserTrackAdapter extends BaseAdapter {
    /**
     * Child views of one row, found once on inflation and kept as the row's tag.
     */
    class UserTrackViewHolder {
        public TextView nameText;
        public TextView applausesText;
        public TextView achievementText;
        public RelativeLayout backgroundLayout;
        public ImageView achievementImage;
    }
  private View rowView;
    private Context context;

    private ArrayList<Track> tracks;

    public UserTrackAdapter(Context context, ArrayList<Track> tracks)
    {
        this.context = context;
        this.tracks = tracks;
    }
  /**
   * Returns the color of the first genre whose id parses to genreId, or AppCache.colorBrandRed
   * when none matches; for example, genreId 0 with no genre "0" in the list gives brand red. A
   * genre id that is not a number throws NumberFormatException, which the catch in getView
   * handles.
   */
  private static int getGenreColor(int genreId) {
        int genreColor = AppCache.colorBrandRed;

        ArrayList<Genre> genres =  AppCache.getGenres(AppCache.appContext);
        for (Genre genre : genres) {
            if (Integer.parseInt(genre.getId()) == genreId) {
                genreColor = genre.getColor();
                break;
            }
        }

        return genreColor;
    }
    /**
     * Resolves drawables through the application context, using the themed overload on API 21 and
     * above.
     */
    public Drawable getDrawable(int drawableId) {

        Resources res = AppCache.appContext.getResources();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? res.getDrawable(drawableId, AppCache.appContext.getTheme()) : res.getDrawable(drawableId);

    }

    public int getCount() {
        return tracks.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    private ImageLoadingListener imageListener = new FadeInImageListener();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserTrackViewHolder holder;
        rowView = convertView;

        if (rowView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.usertrackitem, null);

            holder = new UserTrackViewHolder();
            holder.nameText = (TextView) rowView.findViewById(R.id.tv_track_item_name);
            holder.applausesText = (TextView) rowView.findViewById(R.id.tv_track_item_applauses);
            holder.achievementText = (TextView) rowView.findViewById(R.id.tv_track_item_achievement);
            holder.backgroundLayout = (RelativeLayout)rowView.findViewById(R.id.layout_background_user);
            holder.achievementImage = (ImageView)rowView.findViewById(R.id.achievementImage);
            rowView.setTag(holder);

        } else {
            holder = (UserTrackViewHolder) convertView.getTag();
        }

        Track track = tracks.get(position);


        if (holder.nameText != null) {
            holder.nameText.setText(track.getName());
        }

        if (holder.applausesText != null) {
            holder.applausesText.setText(track.getApplauseCount());
        }



        try{
                if(holder.backgroundLayout!=null) {
                String genreId = track.getGenreId();
                // An empty genre id becomes "0" so parseInt does not throw; the row then gets
                // genre 0's color, or the brand red.
                if(genreId.equalsIgnoreCase(""))
                {
                    genreId = "0";
                }
                holder.backgroundLayout.setBackgroundColor(getGenreColor(Integer.parseInt(genreId)));}}
                catch (Exception ex)
                    {

                        // On failure, such as a null or non-numeric genre id, the background is
                        // left as it was, which for a recycled row is the previous track's color.
                        FirebaseCrash.log("SetBacgrountColor - " +ex.toString());
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                        Bundle params = new Bundle();
                        params.putString("user", String.valueOf(track));
                        analytics.logEvent("share_image", params);
                    }
        try {
            // A recycled row drops the badge of the track it showed before.
            holder.achievementImage.setImageDrawable(null);
            int countApplause;
            // An empty count is treated as 0. Any other non-numeric text makes parseInt throw,
            // which leaves the badge cleared.
            if (track.getApplauseCount().equalsIgnoreCase(""))
            {
                countApplause = 0;
            }
            else
            {
                countApplause= Integer.parseInt(track.getApplauseCount());
            }
            // Each reached threshold overwrites the previous badge, so the highest one wins
            if (countApplause>= 100)
            {
                // For example, 1200 applauses passes 100, 500 and 1000, so gold, set last, is
                // shown; under 100 no badge is shown.
                holder.achievementImage.setImageDrawable(getDrawable(R.drawable.icon_hit));
            }
            if (countApplause>= 500)
            {
                holder.achievementImage.setImageDrawable(getDrawable(R.drawable.icon_silver));
            }
            if (countApplause>= 1000)
            {
                holder.achievementImage.setImageDrawable(getDrawable(R.drawable.icon_gold));
            }
            if (countApplause>= 10000)
            {
                holder.achievementImage.setImageDrawable(getDrawable(R.drawable.icon_platinium));
            }
            if (countApplause>= 50000)
            {
                holder.achievementImage.setImageDrawable(getDrawable(R.drawable.icon_double_plat));
            }
            if (countApplause>= 100000)
            {
                holder.achievementImage.setImageDrawable(getDrawable(R.drawable.icon_triple_play));
            }
            if (countApplause>= 1000000)
            {
                holder.achievementImage.setImageDrawable(getDrawable(R.drawable.icon_legend));
            }
            // The "applauses" event with the raw count is logged here on success and again in the
            // catch, so a bind sends it whether or not parsing succeeded.
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("user", track.getApplauseCount());
            analytics.logEvent("applauses", params);
        }
        catch (Exception ex)
        {

            FirebaseCrash.log("SetAchievement- " +ex.toString());
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("user", track.getApplauseCount());
            analytics.logEvent("applauses", params);

        }



        return rowView;
    }

    private static class FadeInImageListener extends SimpleImageLoadingListener {

        static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedUrls.add(imageUri);
                }
            }
        }
    }
}
