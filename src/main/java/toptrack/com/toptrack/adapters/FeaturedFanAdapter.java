/*
 * Fills a list of featured fan rows from a list of users, showing avatar, username, combined
 * applause generated, unique share count and fan status. Rows are recycled through a holder kept
 * in each view's tag, so the findViewById calls run only when a row is first inflated. Avatars go
 * through the shared image loader with one set of options. Those options show the default user
 * image while loading, for an empty URI and on failure, and cache in memory and on disk. A
 * listener with a static record of seen URIs fades an avatar in only the first time that URI
 * finishes loading.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.toptrack.R;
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

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.User;

public class FeaturedFanAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<User> users;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private View currentView;
    /**
     * A single listener serves every row. Its record of URIs is static, so it is shared across all
     * instances of this adapter.
     */
    private ImageLoadingListener imageListener = new FeaturedFanImageFadeListener();
    private Activity activity;
    private ProjectApp app;

    public FeaturedFanAdapter(Context context, Activity activity, ArrayList<User> users, ProjectApp app) {
        this.context = context;
        this.users = users;
        this.activity = activity;
        this.app = app;

        // getInstance returns the process-wide loader, which must already have been given a
        // configuration before displayImage is called.
        imageLoader = ImageLoader.getInstance();
        // A corner radius of 0 makes the rounded displayer draw square corners. The placeholder is
        // the same drawable in all three cases.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_image)
                .showImageForEmptyUri(R.drawable.user_image)
                .showImageOnFail(R.drawable.user_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        // No per-row object or id is exposed, so callers that need the user must index their own
        // list by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // currentView is overwritten on every call and serves only as a local within it.
        currentView = convertView;
        FeaturedFanViewHolder holder;
        if (currentView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = layoutInflater.inflate(R.layout.featured_fan_item, null);

            holder = new FeaturedFanViewHolder();
            holder.nameText = (TextView) currentView.findViewById(R.id.tv_user_item_name);
            holder.applausesText = (TextView) currentView.findViewById(R.id.tv_user_item_applauses);
            holder.sharesText = (TextView) currentView.findViewById(R.id.tv_user_item_shares);
            holder.statusText = (TextView) currentView.findViewById(R.id.tv_fan_status);
            holder.avatarImage = (ImageView) currentView.findViewById(R.id.iv_user_item);
            currentView.setTag(holder);
        } else {
            // A recycled view carries the holder that was attached when it was first inflated
            // here.
            holder = (FeaturedFanViewHolder) convertView.getTag();
        }

        User item = users.get(position);

        // A null avatar shows the default avatar, the loader's image for an empty URI.
        if (holder.avatarImage != null) {
            imageLoader.displayImage(item.getAvatar(),
                    holder.avatarImage,
                    displayOptions,
                    imageListener);
        }

        if (holder.nameText != null) {
            holder.nameText.setText(item.getUsername());
        }

        if (holder.applausesText != null) {
            holder.applausesText.setText(String.valueOf(item.getCombinedApplauseGeneratedCount()));
        }

        if (holder.sharesText != null) {
            holder.sharesText.setText(String.valueOf(item.getUniqueShareSize()));
        }

        if (holder.statusText != null) {
            // String.valueOf turns a null status into the text "null", which the check below
            // hides. A status whose text is "null" in any letter case is hidden too.
            holder.statusText.setText(String.valueOf(item.getFanStatus()));
            if (holder.statusText.getText().toString().equalsIgnoreCase("null")) {
                holder.statusText.setVisibility(View.INVISIBLE);
            } else {
                holder.statusText.setVisibility(View.VISIBLE);
            }
        }

        return currentView;
    }

    class FeaturedFanViewHolder {
        public TextView nameText;
        public TextView applausesText;
        public TextView sharesText;
        TextView statusText;
        public ImageView avatarImage;
    }

    private static class FeaturedFanImageFadeListener extends SimpleImageLoadingListener {

        /**
         * This list is never cleared, so within one process each URI fades at most once.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
            // A null bitmap gives nothing to animate, and its URI is not recorded, so a later
            // successful load of it can still fade.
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
