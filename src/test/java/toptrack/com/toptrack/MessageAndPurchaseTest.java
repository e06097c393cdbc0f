package toptrack.com.toptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import billingstub.BillingServiceStandIn;

import com.app.toptrack.R;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.InvitationsData;
import toptrack.com.toptrack.Model.Message;
import toptrack.com.toptrack.Model.MessagesModel;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Views.CloseToMeActivity;
import toptrack.com.toptrack.Views.FanAccountActivity;
import toptrack.com.toptrack.Views.FanSendMessageActivity;
import toptrack.com.toptrack.Views.FanThreadMessagesWithUserActivity;
import toptrack.com.toptrack.Views.FanViewMessageActivity;
import toptrack.com.toptrack.Views.SendMessageActivity;
import toptrack.com.toptrack.Views.ShopUpgrades;
import toptrack.com.toptrack.Views.ThreadMessagesWithUserActivity;
import toptrack.com.toptrack.Views.ViewMessageActivity;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.exception.BillingHelper;
import toptrack.com.toptrack.exception.BillingResult;

/**
 * Messages, invitations and purchases, driven from the screens that start them.
 */
public class MessageAndPurchaseTest extends AppTestBase {

    private static final String FAN_CLUB_SKU = "com.fanclub.toptrack";
    // Seed user ids (stubs/backend/seed.json, numbered from 1).
    private static final String NOVA_ID = "1", AMY_ID = "5", BEN_ID = "6";

    /** A club leader invites a nearby fan from the fan account; the fan then holds the invitation. */
    @Test
    public void inviteNearbyFanFromFanAccount() {
        FanAccountActivity.searchRadius = "100"; // the app's default range (a static other screens' tests may change)
        User ben = leaderOfClub("Ben's Crew");
        FanAccountActivity account = Robolectric.buildActivity(FanAccountActivity.class).setup().get();
        SeedGeocoder.postalCode = "07030";
        locate(account);
        ExpandableListView clubs = account.findViewById(R.id.listFanAccount);
        waitFor(() -> clubs.getExpandableListAdapter() != null && clubs.getExpandableListAdapter().getChildrenCount(0) > 0);
        clubs.expandGroup(0);
        View amyRow = childRow(clubs, "amy_fan");
        Button invite = amyRow.findViewById(R.id.button_to_invite);
        assertEquals("Invite", invite.getText().toString());
        invite.performClick();
        waitFor(() -> thread(ben, AMY_ID).size() == 2);

        User amy = signIn("amy@example.com", "amy-secret");
        InvitationsData invitations = (InvitationsData) call(amy, ApiClient.RequestType.GET_INVITES, "invitations?sent=false", params());
        assertEquals(1, invitations.getInvitations().size());
        assertEquals(ben.getId(), invitations.getInvitations().get(0).getInvitingUser().getUser().getId());
        assertEquals("Ben's Crew", invitations.getInvitations().get(0).getFanClub().getName());
        assertEquals("Hi! I invite you to join my fan club Ben's Crew.", thread(amy, ben.getId()).get(0).getText());
    }

    /** A fan taps the unread badge of a nearby fan and reads the thread, newest first. */
    @Test
    public void badgeOpensThreadNewestFirst() {
        User amy = signIn("amy@example.com", "amy-secret");
        call(amy, ApiClient.RequestType.CREATE_MESSAGE, "messages", params("message[to_user_id]", BEN_ID, "message[text]", "See you there!"));

        CloseToMeActivity nearby = nearby("10003");
        View benRow = row(nearby, "ben_fan");
        assertEquals("1", ((TextView) benRow.findViewById(R.id.tv_messages)).getText().toString());
        benRow.findViewById(R.id.rel_message).performClick();

        FanThreadMessagesWithUserActivity thread = next(nearby, FanThreadMessagesWithUserActivity.class);
        ListView list = messages(thread);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("See you there!", ((Message) list.getAdapter().getItem(0)).getText());
        assertEquals("Are you going to the Greywaters show?", ((Message) list.getAdapter().getItem(1)).getText());
    }

