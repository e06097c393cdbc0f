/*
 * Runs ApiClient against a real HTTP server on a loopback port whose status code and body each
 * test sets, so a reply can be made unreadable in several ways. startRecorder points the static
 * ApiClient.baseUrl at that server before every test, and stopRecorder shuts it down afterwards.
 * send issues one request with a callback that records which of onSuccess or onFailure ran, and on
 * which thread, then waits through waitFor until something has been recorded.
 */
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
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import toptrack.com.toptrack.AppTestBase;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Utils.AppCache;

/**
 * ApiClient against a server on a loopback port: which callback (on which thread) a reply that
 * cannot be read reaches.
 */
public class ApiClientTest extends AppTestBase {

    private HttpServer recorder;
    /**
     * Written by the test thread and read by the server's handler thread, so volatile makes each
     * request see the value set just before it.
     */
    private volatile int replyCode = 200;
    private volatile String replyBody;

    @Before
    public void startRecorder() throws IOException {
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            // replyBody has no default, so a test must set it before its first send; a null body
            // makes getBytes throw inside the handler.
            byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
            // Passing the exact body length sends a fixed-length reply; an empty body gives length
            // 0, which HttpServer treats as chunked encoding instead.
            exchange.sendResponseHeaders(replyCode, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        recorder.start();
        // baseUrl is static, so each test rewires it to the port chosen for this run.
        ApiClient.baseUrl = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/api/";
        AppCache.premiumFlag = false;
    }

    @After
    public void stopRecorder() {
        recorder.stop(0);
    }

    /** Sends one request and returns the callbacks it reached, each with "main" when on the main thread. */
    private List<String> send(ApiClient.RequestType type, String path, RequestParams params) {
        // send returns as soon as waitFor sees a first entry, so a callback arriving later would
        // not be in the list that is asserted.
        final List<String> calls = new ArrayList<>();
        ApiClient.request(new ResponseCallback() {
            @Override
            public void onSuccess(ApiClient.RequestType method, AbstractJSONModel t) {
                calls.add("success " + method + " " + t.getClass().getSimpleName() + " " + t.getStatus() + "/" + t.getMessage() + onMain());
            }

            @Override
            public void onFailure(ApiClient.RequestType method) {
                calls.add("failure " + method + onMain());
            }
        }, type, path, params);
        waitFor(() -> !calls.isEmpty());
        return calls;
    }

    private static String onMain() {
        // The leading space lets the result be appended directly, giving entries such as "failure
        // GENRE main".
        return Thread.currentThread() == Looper.getMainLooper().getThread() ? " main" : " other";
    }

    @Test
    public void anUnreadableReplyReachesOnFailureOnTheMainThread() {
        // Three unreadable replies, each expected to reach only onFailure on the main thread:
        // status 500 with a well-formed genres body, status 200 with HTML, and status 200 with a
        // tracks page whose one track has only an id.
        replyCode = 500;
        replyBody = "{\"status\":\"OK\",\"genres\":[]}";
        assertEquals(Arrays.asList("failure GENRE main"), send(ApiClient.RequestType.GENRE, null, null));
        // replyCode is a field that outlives a send, so it is set back to 200 before the remaining
        // cases.
        replyCode = 200;
        replyBody = "<html>gateway</html>";
        assertEquals(Arrays.asList("failure GENRE main"), send(ApiClient.RequestType.GENRE, null, null));
        replyBody = "{\"status\":\"OK\",\"tracks\":[{\"id\":\"1\"}]}";
        assertEquals(Arrays.asList("failure NEWEST main"), send(ApiClient.RequestType.NEWEST, "v2/tracks", null));
    }
}
