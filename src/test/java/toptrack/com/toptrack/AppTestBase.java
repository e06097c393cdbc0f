package toptrack.com.toptrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.karumi.dexter.Dexter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

/**
 * Runs the app against the backend replacement, started on a free loopback port for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.SeedGeocoder.class)
public abstract class AppTestBase {

    /** The host's reverse geocoder: every fix lies in the postal code a test sets. */
    @Implements(Geocoder.class)
    public static class SeedGeocoder {
        static volatile String postalCode;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setPostalCode(postalCode);
            return Collections.singletonList(address);
        }
    }

    protected BackendServer server;
    protected ProjectApp app;

    @Before
    public void startBackend() {
        server = BackendServer.start(Integer.getInteger("backend.port", 0));
        ApiClient.baseUrl = server.baseUrl();
        app = (ProjectApp) RuntimeEnvironment.getApplication();
        AppCache.stayOnLoginScreen = false;
        AppCache.categories = null;
        // The host's media player knows the replacement's audio files (one-minute tracks).
        for (int id = 1; id <= 40; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "media/track-" + id + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        // The permission library keeps its first application in a static for the whole JVM; each
        // test has a new application, as a new process would.
        try {
            Field dexter = Dexter.class.getDeclaredField("instance");
            dexter.setAccessible(true);
            dexter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Dexter.initialize(app);
    }

    /**
     * Lets the requests the screens still have in flight (e.g. the tabs' DISCOVER / PROFILE) get
     * their replies while the backend still runs, so no failure reaches a later test's screens.
     */
    @After
    public void stopBackend() {
        settle();
        server.stop();
    }

    /** Waits until no request is in flight and the main looper is idle. */
    protected static void settle() {
        AsyncHttpClient client;
        try {
            Field field = ApiClient.class.getDeclaredField("client");
            field.setAccessible(true);
            client = (AsyncHttpClient) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (client != null) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) client.getThreadPool();
            int[] quiet = new int[1];
            waitFor(() -> {
                boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                        && shadowOf(Looper.getMainLooper()).isIdle();
                quiet[0] = idle ? quiet[0] + 1 : 0;
                return quiet[0] >= 3;
            });
        }
    }

    /** Runs the main looper until the condition holds (replies arrive from loopj's threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends a request as the app does and waits for its parsed reply; a failure fails the test. */
    protected static AbstractJSONModel request(ApiClient.RequestType type, String path, RequestParams params) {
        final AbstractJSONModel[] reply = new AbstractJSONModel[1];
        ApiClient.request(new ResponseCallback() {
            @Override
            public void onSuccess(ApiClient.RequestType method, AbstractJSONModel t) {
                reply[0] = t;
            }

            @Override
            public void onFailure(ApiClient.RequestType method) {
                throw new AssertionError(method + " failed");
            }
        }, type, path, params);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Signs in through LOGIN as LoginActivity does on an OK reply. */
    protected User signIn(String email, String password) {
        User user = (User) request(ApiClient.RequestType.LOGIN, "v2/login",
                params("user[email]", email, "user[password]", password));
        app.setGuest(false);
        app.setUser(user);
        AppCache.sessionId = AppCache.adUnitId = user.getSessionId();
        return user;
    }

    /** The host's part: a GPS fix, and the postal code the geocoder gives for it. */
    protected void locatedAt(String postalCode, double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SeedGeocoder.postalCode = postalCode;
    }

    protected static RequestParams params(String... keyValues) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.add(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
