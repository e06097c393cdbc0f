/*
 * Fills a grid of genre tiles from a list of categories. Each tile shows an image and an
 * upper-case genre name tinted with that genre's colour. The name and colour are looked up in the
 * genre list AppCache returns, matched on numeric id, with defaults when nothing matches. Rows are
 * recycled through a holder in the view's tag. Images use placeholder options and a static
 * listener that fades each URI in on its first load.
 */
package toptrack.com.toptrack.adapters;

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

import toptrack.com.toptrack.Model.Category;
import toptrack.com.toptrack.Model.Genre;
import toptrack.com.toptrack.Utils.AppCache;

public class GenreGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Category> genres;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private View currentView;
    /**
     * The listener is shared by every tile, and its record of seen URIs is static.
     */
    private ImageLoadingListener imageListener = new GenreGridAdapter.GenreImageFadeListener();

    public GenreGridAdapter(Context context, ArrayList<Category> genres) {
        this.context = context;
        this.genres = genres;

        imageLoader = ImageLoader.getInstance();
        // A corner radius of 0 gives square corners, and the same placeholder icon covers the
        // loading, empty and failed cases.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_placeholder)
                .showImageForEmptyUri(R.drawable.icon_placeholder)
                .showImageOnFail(R.drawable.icon_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    /**
     * Scans the cached genres on each call, and the first genre whose id parses to genreId wins.
     * With no match, the colour falls back to AppCache's brand red. A non-numeric genre id throws
     * NumberFormatException.
     */
    private static int findGenreColor(int genreId) {
        int color = AppCache.colorBrandRed;
        for (Genre genre : AppCache.getGenres(AppCache.appContext)) {
            if (Integer.parseInt(genre.getId()) == genreId) {
                color = genre.getColor();
                break;
            }
        }
        return color;
    }

    /**
     * Example: a matching genre named "jazz" yields " JAZZ" with a leading space, while no match
     * yields "ROCK" with none.
     */
    private static String findGenreName(int genreId) {
        String name = "ROCK";
        for (Genre genre : AppCache.getGenres(AppCache.appContext)) {
            if (Integer.parseInt(genre.getId()) == genreId) {
                name = " " + genre.getName().toUpperCase();
                break;
            }
        }
        return name;
    }

    @Override
    public int getCount() {
        return genres.size();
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
        GenreViewHolder holder;
        if (currentView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = layoutInflater.inflate(R.layout.griditem, null);

            holder = new GenreViewHolder();
            holder.genreName = (TextView) currentView.findViewById(R.id.tvGenre);
            holder.genreImage = (ImageView) currentView.findViewById(R.id.imageView);
            currentView.setTag(holder);
        } else {
            holder = (GenreViewHolder) convertView.getTag();
        }

        Category genre = genres.get(position);

        // A null image URL skips the loader call instead of showing the empty-URI placeholder.
        if (holder.genreImage != null && genre.getImageUrl() != null) {
            imageLoader.displayImage(genre.getImageUrl(),
                    holder.genreImage,
                    displayOptions,
                    imageListener);
        }

        if (holder.genreName != null) {
                // Each lookup makes its own pass over the genre list, so binding one tile scans
                // the list twice.
                holder.genreName.setText(findGenreName(genre.getGenreId()));
                holder.genreName.setTextColor(findGenreColor(genre.getGenreId()));
        }
        return currentView;
    }

    class GenreViewHolder {
        public ImageView genreImage;
        public TextView genreName;
    }

    private static class GenreImageFadeListener extends SimpleImageLoadingListener {

        /**
         * The record is never cleared, so each URI fades at most once per process.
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
