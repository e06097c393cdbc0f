package toptrack.com.toptrack.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.app.toptrack.R;

import java.util.ArrayList;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.Category;
import toptrack.com.toptrack.Model.Genre;
import toptrack.com.toptrack.Model.SearchItems;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Views.TabFragments.FeaturedFragment;

public class AppCache {

    public static String currentUserId,currentUserName;
    public static Boolean premiumFlag;
    public static String adUnitId;
    public static String sessionId;
    public static Boolean adsEnabled;
    public static String applauseMultiplier;
    public static Context  appContext;
    public static ConnectivityManager connectivityManager;
    public static boolean isLoading = false;
    public static boolean isRefreshing = false;

    public static int selectedPosition = 0;

    public static ArrayList<Track> popularTracks,newTracks,topTracks,favoriteTracks,recentTracks;
    public static ArrayList<User> users;
    public static ArrayList<SearchItems> searchItems;

    public static Activity currentActivity;
    public static ArrayList<Category> categories;
    public static boolean hasLoadedTracks=false,hasLoadedUsers=false,hasLoadedFeatured=false;

    public static String defaultValue = "TBD";

    public static int colorBrandRed		= Color.parseColor("#b8151a");
    public static int colorMagenta       =  Color.parseColor("#ca00a2");
    public static int colorOrange       =  Color.parseColor("#ff8420");
    public static int colorPurple         =  Color.parseColor("#a956ff");
    public static int colorDarkMagenta         =  Color.parseColor("#82007F");
    public static int colorSkyBlue          = Color.parseColor("#6dd0f7");
    public static int colorGreen        = Color.parseColor("#27bf72");
    public static int colorIndigo        = Color.parseColor("#4236ca");
    public static int colorYellow       = Color.parseColor("#e5e062");
    public static int colorAmber       = Color.parseColor("#e8af62");
    public static int colorMaroon     = Color.parseColor("#9f3b3b");
    public static int colorSteelGray= Color.parseColor("#ADC0C6");


    /**
     * Falls back to the brand red when no genre has a matching id. Every genre id must parse as an
     * integer, or parseInt throws.
     */
    public static int getGenreColor(int genreId) {
        int color = AppCache.colorBrandRed;

        ArrayList<Genre> genres = AppCache.getGenres(AppCache.appContext);

        for (Genre genre : genres) {
            int id = Integer.parseInt(genre.getId());

            if (id == genreId) {
                color = genre.getColor();
                break;
            }
        }

        return color;
    }






    /**
     * The context must be the ProjectApp application instance, because it is cast before use.
     */
    public static ArrayList<Genre> getGenres(Context context) {
        ProjectApp app = (ProjectApp)context;
        return app.getGenres();
    }

    /**
     * Each list is cleared before its reference is dropped. Any adapter or screen still holding
     * the same list therefore sees it empty too.
     */
    public static void clearCache() {
        FeaturedFragment.trackAdapter=null;

        if (categories !=null){
            categories.clear();
        }
        if (popularTracks !=null){
            popularTracks.clear();
        }

        if (newTracks !=null){
            newTracks.clear();
        }
        if (topTracks !=null){
            topTracks.clear();
        }

        if (favoriteTracks !=null){
            favoriteTracks.clear();
        }

        if (recentTracks !=null){
            recentTracks.clear();
        }

        if (searchItems !=null){
            searchItems.clear();
        }
        if (users !=null){
            users.clear();
        }

        users = null;
        popularTracks = null;
        newTracks = null;
        topTracks = null;
        favoriteTracks = null;
        recentTracks = null;
        searchItems = null;
        categories =null;


        // Resetting these flags lets the next screen reload data instead of using the cleared
        // lists.
        hasLoadedTracks=false;hasLoadedUsers=false;hasLoadedFeatured=false;
    }

    /**
     * Example: with a multiplier of "3", the result is the toast text followed by " x 3".
     */
    public static String getApplauseMessage() {
        return appContext.getString(R.string.toast_applause_message) + getMultiplierText();
    }

    public static String getMultiplierText() {
        return " x " + AppCache.applauseMultiplier;
    }

}
