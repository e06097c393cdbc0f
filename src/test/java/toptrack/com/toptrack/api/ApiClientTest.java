package toptrack.com.toptrack.api;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import toptrack.com.toptrack.AppTestBase;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Utils.AppCache;

/**
 * ApiClient against a recording server on a loopback port: the method and URL each request type
 * is sent with, and which callback (on which thread) each kind of reply reaches.
 */
public class ApiClientTest extends AppTestBase {

    private HttpServer recorder;
    private String root;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int replyCode = 200;
    private volatile String replyBody = "{\"status\":\"OK\",\"genres\":[{\"id\":\"3\",\"name\":\"Rock\"}]}";

    @Before
    public void startRecorder() throws IOException {
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyCode, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        recorder.start();
        root = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/";
        ApiClient.baseUrl = root + "api/";
        AppCache.premiumFlag = false;
    }

    @After
    public void stopRecorder() {
        recorder.stop(0);
    }

    /** Sends one request and returns the callbacks it reached, each with "main" when on the main thread. */
    private List<String> send(ApiClient.RequestType type, String path, RequestParams params) {
        final List<String> calls = new ArrayList<>();
        ApiClient.request(new ResponseCallback() {
            @Override
            public void onSuccess2(ApiClient.RequestType method, AbstractJSONModel t) {
                calls.add("success " + method + " " + t.getClass().getSimpleName() + " " + t.getStatus() + "/" + t.getMessage() + onMain());
            }

            @Override
            public void onFailure2(ApiClient.RequestType method) {
                calls.add("failure " + method + onMain());
            }
        }, type, path, params);
        waitFor(() -> !calls.isEmpty());
        return calls;
    }

    private static String onMain() {
        return Thread.currentThread() == Looper.getMainLooper().getThread() ? " main" : " other";
    }

    @Test
    public void eachTypeUsesItsMethodWithParamsAsQueryOrForm() {
        send(ApiClient.RequestType.NEWEST, "v2/session/s1/tracks?order=newest&page=1", null);
        send(ApiClient.RequestType.CREATE_FAVORITE, "v2/session/s1/favorites", params("track_id", "5"));
        send(ApiClient.RequestType.JOIN_FAN_CLUB, "v2/session/s1/fan_clubs/5", params("read", "true"));
        send(ApiClient.RequestType.UPLOAD, "v2/session/s1/profile", params("user[username]", "band"));
        send(ApiClient.RequestType.UNFAVORITE, "v2/session/s1/favorites/5", null);
        assertEquals(Arrays.asList(
                "GET /api/v2/session/s1/tracks?order=newest&page=1",
                "POST /api/v2/session/s1/favorites track_id=5",
                "PUT /api/v2/session/s1/fan_clubs/5 read=true",
                "PUT /api/v2/session/s1/profile user%5Busername%5D=band",
                "DELETE /api/v2/session/s1/favorites/5"), requests);
    }

    @Test
    public void pathsJoinTheBaseUnlessTheyAreAbsolute() {
        send(ApiClient.RequestType.INVITE, "/v2/session/s1/invitations", params("user_id", "8"));
        send(ApiClient.RequestType.DISCOVER, "tracks/today", null);
        send(ApiClient.RequestType.NEWEST, root + "elsewhere/tracks?page=2", null);
        send(ApiClient.RequestType.GENRE, null, null);
        assertEquals(Arrays.asList(
                "POST /api/v2/session/s1/invitations user_id=8",
                "GET /api/tracks/today",
                "GET /elsewhere/tracks?page=2",
                "GET /api/v2/genres"), requests);
    }

    @Test
    public void onlyAReadableReplyReachesOnSuccessOnTheMainThread() {
        assertEquals(Arrays.asList("success GENRE Genres OK/ main"), send(ApiClient.RequestType.GENRE, null, null));
        // A refused sign-in is still a reply: LoginActivity shows its message.
        replyBody = "{\"status\":\"error\",\"message\":\"Wrong password\"}";
        assertEquals(Arrays.asList("success LOGIN User error/Wrong password main"),
                send(ApiClient.RequestType.LOGIN, "v2/login", params("user[email]", "a@b.c")));

        replyCode = 500;
        replyBody = "{\"status\":\"OK\",\"genres\":[]}";
        assertEquals(Arrays.asList("failure GENRE main"), send(ApiClient.RequestType.GENRE, null, null));
        replyCode = 200;
        replyBody = "<html>gateway</html>";
        assertEquals(Arrays.asList("failure GENRE main"), send(ApiClient.RequestType.GENRE, null, null));
        replyBody = "{\"status\":\"OK\",\"tracks\":[{\"id\":\"1\"}]}";
        assertEquals(Arrays.asList("failure NEWEST main"), send(ApiClient.RequestType.NEWEST, "v2/tracks", null));
    }
}
