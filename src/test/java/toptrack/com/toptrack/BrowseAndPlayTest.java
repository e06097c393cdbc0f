/*
 * Exercises the tabs, the genre trending list and the three players (trending header, featured
 * rows, player dialog) against the local backend. It checks both what the views show and, through
 * direct HTTP calls in backend, what the backend recorded. Each test builds TabActivity through
 * tabs, then navigates with page, trending, newestList and openPlayer. Because the shadow player
 * never buffers, playback is started by calling the newest MediaPlayer's buffering listener in
 * streamBuffered. players keeps every player in creation order, so the last element is always the
 * newest one.
 */
package toptrack.com.toptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.app.toptrack.R;

import toptrack.com.toptrack.Model.Genres;
import toptrack.com.toptrack.Views.TabActivity;
import toptrack.com.toptrack.Views.TabFragments.DiscoverFragment;
import toptrack.com.toptrack.Views.TabFragments.FavoritesFragment;
import toptrack.com.toptrack.Views.TabFragments.FeaturedFragment;
import toptrack.com.toptrack.Views.TabFragments.NewestFragment;
import toptrack.com.toptrack.Views.TrendingActivity;
import toptrack.com.toptrack.adapters.TrackAdapter;
import toptrack.com.toptrack.api.ApiClient;

/**
 * Browsing the tabs and the genre trending list, the three players (Trending header, Featured
 * rows, the player dialog), play all, the web links and sharing, against the backend replacement.
 */
public class BrowseAndPlayTest extends AppTestBase {

    /**
     * The sign-in fails the test unless the backend accepts these credentials, since request turns
     * any LOGIN failure into an AssertionError.
     */
    private static final String AMY = "amy@example.com", AMY_PASSWORD = "amy-secret";

    /** Every media player the app creates, in order (some are made off the main thread). */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void watchPlayers() {
        // A CopyOnWriteArrayList lets waitFor's lambdas read the list on the test thread while
        // players created on other threads are appended.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Static state a fresh process would not have, left by earlier tests in this JVM.
        NewestFragment.loadedPages.clear();
        FeaturedFragment.trackLists.clear();
        DiscoverFragment.needsReload = false;
        // Both ids are set back to the same "-1" before every test, so a track id left by an
        // earlier test can't reach this one's rows.
        TrackAdapter.previousTrackId = "-1";
        TrackAdapter.currentTrackId = "-1";
    }

    @Test
    public void discoverShowsTodaysGenresRefreshesProfileAndRegistersDevice() {
        // The session id is kept so it can be compared after the PROFILE reply has replaced the
        // user's fields.
        String session = signIn(AMY, AMY_PASSWORD).getSessionId();
        server.grant("amy_fan", "has_fan_club_account"); // known to the backend only, until PROFILE
        // firstLaunch true leaves the welcome unseen, which the final wait for the "dialog"
        // fragment relies on.
        TabActivity tabs = tabs(null, null, true);
        GridView grid = tabs.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(text(grid.getAdapter().getView(i, null, grid), R.id.tvGenre));
        }
        // Tiles render their genre with a leading space, so the expected labels carry it too.
        assertEquals(Arrays.asList(" ROCK", " POP", " HIP HOP", " ELECTRONIC", " JAZZ"), labels);

