/*
 * Drives the app's search, profile, More-menu, account, photo-upload, fan-club and close-to-me
 * screens under Robolectric, then checks what each screen shows and which activity it starts. Each
 * test signs a user in through the test server, builds an activity, acts on its views, and polls
 * with waitFor until the asynchronous replies reach the UI. The signed-in user is shared state:
 * signIn replaces the current user, and helpers such as clubOfAmyWithBen rely on running their
 * steps in order. Static app fields that these screens change are reset around every test, so no
 * test sees another's range, club name or flags.
 */
package toptrack.com.toptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.app.toptrack.R;
import com.loopj.android.http.RequestParams;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.ClubData;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Views.AccountActivity;
import toptrack.com.toptrack.Views.CloseToMeActivity;
import toptrack.com.toptrack.Views.FanAccountActivity;
import toptrack.com.toptrack.Views.MyFanClubActivity;
import toptrack.com.toptrack.Views.SearchListActivity;
import toptrack.com.toptrack.Views.ShopUpgrades;
import toptrack.com.toptrack.Views.TabActivity;
import toptrack.com.toptrack.Views.UserAccountActivity;
import toptrack.com.toptrack.api.ApiClient.RequestType;

/**
 * Search, other users' profiles, the More menu, own accounts, profile photo, fan clubs and close
 * to me, against the backend replacement.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {

    /** The app's statics these screens change (range, club name, first-club flow) start and end as on a fresh start. */
    @Before
    @After
    public void freshAppStatics() {
        // Runs both before and after each test because it carries both annotations. Static fields
        // outlive activities within one JVM, so without this reset one test's range or first-club
        // flags would carry into the next.
        FanAccountActivity.searchRadius = "100";
        AppCache.createdClubName = "TBD";
        AppCache.fanWelcomeShown = AppCache.openCloseToMeAfterProfile = AppCache.showLocalFansNotice = false;
    }

    // ---------------------------------------------------------------- search, profiles

    @Test
    public void searchListsArtistsFansAndTracksSections() {
        signIn("amy@example.com", "amy-secret");
        SearchListActivity results = search("er");
        ListView list = results.findViewById(R.id.listView);
        // The adapter stays null until the search reply arrives, so assertions on rows must wait
        // for it.
        waitFor(() -> list.getAdapter() != null);
        // Artists: greywaters; Fans: amy_fan; Tracks: four, most applauded first (an ad row at 5).
        assertEquals("Artists", text(row(list, 0), R.id.section_label));
        assertEquals("greywaters", text(row(list, 1), R.id.tv_track_item_name));
        assertEquals("Fans", text(row(list, 2), R.id.section_label));
        assertEquals("amy_fan", text(row(list, 3), R.id.tv_track_item_name));
        assertEquals("Tracks", text(row(list, 4), R.id.section_label));
        // Ten rows: three section headers, one artist, one fan, the ad row at position 5 and four
        // tracks at positions 6 to 9.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Block Letters", text(row(list, 6), R.id.tv_track_item_name));

        // Positions 0, 2 and 4 are the section headers; clicking them must not start any activity.
        for (int header : new int[]{0, 2, 4}) list.performItemClick(null, header, 0);
        assertEquals(null, shadowOf(results).getNextStartedActivity()); // headers open nothing
    }

    @Test
    public void searchLoadsTheNextTracksAtTheEndOfTheList() {
        signIn("amy@example.com", "amy-secret");
        ListView list = search("a").findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Taken after the first reply, so it is the row count of the first page alone, before more
        // are loaded.
        int firstPage = list.getAdapter().getCount(); // five of the nine tracks
        // Selecting the last row reaches the end of the list, which is what asks for the next page
        // of tracks.
        list.setSelection(firstPage - 1);
        waitFor(() -> list.getAdapter().getCount() == firstPage + 5); // the other four and an ad row
        // The first new track sits at the old end index, so the next page is appended after the
        // existing rows.
        assertEquals("Pulse Garden", text(row(list, firstPage), R.id.tv_track_item_name));
        assertEquals("Iron Orchard", text(row(list, firstPage + 3), R.id.tv_track_item_name));
    }

    @Test
    public void searchWithOneUserAndNoTracksOpensThatProfile() {
        signIn("amy@example.com", "amy-secret");
        SearchListActivity results = search("nova");
        // With exactly one user and no tracks, the results screen finishes itself instead of
        // showing a list.
        waitFor(results::isFinishing);
        UserAccountActivity profile = next(results, UserAccountActivity.class);
        assertEquals("nova_lane", text(profile, R.id.tv_name_user));
        ListView tracks = profile.findViewById(R.id.listAccount);
        waitFor(() -> tracks.getAdapter() != null);
        assertEquals("Upload tracks 4", text(profile, R.id.tv_uploaded_tracks));
        // The profile's track list must also reopen the player after the first player is closed.
        closedPlayerLetsTheNextTapPlay(tracks);
    }

    /** A player closed without applause or favourite still lets the next tap open one. */
    private static void closedPlayerLetsTheNextTapPlay(ListView tracks) {
        tracks.performItemClick(null, 0, 0);
        Dialog player = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.iv_close_player).performClick();
        // Idling the main looper lets the close action finish before the next tap, so the second
        // tap sees a closed player.
        shadowOf(Looper.getMainLooper()).idle();
        tracks.performItemClick(null, 1, 0);
        // The second tap has to build a new dialog; the same dialog object coming back would mean
        // no new player was opened.
        assertNotSame(player, ShadowDialog.getLatestDialog());
        // Closes the second player so that no dialog stays open after the helper returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close_player).performClick();
    }

    @Test
    public void artistProfileFromSearchUserOrTrackShowsUploadsApplauseWebsiteAndTracks() {
        signIn("amy@example.com", "amy-secret");
        SearchListActivity results = search("er");
        ListView list = results.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);

        // Row 1 is the single artist under the Artists header.
        list.performItemClick(null, 1, 0); // greywaters
        UserAccountActivity artist = next(results, UserAccountActivity.class);
        ListView tracks = artist.findViewById(R.id.listAccount);
        waitFor(() -> tracks.getAdapter() != null);
        assertEquals("greywaters", text(artist, R.id.tv_name_user));
        assertEquals("Upload tracks 3", text(artist, R.id.tv_uploaded_tracks));
        assertEquals("Combined applause: 89", text(artist, R.id.tv_conbined_applause));
        assertEquals("https://greywaters.example.com", text(artist, R.id.tv_web));
        assertEquals(3, tracks.getAdapter().getCount());

        // Row 6 is the first track; tapping a track opens the profile of the artist who owns it.
        list.performItemClick(null, 6, 0); // the track "Block Letters" opens its artist
        UserAccountActivity owner = next(results, UserAccountActivity.class);
        ListView ownerTracks = owner.findViewById(R.id.listAccount);
        waitFor(() -> ownerTracks.getAdapter() != null);
        assertEquals("DJ Kilo", text(owner, R.id.tv_name_user));
        assertEquals("Upload tracks 6", text(owner, R.id.tv_uploaded_tracks)); // all of them, not one page
        assertEquals("Combined applause: 205", text(owner, R.id.tv_conbined_applause));
        assertEquals("kilo-beats.example.com", text(owner, R.id.tv_web));
    }

    @Test
    public void fanProfileFromSearchShowsFanStatusAndShares() {
        User amy = signIn("amy@example.com", "amy-secret");
        // Registers one share by this user so that the fan profile later reports a total of 1.
        call(RequestType.REGISTER_SHARE, "v2/session/" + amy.getSessionId() + "/tracks/1/share", params("outlet", "Email"));
        SearchListActivity results = search("er");
        ListView list = results.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);

        list.performItemClick(null, 3, 0); // amy_fan
        UserAccountActivity fan = next(results, UserAccountActivity.class);
        // For a fan, tv_web holds the share total where an artist profile shows the website; it
        // fills in asynchronously, so the test waits for it.
        waitFor(() -> text(fan, R.id.tv_web).equals("Total shares: 1"));
        assertEquals("Fan Status: Fan", text(fan, R.id.tv_uploaded_tracks));
        assertEquals("Combined applause: 12", text(fan, R.id.tv_conbined_applause));
    }

    // ---------------------------------------------------------------- More menu

    @Test
    public void moreMenuOpensArtistAccountAndSendsUploadToShopUntilPro() {
        signIn("nova@example.com", "nova-secret");
        // The controller is kept so that the test can later drive the tab activity through its
        // lifecycle.
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        TabActivity tabs = openMore(controller);

        tabs.findViewById(R.id.layout_my_account).performClick();
        assertStarted(tabs, AccountActivity.class);
        tabs.findViewById(R.id.layout_upload_music).performClick();
        assertStarted(tabs, ShopUpgrades.class);

        settle(); // the tabs' own profile requests answered first
        // The pro flag is granted only after the tabs' own first requests have settled, so those
        // earlier replies cannot overwrite it.
        server.grant("nova_lane", "has_pro_account");
        controller.pause().stop().restart().start().resume(); // back to the tab: profile refreshed
        // Waits until the refreshed profile reaches the stored current user.
        waitFor(() -> app.getCurrentUser().getHasProAccount());
        // With a pro account the upload entry leaves the app through an https VIEW intent instead
        // of opening the shop.
        tabs.findViewById(R.id.layout_upload_music).performClick();
        Intent upload = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upload.getAction());
        assertTrue(upload.getDataString().startsWith("https://"));
    }

    @Test
    public void moreMenuForFanShowsUnreadBadgeAndGatesFanClub() {
        signIn("amy@example.com", "amy-secret");
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        TabActivity tabs = openMore(controller);
        // The unread badge is a static view on TabActivity; the user has two unread messages here.
        assertEquals(View.VISIBLE, TabActivity.redDotLayout.getVisibility());
        assertEquals("2", TabActivity.messageCountView.getText().toString());

        tabs.findViewById(R.id.layout_my_account).performClick();
        assertStarted(tabs, FanAccountActivity.class);
        tabs.findViewById(R.id.layout_close_to_me).performClick();
        assertStarted(tabs, CloseToMeActivity.class);
        tabs.findViewById(R.id.layout_upload_music).performClick(); // "Fan club"
        assertStarted(tabs, ShopUpgrades.class);

        settle(); // the tabs' own profile requests answered first
        server.grant("amy_fan", "has_fan_club_account");
        controller.pause().stop().restart().start().resume();
        waitFor(() -> app.getCurrentUser().getHasFanAccount());
        tabs.findViewById(R.id.layout_upload_music).performClick(); // account, but no club led
        // A fan-club account without a club that the user leads shows this alert instead of
        // opening a club.
        assertEquals(tabs.getString(R.string.message_donthave_fan_club), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // ---------------------------------------------------------------- artist account, photo

    @Test
    public void artistAccountShowsProfileAndPostedTracks() {
        signIn("kilo@example.com", "kilo-secret");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("NAME: DJ Kilo", text(account, R.id.tv_name));
        assertEquals("USER NAME: kilo_beats", text(account, R.id.tv_username));
        assertEquals("ARTIST STATUS: Rising artist", text(account, R.id.tv_fan_Status));
        ListView tracks = account.findViewById(R.id.listAccount);
        waitFor(() -> tracks.getAdapter() != null);
        // The posted-tracks count is read only after the track list has loaded, since both come
        // from the same reply.
        assertEquals("TRACKS POSTED: 6", text(account, R.id.tv_artist_status));
        assertEquals(6, tracks.getAdapter().getCount());
        assertEquals("Block Letters", text(row(tracks, 0), R.id.tv_track_item_name));
        closedPlayerLetsTheNextTapPlay(tracks);

        // The buy button opens the shop from the artist account.
        account.findViewById(R.id.ll_buy).performClick();
        assertStarted(account, ShopUpgrades.class);
    }

    @Test
    public void galleryPhotoIsUploadedAsNewAvatar() {
        // Storage access is granted first, so choosing the photo library goes straight to the
        // chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        User nova = signIn("nova@example.com", "nova-secret");
        uploadFromGallery(Robolectric.buildActivity(AccountActivity.class).setup().get());
        // The profile is fetched again from the server, so this checks the stored avatar rather
        // than the in-memory user.
        assertEquals(server.baseUrl() + "media/avatar-1-1.jpg", profile(nova).getSmall());

        User amy = signIn("amy@example.com", "amy-secret");
        uploadFromGallery(Robolectric.buildActivity(FanAccountActivity.class).setup().get());
        assertEquals(server.baseUrl() + "media/avatar-5-1.jpg", profile(amy).getSmall());
    }

    /** Cancel in the photo dialog, without storage access, asks for it; allowing it opens nothing. */
    @Test
    public void photoCancelThenStorageAllowedOpensNothing() {
        signIn("amy@example.com", "amy-secret");
        cancelPhotoThenAllowStorage(Robolectric.buildActivity(FanAccountActivity.class).setup().get());
        // The helper grants storage at its end, so access is denied again before the second screen
        // repeats the same check.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        signIn("nova@example.com", "nova-secret");
        cancelPhotoThenAllowStorage(Robolectric.buildActivity(AccountActivity.class).setup().get());
    }

    private void cancelPhotoThenAllowStorage(Activity account) {
        account.findViewById(R.id.iv_photo_user).performClick();
        // Item 2 of the photo dialog is cancel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // cancel
        // Under Robolectric a permission request shows up as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(account).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Feeds the permission result back to the screen by hand, with request code 123, as if the
        // user had allowed it.
        account.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Allowing storage after a cancel must not open the gallery or any other activity.
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    /** Photo, photo library, a picked image, its preview, Upload: the stored user gets the reply's avatar. A pick without data shows no Upload. */
    private void uploadFromGallery(Activity account) {
        account.findViewById(R.id.iv_photo_user).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // photo library
        Intent chooser = shadowOf(account).getNextStartedActivity();
        // A result without data is a pick with nothing chosen, so the upload panel must stay
        // hidden.
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.GONE, account.findViewById(R.id.upload_relative).getVisibility());

        account.findViewById(R.id.iv_photo_user).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        chooser = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering the stream lets the content resolver open the picked URI and return a real
        // PNG image.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A readable image shows the preview with its Upload panel.
        assertEquals(View.VISIBLE, account.findViewById(R.id.upload_relative).getVisibility());

        account.findViewById(R.id.upload_button).performClick();
        // Upload is finished once the current user's small avatar points to a server media path.
        waitFor(() -> app.getCurrentUser().getSmall().contains("/media/avatar-"));
        // A finished upload hides the panel again.
        assertEquals(View.GONE, account.findViewById(R.id.upload_relative).getVisibility());
    }

    // ---------------------------------------------------------------- fan account, range

    @Test
    public void fanAccountShowsStatsAndNearbyFansUnderLedClub() {
        // The multiplier of 3 is what the applause-power label ends with.
        server.setApplauseMultiplier("amy_fan", 3);
        clubOfAmyWithBen();
        ExpandableListView clubs = fanAccountWithNearbyFans();
        // The list's context is the fan account activity that holds the other labels.
        Activity account = (Activity) clubs.getContext();
        assertEquals("Username: amy_fan", text(account, R.id.tv_name));
        assertEquals("Fan status: Fan", text(account, R.id.tv_fan_status));
        assertTrue(text(account, R.id.tv_applause_power).endsWith("x 3"));
        assertEquals("Applause generated: 12", text(account, R.id.tv_fan_total_applause));
        assertEquals("Total shares: 0", text(account, R.id.tv_fan_total_share));

        assertEquals("Night Owls", text(group(clubs), R.id.tv_item_name));
        assertEquals("ben_fan", text(child(clubs, 0), R.id.tv_item));
        // ben_fan is already a club member, so the row shows Accepted; dan_fan is not, so it
        // offers Invite.
        assertEquals("Accepted", text(child(clubs, 0), R.id.button_to_invite)); // a member
        assertEquals("dan_fan", text(child(clubs, 1), R.id.tv_item));
        assertEquals("Invite", text(child(clubs, 1), R.id.button_to_invite));
    }

    @Test
    public void nearbyFanRangeRequeriesWithNewRadius() {
        clubOfAmyWithBen();
        ExpandableListView clubs = fanAccountWithNearbyFans();
        group(clubs).findViewById(R.id.button_to_invite).performClick(); // the range
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 5 miles
        // At 5 miles only ben_fan is left; dan_fan is farther away.
        waitFor(() -> clubs.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals("ben_fan", text(child(clubs, 0), R.id.tv_item));
        assertEquals("5 miles", text(group(clubs), R.id.tv_item_range_text));
    }

    /** amy's fan account in 10003, once the fans within 100 miles (ben_fan, dan_fan) and the club's members are in. */
    private ExpandableListView fanAccountWithNearbyFans() {
        // Both location permissions are granted so that the screen may read the fix.
        locatedWithPermission("10003", 40.7318, -73.9891);
        FanAccountActivity account = Robolectric.buildActivity(FanAccountActivity.class).setup().get();
        ExpandableListView clubs = account.findViewById(R.id.listFanAccount);
        // The third condition is needed because the nearby fans can show up before their club
        // membership is known; until then the first row says Invite rather than Accepted.
        waitFor(() -> clubs.getExpandableListAdapter() != null && clubs.getExpandableListAdapter().getChildrenCount(0) == 2
                && text(child(clubs, 0), R.id.button_to_invite).equals("Accepted"));
        return clubs;
    }

    // ---------------------------------------------------------------- create a fan club

    @Test
    public void createFanClubNeedsFanClubAccount() throws JSONException {
        signIn("amy@example.com", "amy-secret");
        // Without a fan-club account, the create button sends the user to the shop.
        FanAccountActivity shopFirst = Robolectric.buildActivity(FanAccountActivity.class).setup().get();
        shopFirst.findViewById(R.id.btn_create_club).performClick();
        assertStarted(shopFirst, ShopUpgrades.class);

        server.grant("amy_fan", "has_fan_club_account");
        // Signing in again loads the user with the newly granted flag; the earlier signed-in copy
        // does not have it.
        signIn("amy@example.com", "amy-secret");
        FanAccountActivity account = Robolectric.buildActivity(FanAccountActivity.class).setup().get();
        // First time with the account: the welcome, then the club's name.
        waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment welcome = (DialogFragment) account.getSupportFragmentManager().findFragmentByTag("dialog");
        // Closing the welcome dialog is what brings up the club-name dialog.
        welcome.getDialog().findViewById(R.id.clicktoclose).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Night Owls");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Creation is finished once the stored user holds one club, and that user leads it.
        waitFor(() -> app.getCurrentUser().getClubs().length() == 1);
        assertEquals("Night Owls", app.getCurrentUser().getClubs().getJSONObject(0).getString("name"));
        assertTrue(app.getCurrentUser().getClubs().getJSONObject(0).getBoolean("is_leader"));
        // After creation the create button shows the club's name.
        assertEquals("Night Owls", text(account, R.id.btn_create_club));
        // Creating the first club also opens Close to me.
        assertStarted(account, CloseToMeActivity.class);

        account.findViewById(R.id.btn_create_club).performClick(); // with the account: the name again
        // A second tap opens a new name dialog rather than reusing the first one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != nameDialog);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
    }

    // ---------------------------------------------------------------- close to me

    @Test
    public void closeToMeRanksNearbyFansWithoutMeAndOpensTheirProfile() {
        signIn("amy@example.com", "amy-secret");
        locatedWithPermission("10003", 40.7318, -73.9891);
        CloseToMeActivity near = Robolectric.buildActivity(CloseToMeActivity.class).setup().get();
        ListView users = near.findViewById(R.id.listClosetome);
        waitFor(() -> users.getAdapter() != null);
        // Only two rows, because the signed-in user is left out of the nearby list.
        assertEquals(2, users.getAdapter().getCount());
        assertEquals("ben_fan", text(row(users, 0), R.id.tv_item_name));
        assertEquals("dan_fan", text(row(users, 1), R.id.tv_item_name));

        users.performItemClick(null, 0, 0);
        UserAccountActivity ben = next(near, UserAccountActivity.class);
        waitFor(() -> text(ben, R.id.tv_uploaded_tracks).equals("Fan Status: Listener"));
        assertEquals("ben_fan", text(ben, R.id.tv_name_user));

        // This user is signed in far from the fixture fans, so nobody is close.
        signIn("cara@example.com", "cara-secret");
        locatedWithPermission("94103", 37.7725, -122.4091);
        CloseToMeActivity alone = Robolectric.buildActivity(CloseToMeActivity.class).setup().get();
        // With no nearby users, an overlay message is attached to the screen's content layout
        // instead of rows.
        waitFor(() -> MessageOverlay.messageView != null && MessageOverlay.messageView.getParent() == alone.findViewById(R.id.rel_content));
        assertEquals(alone.getString(R.string.label_closetome), MessageOverlay.messageView.getText().toString());
    }

    @Test
    public void closeToMeLoadsTheNextPageAfterTheRangeChanges() {
        // Five more fans in the same postal code, so that the nearby list spans more than one
        // page; request is used because the reply status is not the point here.
        for (int i = 1; i <= 5; i++) {
            request(RequestType.REGISTER, "v2/register", params("user[role]", "Fan", "user[username]", "near" + i,
                    "user[email]", "near" + i + "@example.com", "user[password]", "near-secret",
                    "user[password_confirmation]", "near-secret", "user[postal_code]", "10003"));
        }
        signIn("amy@example.com", "amy-secret");
        locatedWithPermission("10003", 40.7318, -73.9891);
        CloseToMeActivity near = Robolectric.buildActivity(CloseToMeActivity.class).setup().get();
        ListView users = near.findViewById(R.id.listClosetome);
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 4); // a page of 5, less amy
        users.setSelection(3);
        // 7 = ben_fan, dan_fan and the five new fans, after the next page is appended to the first
        // four.
        waitFor(() -> users.getAdapter().getCount() == 7); // ben, dan and the five near fans

        // Changing the range restarts the list from its first page.
        near.findViewById(R.id.tv_range).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 5 miles
        waitFor(() -> users.getAdapter().getCount() == 4);
        users.setSelection(3);
        // Six rows: the same seven as before without dan_fan, who is outside 5 miles.
        waitFor(() -> users.getAdapter().getCount() == 6); // dan is 80 miles away
    }

    // ---------------------------------------------------------------- my fan club

    @Test
    public void myFanClubListsMembersAndDeletesOne() {
        // Leaves amy_fan signed in, leading a club of two with one applause from ben_fan.
        String club = clubOfAmyWithBen();
        TabActivity tabs = openMore(Robolectric.buildActivity(TabActivity.class).setup());
        tabs.findViewById(R.id.layout_upload_music).performClick(); // "Fan club": leads one
        MyFanClubActivity myClub = next(tabs, MyFanClubActivity.class);
        assertEquals("Night Owls", text(myClub, R.id.tv_name_club));
        // Two members: the leader and ben_fan.
        assertEquals("2", text(myClub, R.id.tv_members_fan_club));
        // The extra point comes from ben_fan's one applause.
        assertEquals("1", text(myClub, R.id.tv_extra_points));
        ListView members = myClub.findViewById(R.id.listFanClub);
        waitFor(() -> members.getAdapter() != null);
        assertEquals(2, members.getAdapter().getCount());
        assertEquals(View.INVISIBLE, row(members, 0).findViewById(R.id.delete_button).getVisibility()); // myself

        View ben = row(members, 1);
        assertEquals("ben_fan", text(ben, R.id.tv_item_name));
        // Deleting a member updates the list once the server replies.
        ben.findViewById(R.id.delete_button).performClick();
        waitFor(() -> members.getAdapter().getCount() == 1);
        assertEquals("amy_fan", text(row(members, 0), R.id.tv_item_name));
        // Reads the club again from the server to check that the delete was stored there and not
        // only in the list.
        ClubData onServer = (ClubData) call(RequestType.SHOW_FAN_CLUB, "v2/session/" + app.getCurrentUser().getSessionId() + "/fan_clubs/" + club, null);
        assertEquals(1, onServer.getMemberArrayList().size());
    }

    // ---------------------------------------------------------------- helpers

    /** Tab bar search, as typed into the search box and submitted. */
    private SearchListActivity search(String query) {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        SearchView box = tabs.findViewById(R.id.mySearchView);
        // Expanding the search view first lets setQuery with submit set to true fire the submit
        // action.
        box.setIconified(false);
        box.setQuery(query, true);
        return next(tabs, SearchListActivity.class);
    }

    private TabActivity openMore(ActivityController<TabActivity> controller) {
        TabActivity tabs = controller.get();
        ((android.support.design.widget.TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(4).select();
        // The menu's views exist only after the tab content is shown, so the test waits for one of
        // them.
        waitFor(() -> tabs.findViewById(R.id.layout_my_account) != null);
        return tabs;
    }

    /** amy_fan, with a fan-club account, leads "Night Owls"; ben_fan joined and applauded once. Ends signed in as amy. */
    private String clubOfAmyWithBen() {
        server.grant("amy_fan", "has_fan_club_account");
        User amy = signIn("amy@example.com", "amy-secret");
        // The club is created while amy_fan is signed in with the granted fan-club account.
        call(RequestType.CREATE_FAN_CLUB, "v2/session/" + amy.getSessionId() + "/fan_clubs", params("name", "Night Owls"));
        // Signs in again so that the returned user lists the new club and its id; the earlier user
        // object was loaded before the club existed.
        String club = clubId(signIn("amy@example.com", "amy-secret"));
        call(RequestType.INVITE, "/v2/session/" + amy.getSessionId() + "/invitations", params("user_id", "6", "fan_club_id", club));
        User ben = signIn("ben@example.com", "ben-secret");
        // ben_fan accepts the invitation by joining the club under his own session.
        call(RequestType.JOIN_FAN_CLUB, "v2/session/" + ben.getSessionId() + "/fan_clubs/" + club, params("read", "true", "ignored", "false"));
        // ben_fan's applause, given as a club member, is what later shows as the club's one extra
        // point.
        call(RequestType.APPLAUD, "v2/session/" + ben.getSessionId() + "/tracks/1/applaud", null);
        // Ends signed in as the club leader, which the callers rely on.
        signIn("amy@example.com", "amy-secret");
        return club;
    }

    private static String clubId(User user) {
        try {
            // Reads the id of the user's first club.
            return user.getClubs().getJSONObject(0).getString("id");
        } catch (JSONException e) {
            // Turns the checked JSONException into a test failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** A GPS fix at the given place, whose address has the given postal code; location allowed. */
    private void locatedWithPermission(String postalCode, double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locatedAt(postalCode, latitude, longitude);
    }

    private User profile(User user) {
        // The profile reply is parsed as a User, which is why the cast holds.
        return (User) call(RequestType.PROFILE, "v2/session/" + user.getSessionId() + "/profile", null);
    }

    private AbstractJSONModel call(RequestType type, String path, RequestParams params) {
        // request returns the parsed reply whatever its status; call also fails the test unless
        // the status is OK.
        AbstractJSONModel reply = request(type, path, params);
        assertEquals("OK", reply.getStatus());
        return reply;
    }

    private static byte[] png() {
        // A 64 by 64 solid-colour bitmap encoded as PNG; for a lossless format like PNG the
        // quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void assertStarted(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a clear message instead of a NullPointerException when nothing was started.
        assertTrue("no activity started", intent != null);
        // Compares class names, since the intent records the target only by its component.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static View row(ListView list, int position) {
        // Builds the row with no view to reuse, so it works even when the list has never been laid
        // out.
        return list.getAdapter().getView(position, null, list);
    }

    private static View group(ExpandableListView list) {
        // Group 0 is the only group these tests read, asked for as expanded.
        return list.getExpandableListAdapter().getGroupView(0, true, null, list);
    }

    private static View child(ExpandableListView list, int position) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Children are read from group 0, the club group.
        return adapter.getChildView(0, position, false, null, list);
    }

    private static String text(Activity activity, int id) {
        // The id has to name a TextView; any other view type makes the cast fail.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
