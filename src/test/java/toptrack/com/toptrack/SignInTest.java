/*
 * Robolectric tests that drive the app's sign-in, registration, help and log-out screens by
 * building real activities, clicking their views and then checking the app's current user and
 * flags. Background replies land later, so each test either idles the main looper or polls with
 * waitFor until a started activity or a dialog appears. The tests share the `app` object from
 * AppTestBase, the static AppCache fields `stayOnLoginScreen` and `adUnitId`, and the provider
 * identities, which are reset after each test. The private helpers at the end build the login
 * form, find choosers and dialogs after idling, and answer the permission library's screen.
 */
package toptrack.com.toptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.toptrack.R;
import com.facebook.login.LoginManager;
import com.karumi.dexter.DexterActivity;
import com.twitter.sdk.android.core.r;
import com.twitter.sdk.android.core.v;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Views.AccountActivity;
import toptrack.com.toptrack.Views.FanAccountActivity;
import toptrack.com.toptrack.Views.HelpActivity;
import toptrack.com.toptrack.Views.LoginActivity;
import toptrack.com.toptrack.Views.RegisterActivity;
import toptrack.com.toptrack.Views.RegisterFanActivity;
import toptrack.com.toptrack.Views.TabActivity;
import toptrack.com.toptrack.Views.WebViewActivity;

/**
 * Signing in, registering, the register/login chooser, help, keep-me-signed-in and logging out
 * driven through the app's screens against the backend replacement.
 */
public class SignInTest extends AppTestBase {

    /** A returning user: the tabs' one-time welcome dialog (shown later from a thread) is already seen. */
    @Before
    public void returningUser() {
        // Set before each test so the one-time welcome dialog never shows. Otherwise it could
        // become the dialog that ShadowDialog and ShadowAlertDialog report as latest.
        app.setWelcomeShown(true);
    }

    /**
     * Runs after every test, so an identity set by one test is never present in the next.
     */
    @After
    public void clearIdentities() {
        // socialSignInWithoutIdentitySendsNothing depends on both identities being unset when it
        // starts.
        LoginManager.setIdentity(null, null, null);
        r.setIdentity(null);
    }

