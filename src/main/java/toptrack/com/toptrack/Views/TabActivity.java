/*
 * Hosts the app's main screen: a toolbar with search and a sign-in button, a five-tab TabLayout
 * and a ViewPager filled by TabPagerAdapter. Pager and tabs are linked both ways: page swipes move
 * the tab indicator, and tab selection sets the pager page, updates the up arrow and the sign-in
 * and search visibility, and saves the position in AppCache.selectedTabPosition for tabs 0, 1 and
 * 3. Guests picking Favorites (2) or More (4) get the login dialog, whose choice pops the fragment
 * back stack and reselects the saved tab. Leaving Featured (1) releases the shared preview player
 * in FeaturedFragment.trackAdapter, and reselecting it creates a new one.
 */
package toptrack.com.toptrack.Views;

import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.app.toptrack.R;
import com.linkedin.platform.LISessionManager;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.LoginDialog;
import toptrack.com.toptrack.Views.Dialogs.ToastHelper;
import toptrack.com.toptrack.Views.TabFragments.FeaturedFragment;
import toptrack.com.toptrack.adapters.FeaturedTrackAdapter;

public class TabActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;

    ImageView logoView;

    SearchView searchView;

    RelativeLayout signInLayout;
    /**
     * Static, so the inflated menu can be reached without an activity instance; it is reassigned
     * each time onCreateOptionsMenu runs.
     */
    static Menu optionsMenu;
    /**
     * The last selected position, updated on every selection including tabs 2 and 4, unlike
     * AppCache.selectedTabPosition.
     */
    public static int selectedTab=0;
    public void selectFirstTab() {
        tabLayout.getTabAt(0).select();
    }

    /**
     * Reselects the tab in AppCache.selectedTabPosition, which is only ever set to 0, 1 or 3 here;
     * a guest turned away from More therefore lands on the last of those, e.g. Featured (1) if it
     * was picked before More.
     */
    public void restoreSelectedTab() {tabLayout.getTabAt(AppCache.selectedTabPosition).select();
    }


    private ProjectApp app;
    /**
     * Static badge views from the More tab's custom layout, assigned in onCreate, for the unread
     * message count.
     */
    public static RelativeLayout redDotLayout;
    public static TextView messageCountView;


    @Override
    public  void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        // Every activity result is forwarded to LinkedIn's LISessionManager, and nothing else here
        // handles results.
        LISessionManager.getInstance(AppCache.appContext).onActivityResult(this,
                requestCode, responseCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.app = ((ProjectApp) getApplicationContext());
        // The activity registers itself in AppCache before clearCache runs.
        AppCache.tabActivity = this;
        AppCache.clearCache();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);

        signInLayout = (RelativeLayout)findViewById(R.id.sigin_button);
        // The sign-in button is visible only to guests.
        if(app.isGuest())signInLayout.setVisibility(View.VISIBLE);
        else signInLayout.setVisibility(View.GONE);
        signInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog.show(TabActivity.this);
                // The listener is stored in a static field on LoginDialog and replaced on each
                // click. When it fires, it pops the platform FragmentManager's back stack and
                // restores the saved tab.
                LoginDialog.choiceListener = new DialogHelper.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        getFragmentManager().popBackStack(null, getFragmentManager().POP_BACK_STACK_INCLUSIVE);
                        restoreSelectedTab();
                    }
                };
            }
        });



        this.logoView = (ImageView)findViewById(R.id.id_logo);
        this.searchView = (SearchView)findViewById(R.id.mySearchView);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoView.setVisibility(View.GONE);
            }
        });

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Holds the latest text from onQueryTextChange; submit reads this copy, not its own
            // query argument.
            String queryText="";
            @Override
            public boolean onQueryTextChange(String newText) {

                queryText=newText;
                Log.e("onQueryTextChange", newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("onQueryTextChange", "SUMBIT");
                // Only a non-empty query opens SearchListActivity with the text under "tosearch",
                // then shows the logo again and collapses the search view. An empty query only
                // shows the toast.
                if(queryText.length()>0) {
                 Intent intent = new Intent(TabActivity.this, SearchListActivity.class);
                 intent.putExtra("tosearch", queryText);
                 startActivity(intent);
                 logoView.setVisibility(View.VISIBLE);
                 searchView.onActionViewCollapsed();
                }else ToastHelper.showToast("Please, enter more than three characters.");
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                logoView.setVisibility(View.VISIBLE);
                return false;
            }
        });



        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Each tab gets its own inflated custom view. They are added in this order, giving
        // positions 0 discover, 1 featured, 2 favorites, 3 newest and 4 more, which the listener
        // below relies on.
        RelativeLayout discoverTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_discover, null);
        RelativeLayout featuredTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_featured, null);
        RelativeLayout favoritesTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_favorite, null);
        RelativeLayout newestTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_newest, null);
        RelativeLayout moreTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_more, null);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        discoverTab.setLayoutParams(params);
        featuredTab.setLayoutParams(params);
        favoritesTab.setLayoutParams(params);
        newestTab.setLayoutParams(params);
        moreTab.setLayoutParams(params);


        redDotLayout=(RelativeLayout)moreTab.findViewById(R.id.relative_layout_red_dot);
        messageCountView=(TextView)moreTab.findViewById(R.id.tv_counter_messages);
        User currentUser=app.getCurrentUser();


        // A Fan with unread messages sees the count, e.g. "3". For a Fan with none, or for any
        // other role, the red dot is INVISIBLE.
        if(currentUser.getRole().equalsIgnoreCase("Fan")){
            if(currentUser.getUnreadMessages()==0){
                redDotLayout.setVisibility(View.INVISIBLE);

            }
            else{
                messageCountView.setText(String.valueOf(currentUser.getUnreadMessages()));


            }

        }
        else redDotLayout.setVisibility(View.INVISIBLE);

        tabLayout.addTab(tabLayout.newTab().setCustomView(discoverTab));
        tabLayout.addTab(tabLayout.newTab().setCustomView(featuredTab));
        tabLayout.addTab(tabLayout.newTab().setCustomView(favoritesTab));
        tabLayout.addTab(tabLayout.newTab().setCustomView(newestTab));
        tabLayout.addTab(tabLayout.newTab().setCustomView(moreTab));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        // On tablets the bar height follows the screen height in pixels. The checks run in order
        // and a later match overwrites an earlier one, e.g. height 2000 sets 100, then 160, and
        // ends at 160. Below 1200 the layout height is left as it is.
        if (getResources().getBoolean(R.bool.isTablet)) {

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            if (height >= 1200) {
                ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                layoutParams.height = 100;
            }
            if (height >= 1900) {
                ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                layoutParams.height = 160;
            }
            if (height >= 2400) {
                ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                layoutParams.height = 180;
            }
        }



        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is given the tab count of 5, and it is final so the tab listener can reach
        // its favoritesFragment.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);


        // The toolbar navigation icon jumps back to the first tab rather than leaving the
        // activity.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFirstTab();
            }
        });


        // Swipes move the tab indicator, and the tab listener below drives the pager the other
        // way.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                selectedTab=tab.getPosition();
                if (tab.getPosition() == 0) {

                    AppCache.selectedTabPosition=0;
                    if(app.isGuest())signInLayout.setVisibility(View.VISIBLE);
                    else signInLayout.setVisibility(View.GONE);


                    // The first tab is the root, so the up arrow is hidden there and shown on
                    // every other tab.
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                } else {
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                if (tab.getPosition() == 1) {
                    signInLayout.setVisibility(View.GONE);
                    AppCache.selectedTabPosition=1;
                }
                if (tab.getPosition() == 2) {
                    signInLayout.setVisibility(View.GONE);

                    // When favourites changed elsewhere, the cached list is dropped and the flag
                    // cleared before the reload, so each change triggers one reload.
                    if(AppCache.favoritesChanged) {
                        AppCache.favoriteTracks = null;
                        AppCache.favoritesChanged = false;
                        adapter.favoritesFragment.loadFavorites();
                    }

                   // selectedTab was just set to this position, so this holds for every guest who
                   // opens Favorites.
                   if(selectedTab==2 && app.isGuest()) {
                       LoginDialog.show(TabActivity.this);
                       LoginDialog.choiceListener = new DialogHelper.ChoiceListener() {
                           @Override
                           public void onChoice(int choice) {
                               getFragmentManager().popBackStack(null, getFragmentManager().POP_BACK_STACK_INCLUSIVE);
                               restoreSelectedTab();
                           }
                       };
                   }
                }
                if(tab.getPosition()==3){
                    signInLayout.setVisibility(View.GONE);
                    AppCache.selectedTabPosition=3;
                }
                if(tab.getPosition()==4){
                    signInLayout.setVisibility(View.GONE);
                    // The More tab hides the search view, and onTabUnselected shows it again when
                    // any tab is left.
                    searchView.setVisibility(View.INVISIBLE);


                    if(app.isGuest()) {
                        LoginDialog.show(TabActivity.this);

                        LoginDialog.choiceListener = new DialogHelper.ChoiceListener() {
                            @Override
                            public void onChoice(int choice) {

                                // Errors from popping the back stack are swallowed, so
                                // restoreSelectedTab still runs.
                                try {
                                    getFragmentManager().popBackStack(null, getFragmentManager().POP_BACK_STACK_INCLUSIVE);
                                } catch (Exception e) {

                                }

                                restoreSelectedTab();

                            }
                        };

                    }


                }

            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                searchView.setVisibility(View.VISIBLE);

                // Leaving Featured stops and releases the shared player, nulls it, clears play and
                // pause state and resets both track ids to "-1", then redraws the list.
                if (tab.getPosition() == 1) {
                    if (FeaturedFragment.trackAdapter != null) {
                        if (FeaturedFragment.trackAdapter.player != null) {
                            FeaturedFragment.trackAdapter.player.stop();
                            FeaturedFragment.trackAdapter.player.release();
                            FeaturedFragment.trackAdapter.player = null;
                            FeaturedFragment.trackAdapter.clearPlayingState();
                            FeaturedFragment.trackAdapter.clearPausedState();
                            FeaturedTrackAdapter.currentTrackId = "-1";
                            FeaturedTrackAdapter.previousTrackId = "-1";
                            FeaturedFragment.trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 4) {
                    searchView.setVisibility(View.INVISIBLE);

                }
                if (tab.getPosition() == 1) {
                    if (FeaturedFragment.trackAdapter != null) {
                        // Reselecting Featured with no player creates a new MediaPlayer and resets
                        // the same state, replacing the one onTabUnselected released.
                        if (FeaturedFragment.trackAdapter.player == null) {
                            FeaturedFragment.trackAdapter.player = new MediaPlayer();
                            FeaturedFragment.trackAdapter.clearPlayingState();
                            FeaturedFragment.trackAdapter.clearPausedState();

                            FeaturedTrackAdapter.currentTrackId = "-1";
                            FeaturedTrackAdapter.previousTrackId = "-1";
                            FeaturedFragment.trackAdapter.notifyDataSetChanged();
                        }
                    }
                }


            }


        });



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_chose_category, menu);
        // The menu is kept in the static optionsMenu field.
        optionsMenu=menu;


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // No items are handled here, so every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }



}