    /** An artist deletes the only message of a thread; after the reload it is gone and the overlay shows. */
    @Test
    public void longPressDeletesMessage() {
        User grey = signIn("greywaters@example.com", "grey-secret");
        call(grey, ApiClient.RequestType.CREATE_MESSAGE, "messages", params("message[to_user_id]", NOVA_ID, "message[text]", "Nice set last night"));
        User nova = signIn("nova@example.com", "nova-secret");

        ThreadMessagesWithUserActivity thread = openThread(nearby("10001"), "greywaters", ThreadMessagesWithUserActivity.class);
        ListView list = messages(thread);
        assertEquals(1, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("Nothing to show here yet.", MessageOverlay.messageView.getText().toString());
        assertTrue(MessageOverlay.messageView.getParent() == thread.findViewById(R.id.rel_content));
        assertEquals(0, thread(nova, grey.getId()).size());
    }

    /** Opening a message shows it and marks it read: the backend's unread count drops. */
    @Test
    public void openingMessageMarksItRead() {
        User grey = signIn("greywaters@example.com", "grey-secret");
        call(grey, ApiClient.RequestType.CREATE_MESSAGE, "messages", params("message[to_user_id]", NOVA_ID, "message[text]", "Nice set last night"));
        User nova = signIn("nova@example.com", "nova-secret");
        assertEquals(2, profile(nova).getUnreadMessages());

        ThreadMessagesWithUserActivity thread = openThread(nearby("10001"), "greywaters", ThreadMessagesWithUserActivity.class);
        ListView list = messages(thread);
        shadowOf(list).performItemClick(0);
        ViewMessageActivity view = next(thread, ViewMessageActivity.class);
        assertEquals("Nice set last night", ((EditText) view.findViewById(R.id.editTextMessage)).getText().toString());
        assertEquals("The Greywaters", ((TextView) view.findViewById(R.id.to_username)).getText().toString());
        waitFor(() -> profile(nova).getUnreadMessages() == 1);
    }

    /** A fan opens an invitation message from the club leader, sees Accept/Dismiss, accepts and is a member. */
    @Test
    public void acceptInvitationJoinsClub() {
        int club = inviteAmy();
        User amy = signIn("amy@example.com", "amy-secret");

        FanViewMessageActivity view = openInvitation();
        Button dismiss = view.findViewById(R.id.button_dismiss_invite);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        view.findViewById(R.id.button_accept_invite).performClick();

        waitForDialog("You joined the fan club.");
        assertEquals(club, memberClubId(amy));
    }

    /** Reply on an invitation joins the club, then sends the reply to the leader. */
    @Test
    public void replyToInvitationJoinsThenSends() {
        int club = inviteAmy();
        User amy = signIn("amy@example.com", "amy-secret");

        FanViewMessageActivity view = openInvitation();
        view.findViewById(R.id.button_reply).performClick();
        FanSendMessageActivity send = next(view, FanSendMessageActivity.class);
        Button button = send.findViewById(R.id.button_send);
        assertEquals("Accept invite", button.getText().toString());
        button.performClick();

        waitForDialog("Message sent");
        assertEquals(club, memberClubId(amy));
        User ben = signIn("ben@example.com", "ben-secret");
        assertEquals("Hi! Thanks for the invite to join your Fan Club.", thread(ben, amy.getId()).get(0).getText());
    }

    /** An artist writes to a nearby artist; "Message sent", and the other's thread shows it. */
    @Test
    public void artistSendsMessage() {
        User nova = signIn("nova@example.com", "nova-secret");
        CloseToMeActivity nearby = nearby("10001");
        row(nearby, "greywaters").findViewById(R.id.icon_email).performClick();
        SendMessageActivity send = next(nearby, SendMessageActivity.class);
        ((EditText) send.findViewById(R.id.editTextMessage)).setText("Support slot on Friday?");
        send.findViewById(R.id.button_send).performClick();

        AlertDialog sent = waitForDialog("Message sent");
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isFinishing());

        User grey = signIn("greywaters@example.com", "grey-secret");
        List<Message> thread = thread(grey, nova.getId());
        assertEquals(1, thread.size());
        assertEquals("Support slot on Friday?", thread.get(0).getText());
    }

