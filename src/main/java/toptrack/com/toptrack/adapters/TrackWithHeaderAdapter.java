/*
 * Binds a list of Track objects to recycled rows, each showing artwork, name, applause count and a
 * favorite star, plus a banner ad for tracks flagged as ads. getView inflates a row once, caches
 * its child views in an ItemHolder stored as the view's tag, and rebinds every field from
 * tracks.get(position) on each call. Each branch must therefore set both states of a view, or a
 * recycled row keeps the previous track's look. Artwork goes through the shared ImageLoader
 * singleton, using fixed display options and a listener that fades an image in on its first load.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;

/**
 * List adapter for track rows that can also show a banner ad footer. The activity field is
 * inherited from BaseTrackAdapter, which is why it is assigned here without being declared.
 */
public class TrackWithHeaderAdapter extends BaseTrackAdapter {

    private Context context;

    private ArrayList<Track> tracks;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private ImageLoadingListener imageListener = new FadeInImageListener();

    public TrackWithHeaderAdapter(Context context, ArrayList<Track> tracks, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.tracks = tracks;

        imageLoader = ImageLoader.getInstance();

        // One placeholder covers loading, an empty URI and a failed load. Images are cached in
        // memory and on disk and rotated by their EXIF data. They are drawn through
        // RoundedBitmapDisplayer with radius 0, so corners stay square.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_placeholder)
                .showImageForEmptyUri(R.drawable.icon_placeholder).showImageOnFail(R.drawable.icon_placeholder).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(0)).build();

    }
    /**
     * Loads the drawable from the application-wide context in AppCache, not the adapter's context.
     * API 21 and above use the themed getDrawable overload; older versions use the single-argument
     * one.
     */
    @Override
    public  Drawable getDrawableCompat(int drawableId) {

        Resources res = AppCache.appContext.getResources();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? res.getDrawable(drawableId, AppCache.appContext.getTheme()) : res.getDrawable(drawableId);

    }

    public int getCount() {
        return tracks.size();
    }

    /**
     * Returns null for every position, and getItemId returns 0, so a caller that needs the Track
     * must index the list it passed in.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;

        // A null convertView means there is no row to recycle. The row is inflated and its
        // children looked up once, so later binds read them from the tag instead of calling
        // findViewById again.
        if (convertView == null) {
            holder = new ItemHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.trackitem_withheader, null);

            holder.actionBar = (LinearLayout)convertView.findViewById(R.id.track_item);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_track_item_name);
            holder.applausesView = (TextView) convertView.findViewById(R.id.tv_track_item_applauses);
            holder.artworkView = (ImageView) convertView.findViewById(R.id.iv_track_item);
            holder.favoriteIcon =  (ImageView) convertView.findViewById(R.id.icon_favourites_green);
            holder.playerHeader = (RelativeLayout)convertView.findViewById(R.id.player_header);
            holder.actionBar = (LinearLayout)convertView.findViewById(R.id.track_item);
            holder.adView = (AdView) convertView.findViewById(R.id.adView);


            holder.bannerLayout = (RelativeLayout)convertView.findViewById(R.id.relative_banner);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        Track track = tracks.get(position);

        if (holder.artworkView != null) {
            imageLoader.displayImage(track.getSmallImageUrl(), holder.artworkView, displayOptions, imageListener);
        }

        if (holder.nameView != null) {
            holder.nameView.setText(track.getName());
        }

        if (holder.applausesView != null) {
            holder.applausesView.setText(track.getApplauseCount());
        }

        if (holder.favoriteIcon != null) {
            // Only the text "true", in any case, gives the green star: "TRUE" counts, while "yes"
            // or any other text shows the gray star.
            if (track.getFavorited().equalsIgnoreCase("true")) {
                holder.favoriteIcon.setImageDrawable(getDrawableCompat(R.drawable.icon_favourites_green));
            } else {
                holder.favoriteIcon.setImageDrawable(getDrawableCompat(R.drawable.star_gray));
            }
        }

        // A fresh AdRequest is built and loaded on every bind of an ad row, including when the row
        // is only scrolled back into view. The else branch hides the banner of a recycled ad row;
        // INVISIBLE keeps the banner's space in the layout, unlike GONE.
        if (track.isAd()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.adView.loadAd(adRequest);
            holder.bannerLayout.setVisibility(View.VISIBLE);
        } else {
            holder.bannerLayout.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Fades an image in over 500 ms, but only the first time its URI finishes loading with a
     * bitmap. The static list is shared by every adapter of this class for the life of the
     * process, so later loads of the same URI appear without the animation.
     */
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
