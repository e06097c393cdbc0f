/*
 * Supplies the pages of a tabbed pager. getItem builds a new fragment for each position from 0 to
 * 4 in a fixed tab order, and getCount reports the page count given to the constructor. That count
 * decides how many of those tabs appear.
 */
package toptrack.com.toptrack.Views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import toptrack.com.toptrack.Views.TabFragments.DiscoverFragment;
import toptrack.com.toptrack.Views.TabFragments.FavoritesFragment;
import toptrack.com.toptrack.Views.TabFragments.FeaturedFragment;
import toptrack.com.toptrack.Views.TabFragments.MoreFragment;
import toptrack.com.toptrack.Views.TabFragments.NewestFragment;

/**
 * Pager adapter that handles the initialization of the various TabFragments.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    int pageCount;
    /**
     * Holds the Favorites fragment most recently created by getItem, replaced each time position 2
     * is built.
     */
    FavoritesFragment favoritesFragment;

    /**
     * Creates a new TabPagerAdapter
     *
     * @param fm        The FragmentManager
     * @param pageCount The number of viewable pages.
     */
    public TabPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new DiscoverFragment();
                break;
            case 1:
                fragment = new FeaturedFragment();
                break;
            case 2:
                favoritesFragment = new FavoritesFragment();
                fragment = favoritesFragment;
                break;
            case 3:
                fragment = new NewestFragment();
                break;
            case 4:
                fragment = new MoreFragment();
                break;
            // Any position past 4 gets null, so pageCount must not exceed 5.
            default:
                fragment = null;
                break;
        }
        return fragment;
    }


    @Override
    public int getCount() {
        return pageCount;
    }
}