    /** A club leader writes to a nearby fan: the fan is invited to the club and gets the message. */
    @Test
    public void fanInvitesAndMessages() {
        User ben = leaderOfClub("Ben's Crew");
        CloseToMeActivity nearby = nearby("07030");
        row(nearby, "amy_fan").findViewById(R.id.icon_email).performClick();
        FanSendMessageActivity send = next(nearby, FanSendMessageActivity.class);
        assertEquals("Hi! I invite you to join my fan club Ben's Crew.", ((EditText) send.findViewById(R.id.editTextMessage)).getText().toString());
        send.findViewById(R.id.button_send).performClick();

        waitForDialog("Message sent");
        User amy = signIn("amy@example.com", "amy-secret");
        InvitationsData invitations = (InvitationsData) call(amy, ApiClient.RequestType.GET_INVITES, "invitations?sent=false", params());
        assertEquals("Ben's Crew", invitations.getInvitations().get(0).getFanClub().getName());
        assertEquals("Hi! I invite you to join my fan club Ben's Crew.", thread(amy, ben.getId()).get(0).getText());
    }

    /** Writing to a fan is gated: without the fan-club account the e-mail icon leads to the shop; with it but no led club, to a notice. */
    @Test
    public void fanInviteNeedsFanClubAccountAndLedClub() {
        signIn("ben@example.com", "ben-secret");
        CloseToMeActivity nearby = nearby("07030");
        row(nearby, "amy_fan").findViewById(R.id.icon_email).performClick();
        Intent started = shadowOf(nearby).getNextStartedActivity();
        assertTrue("shop not opened", started != null && started.getComponent().getClassName().equals(ShopUpgrades.class.getName()));

        server.grant("ben_fan", "has_fan_club_account");
        signIn("ben@example.com", "ben-secret");
        nearby = nearby("07030");
        row(nearby, "amy_fan").findViewById(R.id.icon_email).performClick();
        assertEquals(null, shadowOf(nearby).getNextStartedActivity());
        assertEquals("You do not lead a fan club yet. Create one in My account.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The shop shows the store's prices; the unpaid store refuses the purchase and nothing is granted. */
    @Test
    public void shopShowsPricesAndUnpaidStoreRefuses() {
        User nova = signIn("nova@example.com", "nova-secret");
        registerStore(new BillingServiceStandIn.BillingBinder());
        ShopUpgrades shop = Robolectric.buildActivity(ShopUpgrades.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingServiceStandIn.PRICE, ((TextView) shop.findViewById(R.id.price_track_pack)).getText().toString());
        assertEquals(BillingServiceStandIn.PRICE, ((TextView) shop.findViewById(R.id.price_weblink)).getText().toString());
        assertEquals(View.GONE, shop.findViewById(R.id.rl_fanclub).getVisibility());

        shop.findViewById(R.id.btn_buy_track_pack).performClick();
        shop.findViewById(R.id.btn_buy_weblink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(shop).getLastIntentSenderRequest());
        User after = profile(nova);
        assertFalse(after.getHasProAccount());
        assertFalse(after.getHasPremiumAccount());
    }

    /**
     * A purchase granted on the store after the bind comes back as bought, but its signature
     * does not verify with the app's key: BillingHelper refuses it, it is not consumed, and nothing is
     * granted.
     */
    @Test
    public void boughtPurchaseWithUnverifiableSignatureIsRefused() throws Exception {
        User amy = signIn("amy@example.com", "amy-secret");
        BillingServiceStandIn.BillingBinder store = storeWithBuyScreen();
        registerStore(store);
        ShopUpgrades shop = Robolectric.buildActivity(ShopUpgrades.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shop.findViewById(R.id.btn_buy_fanclub).performClick();
        ShadowActivity.IntentSenderRequest buy = shadowOf(shop).getLastIntentSenderRequest();
        assertEquals(10001, buy.requestCode);

        BillingServiceStandIn.grantPurchase(FAN_CLUB_SKU);
        Bundle owned = store.getPurchases(3, shop.getPackageName(), "inapp", null);
        String data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        String signature = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0);
        shadowOf(shop).callOnActivityResult(10001, Activity.RESULT_OK, purchaseResult(data, signature));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !shop.progressDialog.isShowing());

        assertEquals(1, store.getPurchases(3, shop.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertFalse(profile(amy).getHasFanAccount());
        assertFalse(app.getCurrentUser().getHasFanAccount());
    }

    /** BillingHelper's rule: a bought purchase counts only when signed with the key the helper holds. */
    @Test
    public void billingHelperAcceptsOnlyPurchasesSignedWithItsKey() throws Exception {
        registerStore(storeWithBuyScreen());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair appKey = generator.generateKeyPair();
        KeyPair otherKey = generator.generateKeyPair();
        BillingHelper helper = new BillingHelper(app, java.util.Base64.getEncoder().encodeToString(appKey.getPublic().getEncoded()));
        BillingResult[] setup = new BillingResult[1];
        helper.startSetup(result -> setup[0] = result);
        waitFor(() -> setup[0] != null);
        assertTrue(setup[0].isSuccess());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String data = "{\"productId\":\"" + FAN_CLUB_SKU + "\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

        List<BillingResult> results = new ArrayList<>();
        List<BillingHelper.Purchase> purchases = new ArrayList<>();
        BillingHelper.PurchaseFinishedListener listener = (result, purchase) -> {
            results.add(result);
            purchases.add(purchase);
        };
        String[] signatures = {sign(data, otherKey), "", sign(data, appKey)};
        for (String signature : signatures) {
            helper.launchPurchaseFlow(activity, FAN_CLUB_SKU, 7, listener, "");
            assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, purchaseResult(data, signature)));
        }
        assertTrue(results.get(0).isFailure());
        assertTrue(results.get(1).isFailure());
        assertEquals(null, purchases.get(0));
        assertTrue(results.get(2).isSuccess());
        assertEquals(FAN_CLUB_SKU, purchases.get(2).getSku());
    }

    // ------------------------------------------------------------------ helpers

    /** Registers the store's billing binder for the bind intent (as the store's package would). */
    private void registerStore(BillingServiceStandIn.BillingBinder binder) {
        BillingServiceStandIn.reset();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), binder);
    }

    /** The unpaid store, opening its buy screen (which takes no payment) instead of refusing at once. */
    private BillingServiceStandIn.BillingBinder storeWithBuyScreen() {
        return new BillingServiceStandIn.BillingBinder() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 0);
                reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("store.BUY_SCREEN"), PendingIntent.FLAG_IMMUTABLE));
                return reply;
            }
        };
    }

    /** What the store's buy screen hands back for a bought item. */
    private static Intent purchaseResult(String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static String sign(String data, KeyPair key) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return java.util.Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Ben, holding the fan-club account (granted by the test), leads a new club; signed in anew so the app knows it. */
    private User leaderOfClub(String name) {
        server.grant("ben_fan", "has_fan_club_account");
        User ben = signIn("ben@example.com", "ben-secret");
        call(ben, ApiClient.RequestType.CREATE_FAN_CLUB, "fan_clubs", params("name", name));
        return signIn("ben@example.com", "ben-secret");
    }

    /** Ben invites Amy to his new club and writes to her, as a leader's e-mail icon does; returns the club id. */
    private int inviteAmy() {
        User ben = leaderOfClub("Ben's Crew");
        int club = ben.getClubs().optJSONObject(0).optInt("id");
        call(ben, ApiClient.RequestType.INVITE, "invitations", params("user_id", AMY_ID, "fan_club_id", String.valueOf(club)));
        call(ben, ApiClient.RequestType.CREATE_MESSAGE, "messages", params("message[to_user_id]", AMY_ID, "message[text]", "Join Ben's Crew!"));
        return club;
    }

    /** Amy opens Ben's newest message from the nearby list; waits for the invitation check. */
    private FanViewMessageActivity openInvitation() {
        FanThreadMessagesWithUserActivity thread = openThread(nearby("10003"), "ben_fan", FanThreadMessagesWithUserActivity.class);
        ListView list = messages(thread);
        assertEquals("Join Ben's Crew!", ((Message) list.getAdapter().getItem(0)).getText());
        shadowOf(list).performItemClick(0);
        FanViewMessageActivity view = next(thread, FanViewMessageActivity.class);
        waitFor(() -> view.findViewById(R.id.button_accept_invite).getVisibility() == View.VISIBLE);
        return view;
    }

    /** Taps the message badge of a user's row in the nearby list and starts the thread it opens. */
    private static <T extends Activity> T openThread(CloseToMeActivity nearby, String username, Class<T> expected) {
        row(nearby, username).findViewById(R.id.rel_message).performClick();
        return next(nearby, expected);
    }

    /** The thread's list, once loaded and laid out. */
    private static ListView messages(Activity thread) {
        ListView list = thread.findViewById(R.id.listThreadMessages);
        waitFor(() -> list.getAdapter() != null && (list.getAdapter().getCount() == 0 || list.getChildCount() > 0));
        return list;
    }

    /** The row the expanded first club shows for the given username (bound by the club list's adapter, as when scrolled to). */
    private static View childRow(ExpandableListView clubs, String username) {
        ExpandableListAdapter adapter = clubs.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, i == adapter.getChildrenCount(0) - 1, null, clubs);
            if (((TextView) row.findViewById(R.id.tv_item)).getText().toString().equals(username)) {
                return row;
            }
        }
        throw new AssertionError("no child row for " + username);
    }

    /** Waits until the latest dialog shows the given message, and returns it. */
    private static AlertDialog waitForDialog(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The backend's thread between user and other, newest first. */
    private List<Message> thread(User user, String otherId) {
        List<Message> messages = ((MessagesModel) call(user, ApiClient.RequestType.MESSAGES_THREAD, "messages/?user_id=" + otherId, null)).getMessages();
        Collections.sort(messages);
        Collections.reverse(messages);
        return messages;
    }

    private User profile(User user) {
        return (User) call(user, ApiClient.RequestType.PROFILE, "profile", null);
    }

    /** The id of the one club the user is a member of, from the backend's profile. */
    private int memberClubId(User user) {
        JSONArray clubs = profile(user).getClubs();
        assertEquals(1, clubs.length());
        return clubs.optJSONObject(0).optInt("id");
    }

    /** Opens Close to me at the given seed postal code and waits for the nearby list. */
    private CloseToMeActivity nearby(String postalCode) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SeedGeocoder.postalCode = postalCode;
        CloseToMeActivity activity = Robolectric.buildActivity(CloseToMeActivity.class).setup().get();
        locate(activity);
        ListView list = activity.findViewById(R.id.listClosetome);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    /** Gives the activity's location manager a fix (any place: the geocoder names the postal code). */
    private static void locate(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.73);
        fix.setLongitude(-73.99);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The row of the nearby list that shows the given username. */
    private static View row(Activity activity, String username) {
        ListView list = activity.findViewById(R.id.listClosetome);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.tv_item_name)).getText().toString().equals(username)) {
                return child;
            }
        }
        throw new AssertionError("no row for " + username);
    }

    /** A request of the given type under the user's session, as the app sends it; returns the reply. */
    private AbstractJSONModel call(User user, ApiClient.RequestType type, String path, RequestParams params) {
        return request(type, "v2/session/" + user.getSessionId() + "/" + path, params);
    }
}
