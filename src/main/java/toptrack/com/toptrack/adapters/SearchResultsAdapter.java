/*
 * Fills one list with mixed search results: artists, fans and tracks. Rows that start a section
 * get a header label, and ad rows show a banner. User rows show an avatar, username and combined
 * applause figure. Other rows show a small image, a name, an applause count and a favourite star.
 * Each row is bound from a holder kept in its tag. The label, favourites area and banner have
 * their visibility set on every bind, so recycled rows do not keep a previous row's visibility.
 * The two image option sets differ only in their placeholder, and a static listener fades each URI
 * in on its first load.
 */
package toptrack.com.toptrack.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import toptrack.com.toptrack.Model.SearchItems;
import toptrack.com.toptrack.Utils.AppCache;

public class SearchResultsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SearchItems> items;
    private ImageLoader imageLoader;
    private DisplayImageOptions trackImageOptions;
    private DisplayImageOptions userImageOptions;
    private View currentView;
    /**
     * One listener serves all rows and both image kinds. Its record of seen URIs is static, so it
     * is shared by all instances of this adapter.
     */
    private ImageLoadingListener imageListener = new SearchResultsAdapter.SearchImageFadeListener();

    public SearchResultsAdapter(Context context, ArrayList<SearchItems> items) {
        this.context = context;
        this.items = items;

        imageLoader = ImageLoader.getInstance();
        // Track and other non-user rows use the generic icon as their placeholder.
        trackImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_placeholder)
                .showImageForEmptyUri(R.drawable.icon_placeholder)
                .showImageOnFail(R.drawable.icon_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        // User rows use the default avatar as their placeholder. A corner radius of 0 keeps both
        // sets square.
        userImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_image)
                .showImageForEmptyUri(R.drawable.user_image)
                .showImageOnFail(R.drawable.user_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    /**
     * Uses the themed getDrawable from API 21 onward and the single-argument form below it. Both
     * read resources through AppCache's application context, not the adapter's context.
     */
    public Drawable loadDrawable(int drawableId) {
        Resources resources = AppCache.appContext.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resources.getDrawable(drawableId, AppCache.appContext.getTheme());
        } else {
            return resources.getDrawable(drawableId);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentView = convertView;
        SearchResultViewHolder holder;
        if (currentView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = layoutInflater.inflate(R.layout.trackitem_section, null);

            holder = new SearchResultViewHolder();
            holder.nameText = (TextView) currentView.findViewById(R.id.tv_track_item_name);
            holder.applausesText = (TextView) currentView.findViewById(R.id.tv_track_item_applauses);
            holder.trackImage = (ImageView) currentView.findViewById(R.id.iv_track_item);
            holder.favIcon = (ImageView) currentView.findViewById(R.id.icon_favourites_green);
            holder.sectionLabel = (TextView) currentView.findViewById(R.id.section_label);
            holder.favsLayout = (LinearLayout) currentView.findViewById(R.id.linearlayoutfavs);
            holder.adView = (AdView) currentView.findViewById(R.id.adView);
            holder.bannerLayout = (RelativeLayout) currentView.findViewById(R.id.relative_banner);
            currentView.setTag(holder);
        } else {
            holder = (SearchResultViewHolder) convertView.getTag();
        }

        SearchItems item = items.get(position);

        // Example: a row flagged both as user section and as track section shows "Tracks", because
        // the second block runs afterwards and overwrites the label.
        if (item.isSectionUser()) {
            holder.sectionLabel.setVisibility(View.VISIBLE);
            holder.sectionLabel.setText("Artists");
        } else if (item.isSectionFan()) {
            holder.sectionLabel.setVisibility(View.VISIBLE);
            holder.sectionLabel.setText("Fans");
        } else {
            holder.sectionLabel.setVisibility(View.INVISIBLE);
        }

        if (item.isSectionTrack()) {
            holder.sectionLabel.setVisibility(View.VISIBLE);
            holder.sectionLabel.setText("Tracks");
        } else if (!item.isSectionUser() && !item.isSectionFan()) {
            holder.sectionLabel.setVisibility(View.INVISIBLE);
        }

        if (holder.trackImage != null) {
            // Avatars and small images load even when null, and the loader then shows the
            // empty-URI avatar or icon.
            if (item.isUser()) {
                imageLoader.displayImage(item.getAvatar(),
                        holder.trackImage,
                        userImageOptions,
                        imageListener);
            } else {
                imageLoader.displayImage(item.getSmallImageUrl(),
                        holder.trackImage,
                        trackImageOptions,
                        imageListener);
            }
        }
        if (holder.nameText != null) {
            // User rows show the username and other rows show the item name, matching the image
            // choice above.
            if (item.isUser()) {
                holder.nameText.setText(item.getUsername());
            } else {
                holder.nameText.setText(item.getName());
            }
        }
        if (holder.applausesText != null) {
            if (item.isUser()) {
                // Fans show the applause they generated and artists the applause they received. A
                // zero becomes "--", so 0 shows "--" and 12 shows "12".
                if (item.isFan()) {
                    int generatedCount = item.getCombinedApplauseGeneratedCount();
                    holder.applausesText.setText(generatedCount == 0 ? "--" : String.valueOf(generatedCount));
                } else {
                    int applauseCount = item.getCombinedApplauseCount();
                    holder.applausesText.setText(applauseCount == 0 ? "--" : String.valueOf(applauseCount));
                }
            } else {
                holder.applausesText.setText(item.getApplauseCount());
            }
        }

        // favorited is a string, and only "true" in any letter case gives the green icon; any
        // other non-null text gives the gray star.
        if (holder.favIcon != null && item.getFavorited() != null) {
            if (item.getFavorited().equalsIgnoreCase("true")) {
                holder.favIcon.setImageDrawable(loadDrawable(R.drawable.icon_favourites_green));
            } else
                holder.favIcon.setImageDrawable(loadDrawable(R.drawable.star_gray));
        }

        // User rows hide the favourites area, and INVISIBLE keeps its space in the row.
        if (item.isUser()) {
            holder.favsLayout.setVisibility(View.INVISIBLE);
        } else holder.favsLayout.setVisibility(View.VISIBLE);

        if (item.isAd()) {
            // A new ad request is built and loaded each time an ad row is bound, including when
            // the same item is redrawn.
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.adView.loadAd(adRequest);
            holder.bannerLayout.setVisibility(View.VISIBLE);
        } else {
            holder.bannerLayout.setVisibility(View.INVISIBLE);
        }

        return currentView;
    }

    class SearchResultViewHolder {
        public ImageView trackImage;
        public ImageView favIcon;
        public TextView nameText;
        public TextView applausesText;
        public TextView sectionLabel;
        public LinearLayout favsLayout;
        public AdView adView;
        public RelativeLayout bannerLayout;
    }

    private static class SearchImageFadeListener extends SimpleImageLoadingListener {

        /**
         * The record is never cleared, so each URI fades at most once per process, and a null
         * bitmap leaves its URI unrecorded.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
            if (bitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(uri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(uri);
                }
            }
        }
    }
}
