// Local stand-in (replacement) of the app's backend: a small HTTP server (JDK com.sun.net.httpserver)
// on a loopback port that serves every endpoint the app calls from in-memory data
// seeded from /backend/seed.json. Start: BackendServer.start(port) in-process, or main() with
// -Dbackend.port=8080. Purchase validation always refuses; grant(...) is for tests only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;
    private final String base;

    private BackendServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.api = new Api(store, base);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with fresh data from the seed file. */
    public static BackendServer start(int port) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            BackendServer server = new BackendServer(http, pool, Store.load("/backend/seed.json"));
            http.createContext("/", server::serve);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;/" */
    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Test hook (no HTTP route): marks a seed or registered user as owning a paid flag:
     *  has_premium_account, has_pro_account or has_fan_club_account (or premium / pro / fan_club). */
    public void grant(String username, String flag) {
        synchronized (store) { store.grant(username, flag, true); }
    }

    /** Test hook: the applause multiplier a user's applaud adds (default 1). */
    public void setApplauseMultiplier(String username, int multiplier) {
        synchronized (store) {
            Store.User u = store.byUsername(username);
            if (u == null) throw new IllegalArgumentException("no user " + username);
            u.multiplier = String.valueOf(multiplier);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        Api.Reply reply;
        try {
            Api.Req req = parse(ex);
            synchronized (store) { reply = api.handle(req); }
        } catch (RuntimeException | IOException e) {
            reply = api.json(500, Api.m("status", "error", "message", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private static Api.Req parse(HttpExchange ex) throws IOException {
        Api.Req r = new Api.Req();
        r.method = ex.getRequestMethod().toUpperCase();
        // Segments: leading and doubled slashes collapse, except an empty <sid> in v2/session//...
        java.net.URI uri = ex.getRequestURI();
        String raw = uri.getRawPath();
        // "//v2/..." parses as a network-path reference: its first segment lands in the authority.
        if (uri.getScheme() == null && uri.getRawAuthority() != null) raw = "/" + uri.getRawAuthority() + "/" + raw;
        boolean session = false;
        for (String s : (raw == null ? "" : raw).split("/", -1)) {
            String seg = decode(s, false);
            boolean atSid = !session && r.segs.size() == 2 && r.segs.get(0).equals("v2") && r.segs.get(1).equals("session");
            if (atSid) { session = true; r.sid = seg; r.segs.clear(); continue; }
            if (!seg.isEmpty()) r.segs.add(seg);
        }
        r.path = (session ? "v2/session/" + r.sid + "/" : "") + String.join("/", r.segs);
        form(uri.getRawQuery(), r.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(type);
            if (b.find()) multipart(body, b.group(1), r);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r.form);
        }
        return r;
    }

    /** key=value&amp;... with lenient decoding (values may arrive not URL-encoded). */
    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k, true), decode(v, true));
        }
    }

    /** Decodes %XX escapes (and '+' as space in forms); a '%' that starts no valid escape stays as it is. */
    static String decode(String s, boolean plusIsSpace) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) b = s.substring(i, ++i + 1).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int hex(char c) { return Character.digit(c, 16); }

    /** multipart/form-data by hand: text fields into form, file parts (with a filename) into files. */
    private static void multipart(byte[] body, String boundary, Api.Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd >= 0 && headEnd <= end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
                String name = header(head, "(?:^|[;\\s])name=\"([^\"]*)\""), file = header(head, "filename=\"([^\"]*)\"");
                if (name != null && file != null) {
                    Api.Part p = new Api.Part();
                    p.filename = file; p.data = content;
                    p.type = header(head, "(?im)^content-type:\\s*([^\\r\\n;]+)");
                    r.files.put(name, p);
                } else if (name != null) {
                    r.form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String header(String head, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
