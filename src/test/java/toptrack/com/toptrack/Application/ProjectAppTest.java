package toptrack.com.toptrack.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import toptrack.com.toptrack.Model.Genre;
import toptrack.com.toptrack.Model.Genres;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.parser.GenresParser;
import toptrack.com.toptrack.parser.SessionParser;

/**
 * What the app keeps about a sign-in survives a restart: a new ProjectApp reads it back from the
 * same preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectAppTest {

    @Test
    public void signedInUserFlagsAndGenresSurviveARestart() throws JSONException {
        ProjectApp app = (ProjectApp) RuntimeEnvironment.getApplication();
        User user = (User) new SessionParser().parse(new JSONObject("{'status':'OK','session_key':'sid-1','user':{"
                + "'id':'7','name':'Band','username':'band','role':'Artist','show_ads':false,'has_pro_account':true,"
                + "'applause_multiplier':'3','avatar_images':{'small':'http://h/as.jpg'},"
                + "'links':{'tracks':'http://h/v2/users/7/tracks'},"
                + "'fan_clubs':[{'id':5,'is_leader':true,'name':'Club','total_members':4,'extra_points':10}]}}"));
        app.setUser(user);
        app.setGuestMode(false);
        app.setKeepLogged(true);
        app.setGenres(((Genres) new GenresParser().parse(new JSONObject("{'status':'OK','genres':[{'id':'3','name':'Rock'}]}"))).getGenres());

        ProjectApp restarted = new ProjectApp();
        User stored = restarted.getCurrentUser();
        assertEquals(Arrays.asList("sid-1", "7", "Artist", "http://h/v2/users/7/tracks", "http://h/as.jpg", "http://h/as.jpg"),
                Arrays.asList(stored.getSessionId(), stored.getId(), stored.getRole(), stored.getLinks().getString("tracks"),
                        stored.getSmall(), stored.getAvatarImages().getString("small")));
        assertEquals("Club", stored.getClubs().getJSONObject(0).getString("name"));
        assertTrue(restarted.hasFanClub());
        assertFalse(restarted.isGuest());
        assertTrue(restarted.isKeepLogged());
        Genre rock = restarted.getGenres().get(0);
        assertEquals(Arrays.asList("3", "Rock", AppCache.colorOrange), Arrays.asList(rock.getId(), rock.getName(), rock.getColor()));

        // What every screen copies into AppCache on start.
        ProjectApp.Preferences prefs = restarted.getPreferences();
        assertEquals(Arrays.asList("sid-1", "Band", "7", "3", true, false), Arrays.asList(prefs.getSessionId(),
                prefs.getCurrentUserName(), prefs.getCurrentUserId(), prefs.getApplauseMultiplier(),
                prefs.getAdsEnabled(), prefs.getPremiumFlag()));
    }
}
