/*
 * Process-wide static state shared across the app: the current user and session values, ad and
 * premium flags, cached lists of tracks, fans, categories and search results, a set of brand
 * colors, and flags for a one-time welcome flow. clearCache empties and drops the cached lists and
 * resets the welcome flags. getGenreColor looks up genres through the application object that
 * appContext must point to. The applause helpers build toast text from a string resource and
 * applauseMultiplier.
 */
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
    /**
     * Used both as a Context for resources and, in getGenres, cast to ProjectApp, so it must hold
     * the application instance before either of those methods is called.
     */
    public static Context  appContext;
    public static ConnectivityManager connectivityManager;
    /**
     * These two flags start false and are read and written by other classes through this shared
     * class.
     */
    public static boolean stayOnLoginScreen = false;
    public static boolean favoritesChanged = false;

    /**
     * Index of the selected tab, starting at the first tab.
     */
    public static int selectedTabPosition = 0;

    public static ArrayList<Track> newestTracks,favoriteTracks,featuredTracks,genreListTracks,genreTracks;
    public static ArrayList<User> featuredFans;
    public static ArrayList<SearchItems> searchItems;

    public static Activity tabActivity;
    public static ArrayList<Category> categories;
    public static boolean fanWelcomeShown=false,openCloseToMeAfterProfile=false,showLocalFansNotice=false;

    /**
     * Placeholder name that is used until another class sets this field.
     */
    public static String createdClubName = "TBD";

    /**
     * Each color is parsed once, when the class is loaded, into a packed ARGB int that views can
     * use directly.
     */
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
     * Scans the genres from the application and returns the color of the first genre whose id,
     * parsed as an int, equals genreId. When nothing matches, for example genreId 99 with no such
     * genre, the result is colorBrandRed. A genre id that is not numeric makes Integer.parseInt
     * throw a NumberFormatException.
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
     * The cast throws ClassCastException if context is not the ProjectApp application object.
     */
    public static ArrayList<Genre> getGenres(Context context) {
        ProjectApp app = (ProjectApp)context;
        return app.getGenres();
    }

    /**
     * Each list is cleared before its reference is dropped, so other classes still holding the
     * same list object also see it empty instead of showing stale data.
     */
    public static void clearCache() {
        // Drops the featured list adapter so that it is built again the next time it is needed.
        FeaturedFragment.trackAdapter=null;

        if (categories !=null){
            categories.clear();
        }
        if (newestTracks !=null){
            newestTracks.clear();
        }

        if (favoriteTracks !=null){
            favoriteTracks.clear();
        }
        if (featuredTracks !=null){
            featuredTracks.clear();
        }

        if (genreListTracks !=null){
            genreListTracks.clear();
        }

        if (genreTracks !=null){
            genreTracks.clear();
        }

        if (searchItems !=null){
            searchItems.clear();
        }
        if (featuredFans !=null){
            featuredFans.clear();
        }

        featuredFans = null;
        newestTracks = null;
        favoriteTracks = null;
        featuredTracks = null;
        genreListTracks = null;
        genreTracks = null;
        searchItems = null;
        categories =null;


        // The first-club flow starts over.
        fanWelcomeShown=false;openCloseToMeAfterProfile=false;showLocalFansNotice=false;
    }

    /**
     * Joins the localized toast text with the multiplier suffix; with applauseMultiplier "2" the
     * result ends in " x 2".
     */
    public static String getApplauseMessage() {
        return appContext.getString(R.string.toast_applause_message) + getMultiplierText();
    }

    public static String getMultiplierText() {
        return " x " + AppCache.applauseMultiplier;
    }

}