    /** A wrong password shows the reply's message; the right one leads to the tabs signed in. */
    @Test
    public void signInWithPassword() {
        // One login screen is used for both attempts, so the second attempt also shows that the
        // form still works after a rejected reply.
        LoginActivity login = loginForm();
        fill(login, "nova@example.com", "wrong-password");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // Waits for both conditions because the form is shown again only when the reply arrives.
        // Waiting for the alert alone could let the assertions run early.
        waitFor(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A rejected sign-in must not start any activity.
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The same screen now signs in with the right password. signInThroughForm returns the tabs
        // once the reply has started them.
        TabActivity tabs = signInThroughForm(login, "nova@example.com", "nova-secret");
        assertEquals("nova_lane", app.getCurrentUser().getUsername());
        assertFalse(app.isGuest());
        // The signed-in session id is also written to AppCache.adUnitId.
        assertEquals(app.getCurrentUser().getSessionId(), AppCache.adUnitId);
        // The next line rules out both values being empty and matching only for that reason.
        assertFalse(AppCache.adUnitId.isEmpty());
        // The genres from the sign-in reply are loaded into the app, five in this reply.
        assertEquals(5, app.getGenres().size());
        // Signed-in tabs hide their sign-in button.
        assertEquals(View.GONE, tabs.findViewById(R.id.sigin_button).getVisibility());
    }

    /** Both providers' sign-ins send SOCIAL and lead to the tabs as the backend's user. */
    @Test
    public void socialSignInWithBothProviders() {
        // The identity must be set before the button is clicked, because the click's flow reads
        // it.
        LoginManager.setIdentity("fb-7001", "Fay Book", "fay@example.com");
        LoginActivity login = loginForm();
        login.findViewById(R.id.imageFacebook).performClick();
        // waitForStart waits until the reply starts an activity. next then expects it to be the
        // tabs and returns them.
        next(waitForStart(login), TabActivity.class);
        assertEquals("Fay Book", app.getCurrentUser().getUsername());
        assertEquals("fay@example.com", app.getCurrentUser().getEmail());
        assertFalse(app.isGuest());

        // Signed in without "keep me signed in": a later login screen shows the form.
        app.setKeepLogged(false);
        // The second provider's identity is set before its button is clicked. Its flow then asks
        // for an e-mail in an input dialog, which answerInput fills in and confirms.
        r.setIdentity(new v(4242L, "tweeter"));
        LoginActivity second = loginForm();
        second.findViewById(R.id.imageTwitter).performClick();
        answerInput("tweeter@example.com");
        next(waitForStart(second), TabActivity.class);
        // The username comes from the identity and the e-mail from the typed answer.
        assertEquals("tweeter", app.getCurrentUser().getUsername());
        assertEquals("tweeter@example.com", app.getCurrentUser().getEmail());
    }

    /** Without a provider identity, or with a bad e-mail, nothing is sent and the form stays; a profile without e-mail shows the error. */
    @Test
    public void socialSignInWithoutIdentitySendsNothing() {
        // No identity has been set in this test, and the After method cleared any earlier one.
        LoginActivity login = loginForm();
        login.findViewById(R.id.imageTwitter).performClick();
        // A malformed e-mail is rejected with a toast before anything is sent.
        answerInput("not-an-email");
        assertEquals("Please, enter a valid Email.", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.imageTwitter).performClick();
        // A well-formed e-mail with no identity behind it ends in the generic error toast.
        answerInput("someone@example.com");
        assertEquals("An error ocurred, try again later.", ShadowToast.getTextOfLatestToast());

        // The first provider, also without an identity, leaves the form on screen. No activity
        // starts and the session id stays empty.
        login.findViewById(R.id.imageFacebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("", app.getCurrentUser().getSessionId());

        // An identity without an e-mail gets as far as a reply, which shows the service error in
        // an alert while the form stays visible.
        LoginManager.setIdentity("fb-7002", "No Mail", null);
        login.findViewById(R.id.imageFacebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(login.getString(R.string.error_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** "Forgot password" opens the reset page in the browser. */
    @Test
    public void forgotPasswordOpensBrowser() {
        // The link is opened as an ACTION_VIEW intent, so the device's browser handles it and not
        // an app screen.
        LoginActivity login = loginForm();
        login.findViewById(R.id.tv_forgot).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.app.example/password_reset/new", intent.getDataString());
    }

    /** With the box checked a later login screen goes straight to the tabs; unchecked (also at sign-in) it shows the form. */
    @Test
    public void keepMeSignedIn() {
        // Clicking the box flips the app's keep-logged flag at once, before any sign-in.
        LoginActivity login = loginForm();
        login.findViewById(R.id.checkBoxKeepLogged).performClick();
        assertTrue(app.isKeepLogged());
        // A login screen built now finishes at once and starts the tabs, even though loginForm
        // left AppCache.stayOnLoginScreen set.
        LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(later.isFinishing());
        next(later, TabActivity.class);

        // A second click on the same box clears the flag again.
        login.findViewById(R.id.checkBoxKeepLogged).performClick();
        assertFalse(app.isKeepLogged());
        // A login screen built after unchecking stays open on its form and starts nothing.
        LoginActivity again = loginForm();
        assertFalse(again.isFinishing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(again).peekNextStartedActivity());

        // Signing in with the box unchecked leaves the flag false.
        signInThroughForm(login, "nova@example.com", "nova-secret");
        assertFalse(app.isKeepLogged());
        // The static is cleared so that only the keep-logged flag decides. With it false, a fresh
        // login screen stays open.
        AppCache.stayOnLoginScreen = false;
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }

    /** Login's register button: artist and fan start their forms and close it; close just closes. */
    @Test
    public void registerChooserOnLogin() {
        // Each choice closes the chooser, so the register button is pressed again to get a fresh
        // one. startedClass consumes each started intent, so every check sees only the newest
        // start.
        LoginActivity login = loginForm();
        login.findViewById(R.id.button_register).performClick();
        Dialog dialog = chooser(login);
        dialog.findViewById(R.id.layout_artist).performClick();
        assertEquals(RegisterActivity.class.getName(), startedClass(login));
        assertFalse(dialog.isShowing());

        login.findViewById(R.id.button_register).performClick();
        dialog = chooser(login);
        dialog.findViewById(R.id.layout_fan).performClick();
        assertEquals(RegisterFanActivity.class.getName(), startedClass(login));
        assertFalse(dialog.isShowing());

        // The close icon only dismisses the chooser and starts nothing.
        login.findViewById(R.id.button_register).performClick();
        dialog = chooser(login);
        dialog.findViewById(R.id.imageCloseDialog).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** The tab bar's chooser: fan, artist, "already have an account" (login form) and close. */
    @Test
    public void registerChooserOnTabs() {
        // The tabs' chooser stays open after the fan and artist choices, so all three choices are
        // clicked on one dialog.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        tabs.findViewById(R.id.sigin_button).performClick();
        Dialog dialog = chooser(tabs);
        dialog.findViewById(R.id.layout_fan).performClick();
        assertEquals(RegisterFanActivity.class.getName(), startedClass(tabs));
        dialog.findViewById(R.id.layout_artist).performClick();
        assertEquals(RegisterActivity.class.getName(), startedClass(tabs));
        // "Already have an account" sets AppCache.stayOnLoginScreen before starting the login
        // screen, which therefore shows its form instead of going on.
        dialog.findViewById(R.id.tv_already).performClick();
        LoginActivity login = next(tabs, LoginActivity.class);
        assertTrue(AppCache.stayOnLoginScreen);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The dialog is still showing after the three choices, and only the close icon dismisses
        // it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.imageCloseDialog).performClick();
        assertFalse(dialog.isShowing());
    }

    /** A guest sees the sign-in button, and Favorites / More open the chooser; closing it goes back. */
    @Test
    public void tabGatesForGuest() {
        // No sign-in has happened yet in this test, so the tabs run as a guest and show the
        // sign-in button.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.sigin_button).getVisibility());
        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        // Tab 3 is selected first so that it is the allowed tab the gated tabs fall back to.
        selectTab(tabLayout, 3);
        // Tabs 2 and 4 are gated. Selecting one opens the chooser, and closing it puts the
        // selection back on tab 3, checked for each gated tab in turn.
        for (int gated : new int[]{2, 4}) {
            selectTab(tabLayout, gated);
            Dialog dialog = chooser(tabs);
            assertNotNull(dialog.findViewById(R.id.tv_already));
            dialog.findViewById(R.id.imageCloseDialog).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(3, tabLayout.getSelectedTabPosition());
        }

        // The base class's signIn signs in directly. Tabs built afterwards hide the sign-in button
        // and open no chooser for tab 4.
        signIn("amy@example.com", "amy-secret");
        TabActivity signedIn = Robolectric.buildActivity(TabActivity.class).setup().get();
        assertEquals(View.GONE, signedIn.findViewById(R.id.sigin_button).getVisibility());
        selectTab(signedIn.findViewById(R.id.tab_layout), 4);
        assertNull(signedIn.getSupportFragmentManager().findFragmentByTag("LoginDialog"));
    }

    /** An artist registers with the postal code of the location fix and reaches the tabs. */
    @Test
    public void registerAsArtist() {
        // locatedAt is given the postal code and the coordinates of the fix that registration
        // should find.
        locatedAt("60614", 41.92, -87.65);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The screen fills its zipCode field only after the permission is allowed, so
        // allowPermissions waits until it holds the expected code.
        allowPermissions(register, () -> "60614".equals(register.zipCode));
        ((EditText) register.findViewById(R.id.yourname)).setText("Mira Sol");
        ((EditText) register.findViewById(R.id.username)).setText("mira_sol");
        ((EditText) register.findViewById(R.id.email)).setText("mira@example.com");
        ((EditText) register.findViewById(R.id.password)).setText("mira-secret");
        ((EditText) register.findViewById(R.id.re_password)).setText("mira-secret");
        // Submitting with a postal code already found leads through the backend's reply to the
        // tabs.
        register.findViewById(R.id.button_sign_in).performClick();
        next(waitForStart(register), TabActivity.class);
        assertEquals("mira_sol", app.getCurrentUser().getUsername());
        assertFalse(app.isGuest());

        // Signing in again reads the stored account, confirming the role, name and postal code the
        // registration sent.
        User known = signIn("mira@example.com", "mira-secret");
        assertEquals("Artist", known.getRole());
        assertEquals("Mira Sol", known.getName());
        assertEquals("60614", known.getPostalCode());
    }

    /** Asked again after a denial (its rationale due) and left before any fix: it stops locating. */
    @Test
    public void registerAsksAgainAfterADenialAndStopsLocatingWhenLeft() {
        // GPS is enabled and the permission rationale is marked as due, so the screen has to ask
        // again after an earlier denial.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The controller is kept so the test can pause and stop the screen later.
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        // No fix is ever supplied, so the wait ends once the screen has registered a location
        // listener.
        allowPermissions(register.get(), () -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // Leaving the screen before any fix must remove every location listener it registered.
        register.pause().stop();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    /** A fan registers and reaches the tabs; a taken e-mail shows the reply's message instead. */
    @Test
    public void registerAsFan() {
        // The first e-mail already belongs to an existing account, so the reply's error is shown
        // and the form comes back.
        locatedAt("10003", 40.73, -73.99);
        RegisterFanActivity register = Robolectric.buildActivity(RegisterFanActivity.class).setup().get();
        allowPermissions(register, () -> "10003".equals(register.zipCode));
        ((EditText) register.findViewById(R.id.username)).setText("leo_fan");
        ((EditText) register.findViewById(R.id.email)).setText("amy@example.com");
        ((EditText) register.findViewById(R.id.password)).setText("leo-secret");
        ((EditText) register.findViewById(R.id.re_password)).setText("leo-secret");
        register.findViewById(R.id.button_sign_in).performClick();
        waitFor(() -> register.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Email has already been taken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) register.findViewById(R.id.email)).setText("leo@example.com");
        register.findViewById(R.id.button_sign_in).performClick();
        next(waitForStart(register), TabActivity.class);
        assertEquals("leo_fan", app.getCurrentUser().getUsername());

        // Signing in afterwards confirms the stored role and postal code.
        User known = signIn("leo@example.com", "leo-secret");
        assertEquals("Fan", known.getRole());
        assertEquals("10003", known.getPostalCode());
    }

    /** Login's help button lists the help pages; the chosen one opens in the web view. */
    @Test
    public void helpOpensChosenPage() {
        // The help screen's content is a ListView placed directly as the first child of the
        // content view.
        LoginActivity login = loginForm();
        login.findViewById(R.id.button_help).performClick();
        HelpActivity help = next(login, HelpActivity.class);
        ListView pages = (ListView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("FAQ", pages.getAdapter().getItem(2));
        // Clicking position 2 passes its position as the string extra "type". The web view screen
        // then loads the FAQ page for it.
        shadowOf(pages).performItemClick(2);
        Intent intent = shadowOf(help).peekNextStartedActivity();
        assertEquals("2", intent.getStringExtra("type"));
        WebViewActivity page = next(help, WebViewActivity.class);
        WebView webView = page.findViewById(R.id.webView);
        assertEquals("https://www.songsite.example/faq?fragment=true", shadowOf(webView).getLastLoadedUrl());
    }

    /** LogOut on the artist account, confirmed, clears the stored sign-in and shows the login form. */
    @Test
    public void logOutFromArtistAccount() {
        // keep-logged is set by hand to the state a checked sign-in leaves. That lets the test
        // show that log-out clears it.
        signIn("nova@example.com", "nova-secret");
        app.setKeepLogged(true); // as LoginActivity's sign-in with the box checked does
        // The tabs are built before the account screen so the test can see log-out finish them
        // too.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // A confirmed log-out finishes both screens, sets stayOnLoginScreen, empties the session
        // id, clears keep-logged and starts a login screen that shows its form.
        confirmLogOut(account);
        assertTrue(account.isFinishing());
        assertTrue(tabs.isFinishing());
        assertTrue(AppCache.stayOnLoginScreen);
        assertTrue(app.getCurrentUser().getSessionId().isEmpty());
        assertFalse(app.isKeepLogged());
        LoginActivity login = next(account, LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /**
     * A sign-in with "keep me signed in" is kept in the stored preferences: the login screen,
     * launched again, goes straight to the tabs, until LogOut (fan account) clears them.
     */
    @Test
    public void signInSurvivesRestartUntilLogOut() {
        LoginActivity form = loginForm();
        form.findViewById(R.id.checkBoxKeepLogged).performClick();
        // The sign-in happens with the box checked, so keep-logged is saved.
        signInThroughForm(form, "amy@example.com", "amy-secret");

        // The static is cleared, so the relaunched login screen is decided by the stored
        // keep-logged flag alone and goes straight to the tabs.
        AppCache.stayOnLoginScreen = false;
        LoginActivity relaunched = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TabActivity again = next(relaunched, TabActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.sigin_button).getVisibility());

        // The fan account's log-out also finishes the open tabs and ends on the login form.
        FanAccountActivity account = Robolectric.buildActivity(FanAccountActivity.class).setup().get();
        confirmLogOut(account);
        assertTrue(again.isFinishing());
        LoginActivity login = next(account, LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    // --- helpers ---

    /** The login form, as shown after a logout or "already have an account" (AppCache.stayOnLoginScreen). */
    private static LoginActivity loginForm() {
        // Set before the screen is built so it shows its form. Keep-logged can still make it
        // finish, which the assertions would catch.
        AppCache.stayOnLoginScreen = true;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        return login;
    }

    private static void fill(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /**
     * Fills the form, presses the sign-in button and returns the tabs once the reply has started
     * them.
     */
    private static TabActivity signInThroughForm(LoginActivity login, String email, String password) {
        fill(login, email, password);
        login.findViewById(R.id.button_sign_in).performClick();
        return next(waitForStart(login), TabActivity.class);
    }

    /**
     * Only peeks at the started intent, leaving it for next or startedClass to read.
     */
    private static Activity waitForStart(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls report successive
     * starts. It fails with a message when nothing was started.
     */
    private static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent.getComponent().getClassName();
    }

    /** The register/login chooser the screen shows (LoginDialog's fragment). */
    private static Dialog chooser(FragmentActivity screen) {
        // The chooser is shown through the fragment manager, which finishes its work on the main
        // looper, so the looper is idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LoginDialog");
        assertNotNull("no chooser", fragment);
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    /**
     * Used for the e-mail input and log-out confirm dialogs, which have no fragment tag. It idles
     * first for the same reason as chooser.
     */
    private static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Types into the input dialog (Twitter's e-mail prompt) and presses its positive button. */
    private static void answerInput(String text) {
        // The AlertDialog's custom view is the EditText that the e-mail prompt reads.
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so work posted by the button's handler runs before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void selectTab(TabLayout tabLayout, int position) {
        // Selection listeners may post work, so the looper is idled before the caller checks the
        // chooser.
        tabLayout.getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the screen's "Log out" button and confirms. */
    private static void confirmLogOut(Activity account) {
        // The button is found by its visible text, searching the whole window from the decor view.
        Button logOut = findButton(account.getWindow().getDecorView(), account.getString(R.string.log_out));
        assertNotNull("no log out button", logOut);
        logOut.performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first Button, in child order, whose text equals the
     * given string, or null when none matches.
     */
    private static Button findButton(View view, String text) {
        // contentEquals compares the characters only, so styled text still matches the plain
        // string.
        if (view instanceof Button && text.contentEquals(((TextView) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The user allows what the screen asks for on the permission screen that the app's permission
     * library starts; the screen then looks up its postal code.
     */
    private void allowPermissions(Activity screen, BooleanSupplier located) {
        // The permission library starts its own screen. next returns it so the test can read the
        // request it made.
        DexterActivity permissions = next(screen, DexterActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertNotNull("no permission request", request);
        // The system's permission prompt, answered here.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(permissions).getNextStartedActivity().getAction());
        // Grants the permissions in the app first, so later permission checks pass.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Then delivers a result to the library's screen with every requested permission granted,
        // in an array the same length as the request.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Waits for the caller's condition, which shows the screen acted on the grant.
        waitFor(located);
    }
}