        // This waits rather than asserts because the PROFILE reply lands on the main looper some
        // time after setup.
        waitFor(() -> app.getCurrentUser().getHasFanAccount());
        assertEquals(session, app.getCurrentUser().getSessionId()); // the profile reply has none; kept
        waitFor(app::isPushRegistered);
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    }

    @Test
    public void genreTapOpensTrendingListAndScrollEndAppendsNextPage() {
        TrendingActivity trending = trending(tabs(null, null, false), 0);
        // The title names the genre at position 0, upper-cased.
        assertEquals("TRENDING ROCK TRACKS", text(trending.findViewById(android.R.id.content), R.id.textViewTrending));
        // The first track of the genre goes into the header container rather than the list rows.
        assertEquals("Midnight Engine", text(trending.container, R.id.songName));

        ListView list = trending.findViewById(R.id.listView);
        // Selecting the last position acts as scrolling to the end, which makes the list fetch and
        // append its next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        // the rest of page 1 (an ad row after its fourth track), then page 2 appended
        waitFor(() -> rowNames(list).size() == 6);
        // Traced: the header holds the first track, the rows continue with the second to fourth,
        // then "" for the ad after the fourth, then page 2's two tracks, six rows in all.
        assertEquals(Arrays.asList("Harbour Lights", "Paper Walls", "Slow Tide", "", "Static Bloom", "Iron Orchard"), rowNames(list));
    }

    @Test
    public void trendingHeaderPlaysApplaudsAndTogglesFavorite() {
        // With a multiplier of 3 set on the backend, one tap adds three: 120 becomes 123, where
        // the featured test without it gets 121.
        server.setApplauseMultiplier("amy_fan", 3);
        TrendingActivity trending = trending(tabs(AMY, AMY_PASSWORD, false), 0);
        View header = trending.container;

        header.findViewById(R.id.button_play).performClick();
        streamBuffered();
        assertTrue(trending.mediaPlayer.isPlaying());
        unlocked(header.findViewById(R.id.applause_button)).performClick();
        waitFor(() -> text(header, R.id.score).equals("123"));
        // The toast text is checked only for its " x 3" ending, which shows the multiplier the app
        // received.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" x 3"));
        assertEquals(123, backendTrack("Midnight Engine").optInt("applause_count"));
        // The play report is its own request, so the backend's counter is polled until it moves.
        waitFor(() -> backendTrack("Midnight Engine").optInt("plays_count") == 341);

        header.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> favoriteNames().equals(Arrays.asList("Midnight Engine")));
        waitFor(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));

        header.findViewById(R.id.button_favorite).performClick();
        // A second tap on a favourite asks for confirmation instead of removing it at once.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Delete"
        waitFor(() -> favoriteNames().isEmpty());
        waitFor(() -> "Removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trendingHeaderPlaysAgainAfterItsEndAndAfterARowWasOpenedWhilePaused() {
        TrendingActivity trending = trending(tabs(AMY, AMY_PASSWORD, false), 0);
        trending.container.findViewById(R.id.button_play).performClick();
        MediaPlayer first = streamBuffered();
        // Sixty simulated seconds equal the 60000 ms duration registered for every track, so the
        // player's completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the track plays to its end
        trending.container.findViewById(R.id.button_play).performClick();
        assertTrue(streamBuffered().isPlaying());
        // END is the shadow state after release(), so the player that ended is not reused for the
        // replay.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // the ended player is let go

        trending.container.findViewById(R.id.button_play).performClick(); // pause
        // Opening and closing a row's dialog while the header is paused is the case under test;
        // the header's play must still reach a playing stream.
        openPlayer(trending.findViewById(R.id.listView), 1).findViewById(R.id.iv_close_player).performClick();
        trending.container.findViewById(R.id.button_play).performClick();
        assertTrue(streamBuffered().isPlaying());
    }

    @Test
    public void featuredTabShowsFeaturedTracksAndFansPanel() {
        FeaturedFragment featured = page(tabs(null, null, false), 1, FeaturedFragment.class);
        ListView tracks = featured.getView().findViewById(R.id.listView);
        ListView fans = featured.getView().findViewById(R.id.listViewFanFeatured);
        // The fan panel fills from its own request, so it is awaited separately from the track
        // list.
        waitFor(() -> fans.getAdapter() != null);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
            names.add(text(tracks.getAdapter().getView(i, null, tracks), R.id.songName));
        }
        assertEquals(Arrays.asList("Midnight Engine", "Block Letters", "Candy Skyline", "Harbour Lights", "Neon Current", "Night Bus"), names);
        View panel = featured.getView().findViewById(R.id.relativeLayout20);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // on a phone's screen the tracks show, all of them, and the fans under them
        waitFor(() -> tracks.getChildCount() == 6);
        // The panel's top must be at or below the list's bottom, so the fans sit under the tracks
        // rather than overlapping them.
        assertTrue(tracks.getHeight() > 0 && panel.getTop() >= tracks.getBottom());
        // fans ranked by shares, then applause given
        List<String> ranked = new ArrayList<>();
        for (int i = 0; i < fans.getAdapter().getCount(); i++) {
            ranked.add(text(fans.getAdapter().getView(i, null, fans), R.id.tv_user_item_name));
        }
        assertEquals(Arrays.asList("cara_fan", "amy_fan", "ben_fan", "dan_fan"), ranked);
        View top = fans.getAdapter().getView(0, null, fans);
        assertEquals("40", text(top, R.id.tv_user_item_applauses));
        // The top fan shows 0 shares, so in this data the order comes down to applause given.
        assertEquals("0", text(top, R.id.tv_user_item_shares));
        assertEquals("Fan", text(top, R.id.tv_fan_status));
    }

    @Test
    public void featuredRowPlaysApplaudsAndFavorites() {
        TabActivity tabs = tabs(AMY, AMY_PASSWORD, false);
        FeaturedFragment featured = page(tabs, 1, FeaturedFragment.class);
        ListView tracks = featured.getView().findViewById(R.id.listView);
        // getChildAt needs rows that have been laid out, not just an adapter.
        waitFor(() -> tracks.getAdapter() != null && tracks.getChildCount() > 0);
        View row = tracks.getChildAt(0);
        assertEquals("Midnight Engine", text(row, R.id.songName));

        row.findViewById(R.id.button_play).performClick();
        assertTrue(streamBuffered().isPlaying());
        unlocked(row.findViewById(R.id.applause_button)).performClick();
        // No multiplier is set here, so a single tap lifts 120 to 121.
        waitFor(() -> text(row, R.id.score).equals("121"));
        assertEquals(121, backendTrack("Midnight Engine").optInt("applause_count"));
        waitFor(() -> backendTrack("Midnight Engine").optInt("plays_count") == 341);

        row.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> favoriteNames().equals(Arrays.asList("Midnight Engine")));
        waitFor(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        // The Favorites tab loads from the backend, so its one row proves the add reached the
        // server.
        ListView favorites = page(tabs, 2, FavoritesFragment.class).getView().findViewById(R.id.listView);
        waitFor(() -> favorites.getAdapter() != null && rowNames(favorites).equals(Arrays.asList("Midnight Engine")));
        // The current adapter is kept so the wait below can tell when returning to the tab has
        // installed a new one.
        Adapter shown = tracks.getAdapter();
        page(tabs, 1, FeaturedFragment.class); // back: the rows are made anew
        waitFor(() -> tracks.getAdapter() != shown && tracks.getChildCount() > 0);
        // The hidden progress bar shows the reload finished rather than stalled.
        assertEquals(View.GONE, featured.getView().findViewById(R.id.mprogress).getVisibility());
        tracks.getChildAt(0).findViewById(R.id.button_favorite).performClick(); // the row now holds the flag: confirm first
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Delete"
        waitFor(() -> favoriteNames().isEmpty());
    }

    @Test
    public void featuredRowReleasesTheEarlierPlayerAndShowsAnUnreachableTrack() {
        ListView tracks = page(tabs(null, null, false), 1, FeaturedFragment.class).getView().findViewById(R.id.listView);
        // More than two rows are needed because the third row is used below.
        waitFor(() -> tracks.getAdapter() != null && tracks.getChildCount() > 2);
        tracks.getChildAt(0).findViewById(R.id.button_play).performClick();
        MediaPlayer first = streamBuffered();
        tracks.getChildAt(0).findViewById(R.id.button_play).performClick(); // pause
        tracks.getChildAt(1).findViewById(R.id.button_play).performClick();
        assertTrue(streamBuffered().isPlaying());
        // Starting a second row released the first row's player instead of leaving it paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // a track whose address can't be set: the row offers play again
        ShadowMediaPlayer.addException(DataSource.toDataSource(TrackAdapter.tracks.get(2).getUrl()), new IOException("unreachable"));
        // addException makes setDataSource on that URL throw, so playback fails before any
        // buffering.
        View row = tracks.getChildAt(2);
        row.findViewById(R.id.button_play).performClick();
        // Runs the posted UI updates so the row's error state is visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, row.findViewById(R.id.progressBarPlayer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_play).getVisibility());
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void featuredPlayAllAndLongPressAgainAfterPlayAllStoppedARow() {
        FeaturedFragment featured = page(tabs(AMY, AMY_PASSWORD, false), 1, FeaturedFragment.class);
        ListView tracks = featured.getView().findViewById(R.id.listView);
        waitFor(() -> tracks.getAdapter() != null && tracks.getChildCount() > 0);
        tracks.getChildAt(0).findViewById(R.id.button_play).performClick();
        // A row is left playing on purpose, so play all has a player to stop.
        assertTrue(streamBuffered().isPlaying());
        View playAll = featured.getView().findViewById(R.id.play_all_button);
        playAll.performClick(); // stops the row's player for the dialog's
        streamBuffered();
        // Closing the dialog is followed by the idle below, which lets the dismissal finish before
        // play all is tapped again.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close_player).performClick();

        shadowOf(Looper.getMainLooper()).idle(); // dismissed
        playAll.performClick();
        streamBuffered();
        Dialog again = ShadowDialog.getLatestDialog();
        // After a dismissed run, play all starts again from the first track.
        assertEquals("Midnight Engine", text(again.getWindow().getDecorView(), R.id.songName));
        again.findViewById(R.id.iv_close_player).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long-press listener is invoked directly with position 1 and id 0, as a long tap on
        // the second row would.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, tracks.getChildAt(1), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Yes"
        // The positive "Yes" plays the long-pressed track in the dialog, which the title check
        // confirms.
        assertTrue(streamBuffered().isPlaying());
        assertEquals("Block Letters", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.songName));
    }

    @Test
    public void favoritesTabListsTheUsersFavouritesAndPages() {
        TabActivity tabs = tabs(AMY, AMY_PASSWORD, false);
        for (int id = 1; id <= 6; id++) {
            // Favourites are added through the backend's own endpoint, not the app, so the tab's
            // first load is what gets tested.
            backend("POST", "v2/session/" + app.getCurrentUser().getSessionId() + "/favorites", "track_id=" + id);
        }
        FavoritesFragment favorites = page(tabs, 2, FavoritesFragment.class);
        ListView list = favorites.getView().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);

        list.setSelection(list.getAdapter().getCount() - 1);
        // Traced: six favourites plus one ad row make seven rows. Id 1 was added first, so it is
        // listed last.
        waitFor(() -> rowNames(list).size() == 7);
        // latest added first, an ad row after the fourth; page 2 appended
        assertEquals(Arrays.asList("Iron Orchard", "Static Bloom", "Slow Tide", "Harbour Lights", "", "Paper Walls", "Midnight Engine"),
                rowNames(list));
    }

    @Test
    public void newestTabListsNewestFirstAndPagesToTheEnd() {
        NewestFragment newest = page(tabs(null, null, false), 3, NewestFragment.class);
        ListView list = newest.getView().findViewById(R.id.listView);
        // Scrolling inside the condition moves to the newest end on each round, pulling page after
        // page until the count reaches 21.
        waitFor(() -> {
            if (list.getAdapter() != null) {
                list.setSelection(list.getAdapter().getCount() - 1);
            }
            return list.getAdapter() != null && list.getAdapter().getCount() == 21;
        });
        // Traced: 18 tracks and 3 ads make 21 rows. The ads appear as "" at rows 4, 10 and 16,
        // i.e. one as every fifth row.
        assertEquals(Arrays.asList("Midnight Engine", "Block Letters", "Candy Skyline", "Harbour Lights", "", "Neon Current",
                "Blue Hour Waltz", "Weekend Radio", "Corner Store Cipher", "Paper Walls", "", "Pulse Garden",
                "Late Set at the Elm", "Slow Tide", "Lemon Sky", "Static Bloom", "", "Uptown Loop",
                "Iron Orchard", "Grid Runner", "Night Bus"), rowNames(list));
        // a row recycled from the first track (120 applause, a badge) to one under 100 shows none
        View badged = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) badged.findViewById(R.id.achievementImage)).getDrawable());
        // Passing badged as convertView makes the adapter reuse it, so the badge must be cleared
        // explicitly rather than left over.
        View recycled = list.getAdapter().getView(1, badged, list);
        assertNull(((ImageView) recycled.findViewById(R.id.achievementImage)).getDrawable());

        // the tabs anew: page one again, then the pages seen before, and none of them twice
        ListView again = newestList(tabs(null, null, false));
        again.setSelection(again.getAdapter().getCount() - 1);
        // settle waits until no request is in flight, so any duplicate page fetch would already
        // have raised the count past 21.
        settle();
        assertEquals(21, again.getAdapter().getCount());
    }

    @Test
    public void rowTapPlaysTrackInDialogAndDismissUpdatesTheRow() {
        ListView list = newestList(tabs(AMY, AMY_PASSWORD, false));
        Dialog player = openPlayer(list, 0);
        assertEquals("Midnight Engine", text(player.getWindow().getDecorView(), R.id.songName));

        player.findViewById(R.id.button_play).performClick();
        MediaPlayer played = streamBuffered();
        assertTrue(played.isPlaying());
        unlocked(player.findViewById(R.id.applause_button)).performClick();
        waitFor(() -> text(player.getWindow().getDecorView(), R.id.score).equals("121"));
        assertEquals(121, backendTrack("Midnight Engine").optInt("applause_count"));
        // plays_count is polled because the play report is sent separately from the applause.
        waitFor(() -> backendTrack("Midnight Engine").optInt("plays_count") == 341);

        player.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> favoriteNames().equals(Arrays.asList("Midnight Engine")));

        // played to its end, the track plays again from the same player
        MediaPlayer.OnBufferingUpdateListener first = bufferingListener(played);
        // Sixty simulated seconds match the registered one-minute duration, so the completion
        // handler runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        player.findViewById(R.id.button_play).performClick();
        // A replay installs a fresh listener object, so a change in identity shows the app has
        // re-prepared the same player.
        waitFor(() -> bufferingListener(played) != first);
        // The new listener is called by hand with 100 percent, as streamBuffered does for new
        // players.
        bufferingListener(played).onBufferingUpdate(played, 100);
        assertTrue(played.isPlaying());

        player.findViewById(R.id.iv_close_player).performClick();
        // row idles the looper first, so the update made on dismiss has reached the row's applause
        // count.
        assertEquals("121", text(row(list, 0), R.id.tv_track_item_applauses));

        // the row now counts as a favourite: a second dialog offers to remove it
        Dialog again = openPlayer(list, 0);
        again.findViewById(R.id.button_favorite).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Delete"
        waitFor(() -> favoriteNames().isEmpty());
    }

    @Test
    public void aStreamThatFailsToLoadIsReported() {
        ListView list = newestList(tabs(null, null, false));
        // Registered before the dialog opens, so the player's setDataSource for the first track
        // throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.baseUrl() + "media/track-1.wav"), new IOException("network down"));
        Dialog player = openPlayer(list, 0);
        player.findViewById(R.id.button_play).performClick();
        waitFor(() -> "Connection error".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the spinner hides and play shows again, so the user can retry.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.progressBarPlayer).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.button_play).getVisibility());
    }

    @Test
    public void guestIsAskedToSignInForApplauseFavouriteAndPlayAll() {
        TabActivity tabs = tabs(null, null, false);
        ListView list = newestList(tabs);
        Dialog player = openPlayer(list, 0);
        player.findViewById(R.id.button_play).performClick();
        assertTrue(streamBuffered().isPlaying());
        // A guest's play is still counted on the backend.
        waitFor(() -> backendTrack("Midnight Engine").optInt("plays_count") == 341); // public path

        unlocked(player.findViewById(R.id.applause_button)).performClick();
        // Applause and favourite each show a sign-in alert rather than sending a request.
        assertEquals("You must be logged in to applaud.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        player.findViewById(R.id.button_favorite).performClick();
        assertEquals("You must be logged in to add favorites.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        player.findViewById(R.id.iv_close_player).performClick();
        // Backend applause stays at 120, so nothing was sent for the guest.
        assertEquals(120, backendTrack("Midnight Engine").optInt("applause_count"));

        NewestFragment newest = page(tabs, 3, NewestFragment.class);
        newest.getView().findViewById(R.id.play_all_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play all, for a guest, opens the login dialog fragment instead of a player.
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag("LoginDialog"));
    }

    @Test
    public void playAllAdvancesToTheNextTrack() {
        TabActivity tabs = tabs(AMY, AMY_PASSWORD, false);
        // newestList is called first so the Newest tab's first page is loaded before play all is
        // tapped.
        newestList(tabs);
        page(tabs, 3, NewestFragment.class).getView().findViewById(R.id.play_all_button).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        TextView title = player.findViewById(R.id.songName);
        assertEquals("Midnight Engine", title.getText().toString());
        assertTrue(streamBuffered().isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the one-minute track plays to its end
        // When a track completes, play all loads the next row into the same dialog, whose title
        // changes.
        waitFor(() -> title.getText().toString().equals("Block Letters"));
        // The next track runs in a new player, which needs its own buffering call.
        assertTrue(streamBuffered().isPlaying());
    }

    @Test
    public void artistAndFullTrackLinksOpenInTheBrowser() {
        TabActivity tabs = tabs(null, null, false);
        ListView list = newestList(tabs);

        Dialog player = openPlayer(list, 0);
        player.findViewById(R.id.button_see_artist).performClick();
        assertBrowser(tabs, "https://nova-lane.example.com");
        TextView fullTrack = player.findViewById(R.id.tv_website);
        assertEquals("Full Track", fullTrack.getText().toString());
        fullTrack.performClick();
        assertBrowser(tabs, "https://nova-lane.example.com/midnight-engine");
        player.findViewById(R.id.iv_close_player).performClick();

        Dialog other = openPlayer(list, 1); // Block Letters: an artist site without a scheme, no full track
        other.findViewById(R.id.button_see_artist).performClick();
        assertBrowser(tabs, "http://kilo-beats.example.com");
        // A track without a full-track link leaves the label empty instead of showing "Full
        // Track".
        assertEquals("", ((TextView) other.findViewById(R.id.tv_website)).getText().toString());
    }

    @Test
    public void shareRegistersWithTheBackendAndLinksToTheTrackPage() {
        TabActivity tabs = tabs(AMY, AMY_PASSWORD, false);
        ListView list = newestList(tabs);
        Dialog player = openPlayer(list, 0);
        player.findViewById(R.id.button_share).performClick();
        // The share button only reveals the share options; sending happens on the option taps
        // below.
        assertEquals(View.VISIBLE, player.findViewById(R.id.share_view).getVisibility());

        player.findViewById(R.id.share_message).performClick();
        Intent sms = shadowOf(tabs).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        String body = sms.getStringExtra("sms_body");
        // The pattern matches an https host followed by /tracks/1 and a final period; group 1
        // keeps the link without the period.
        Matcher link = Pattern.compile("(https://[^/\\s]+/tracks/1)\\.$").matcher(body);
        assertTrue(body, link.find());
        // The share is registered with the backend asynchronously, so the profile's
        // unique_share_size is polled until it reaches 1.
        waitFor(() -> backend("GET", "v2/session/" + app.getCurrentUser().getSessionId() + "/profile", null)
                .optJSONObject("user").optInt("unique_share_size") == 1);

        player.findViewById(R.id.share_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts on the clipboard exactly the link found in the SMS body.
        assertEquals(link.group(1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The tabs after a sign-in (email given) or as a guest, with the genre list loaded as
     * LoginActivity does. Unless firstLaunch, the one-time welcome dialog counts as seen.
     */
    private TabActivity tabs(String email, String password, boolean firstLaunch) {
        // Signing in happens before the activity is built, so TabActivity's setup already sees the
        // signed-in user.
        if (email != null) {
            signIn(email, password);
        }
        app.setWelcomeShown(!firstLaunch);
        // GENRE is sent with a null path and params; the genres come from a real reply, not a
        // fixture.
        app.setGenres(((Genres) request(ApiClient.RequestType.GENRE, null, null)).getGenres());
        return Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    /** Taps a genre tile of the Discover grid and opens the trending list it starts. */
    private TrendingActivity trending(TabActivity tabs, int position) {
        GridView grid = tabs.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
        // The tile is clicked by position, then next checks that the intent it started targets
        // TrendingActivity and builds it.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        TrendingActivity trending = next(tabs, TrendingActivity.class);
        ListView list = trending.findViewById(R.id.listView);
        // container is filled after the activity is set up, so both it and the list's adapter are
        // awaited.
        waitFor(() -> list.getAdapter() != null && trending.container != null);
        return trending;
    }

    /** The Newest tab's list once its first page is shown. */
    private static ListView newestList(TabActivity tabs) {
        ListView list = page(tabs, 3, NewestFragment.class).getView().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The row view the list shows at a position. */
    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt takes an index among the visible children, e.g. with row 3 first visible,
        // position 5 is child 2. A row that isn't shown gives null, which the assert turns into a
        // failure.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** Taps a row and returns the player dialog it opens. */
    private static Dialog openPlayer(ListView list, int position) {
        // Comparing against the dialog shown before the tap keeps an older open dialog from
        // passing as the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(row(list, position), position, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no player dialog", dialog != null && dialog != before && dialog.isShowing());
        return dialog;
    }

    private static void assertBrowser(TabActivity tabs, String url) {
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertNotNull("nothing opened", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Selects a tab and returns its page. */
    private static <T extends Fragment> T page(TabActivity tabs, int tab, Class<T> type) {
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idling lets the pager attach the selected page before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment of the requested type wins; none at all fails the test.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The track names the list's rows show, after any header (ad rows show ""). */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // Starting after the header views keeps the trending header out of the names. getView with
        // no convertView inflates every row, including rows not on screen.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            names.add(text(adapter.getView(i, null, list), R.id.tv_track_item_name));
        }
        return names;
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        assertNotNull("no view " + id, view);
        return view.getText().toString();
    }

    /**
     * The stream of the newest media player has buffered: the host sends no buffering updates, so
     * the listener the app waits on (playback starts from it) is called as the platform would.
     */
    private MediaPlayer streamBuffered() {
        // The newest player qualifies only once the app has set a buffering listener on it, which
        // the call below needs.
        waitFor(() -> !players.isEmpty() && bufferingListener(players.get(players.size() - 1)) != null);
        MediaPlayer player = players.get(players.size() - 1);
        bufferingListener(player).onBufferingUpdate(player, 100);
        return player;
    }

    /**
     * The player's applause button once the track has played to its first unlock (12 s, a fifth of
     * the minute, on the players' own timer); the host's clock stands still meanwhile.
     */
    private static View unlocked(View button) {
        long end = System.currentTimeMillis() + 20000;
        // The 20 s wall-clock limit leaves a margin over the 12 s unlock. idle() only runs tasks
        // already due and does not move the looper's clock.
        while (!button.isEnabled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The button must also be shown, so a disabled or hidden button fails here instead of on
        // the click.
        assertTrue("applause still locked", button.isEnabled() && button.isShown());
        return button;
    }

    private static MediaPlayer.OnBufferingUpdateListener bufferingListener(MediaPlayer player) {
        // MediaPlayer offers no getter for its buffering listener, so the field is read by
        // reflection; it is null until the app sets one.
        return ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
    }

    /** A track as the backend now lists it. */
    private JSONObject backendTrack(String name) {
        // Pages are walked until the name matches or the reply's links.next_page is "0", at which
        // point the test fails.
        for (int page = 1; ; page++) {
            JSONObject reply = backend("GET", "v2/tracks?order=newest&page=" + page, null);
            JSONArray tracks = reply.optJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                if (name.equals(tracks.optJSONObject(i).optString("name"))) {
                    return tracks.optJSONObject(i);
                }
            }
            if ("0".equals(reply.optJSONObject("links").optString("next_page"))) {
                throw new AssertionError("no track " + name);
            }
        }
    }

    /** The signed-in user's favourites as the backend now lists them (first page). */
    private List<String> favoriteNames() {
        // Only the first page is read, which is enough for the single favourite these tests add.
        JSONArray tracks = backend("GET", "v2/session/" + app.getCurrentUser().getSessionId() + "/favorites", null).optJSONArray("tracks");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            names.add(tracks.optJSONObject(i).optString("name"));
        }
        return names;
    }

    private JSONObject backend(String method, String path, String form) {
        try {
            // A plain HttpURLConnection is independent of the app's client, so these checks don't
            // queue behind the app's own requests.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status 400 and above is read from the error stream, so a JSON error body is parsed
            // too; a body that isn't JSON fails the test.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
