package toptrack.com.toptrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
public abstract class AppTestBase {

    protected BackendServer server;
    protected ProjectApp app;

    @Before
    public void startBackend() {
        server = BackendServer.start(Integer.getInteger("backend.port", 0));
        ApiClient.baseUrl = server.baseUrl();
        app = (ProjectApp) RuntimeEnvironment.getApplication();
        AppCache.isLoading = false;
        AppCache.categories = null;
        // The host's media player knows the replacement's audio files (3 s each).
        for (int id = 1; id <= 40; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "media/track-" + id + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(3000, 10));
        }
    }

    @After
    public void stopBackend() {
        server.stop();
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

    /** Signs in through LOGIN as LoginActivity does on an OK reply. */
    protected User signIn(String email, String password) {
        final AbstractJSONModel[] reply = new AbstractJSONModel[1];
        ApiClient.request(new ResponseCallback() {
            @Override
            public void onSuccess2(ApiClient.RequestType method, AbstractJSONModel t) {
                reply[0] = t;
            }

            @Override
            public void onFailure2(ApiClient.RequestType method) {
                throw new AssertionError("login failed");
            }
        }, ApiClient.RequestType.LOGIN, "v2/login", params("user[email]", email, "user[password]", password));
        waitFor(() -> reply[0] != null);
        User user = (User) reply[0];
        app.setGuestMode(false);
        app.setUser(user);
        AppCache.sessionId = AppCache.adUnitId = user.getSessionId();
        return user;
    }

    protected static com.loopj.android.http.RequestParams params(String... keyValues) {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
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
