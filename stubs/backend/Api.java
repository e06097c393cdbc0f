// Local stand-in (replacement) of the app's backend: the routes of every endpoint the app calls
// and the JSON replies, computed from the data in Store.
package backend;

import backend.Store.Club;
import backend.Store.Failure;
import backend.Store.Invitation;
import backend.Store.Message;
import backend.Store.Track;
import backend.Store.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;

final class Api {
    static final int PAGE_SIZE = 5;
    /** Always an explicit offset with a colon (never "Z"), as the app's message parser needs. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'").withZone(ZoneOffset.UTC);

    /** One parsed request: path segments (after v2/session/&lt;sid&gt;/ when sid != null), query, form fields, files. */
    static final class Req {
        String method, sid, path;
        List<String> segs = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        String param(String k) { return form.containsKey(k) ? form.get(k) : query.get(k); }
        boolean read() { return method.equals("GET"); }
        /** POST, or PUT / PATCH where the app's method is inferred. */
        boolean write() { return method.equals("POST") || method.equals("PUT") || method.equals("PATCH"); }
    }

    static final class Part { String filename, type; byte[] data; }

    static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final Store db;
    private final String base;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, byte[]> mediaCache = new HashMap<>();

    Api(Store db, String base) { this.db = db; this.base = base; }

    Reply handle(Req r) {
        try {
            return route(r);
        } catch (Failure f) {
            return json(f.code, err(f.getMessage()));
        }
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Req r) {
        List<String> s = r.segs;
        if (r.sid != null) return session(r, db.bySession(r.sid), s);
        if (s.get(0).equals("media") && s.size() == 2 && r.read()) return media(s.get(1), r);
        if (is(s, "tracks", "today") && r.read()) return discover();
        if (!s.get(0).equals("v2") || s.size() < 2) return notFound();
        List<String> v = s.subList(1, s.size());
        String a = v.get(0);
        if (is(v, "genres") && r.read()) return genres();
        if (is(v, "login") && r.write()) return session(db.login(r.param("user[email]"), r.param("user[password]")));
        if (is(v, "register") && r.write())
            return session(db.register(r.param("user[role]"), r.param("user[name]"), r.param("user[username]"), r.param("user[email]"),
                    r.param("user[password]"), r.param("user[password_confirmation]"), r.param("user[postal_code]")));
        if (a.equals("auth") && v.size() == 2 && r.write())
            return session(db.social(v.get(1).toLowerCase(Locale.ROOT), r.param("auth[uid]"), r.param("user[username]"), r.param("user[email]")));
        if (is(v, "tracks") && r.read()) return trackList(r, null, tracksFor(r));
        if (a.equals("tracks") && v.size() == 3 && v.get(2).equals("play") && r.write()) return play(v.get(1));
        if (is(v, "users", "featured") && r.read()) return userList(r, null, db.featuredFans());
        if (a.equals("users") && v.size() == 3 && v.get(2).equals("tracks") && r.read()) return userWithTracks(r, null, db.user(v.get(1)));
        return notFound();
    }

    private Reply session(Req r, User me, List<String> v) {
        if (v.isEmpty()) return notFound();
        String a = v.get(0);
        int n = v.size();
        switch (a) {
            case "profile":
                if (n != 1 || !(r.read() || r.write())) break;
                if (r.write()) {
                    db.updateProfile(me, r.form);
                    Part file = r.files.containsKey("user[avatar_path]") ? r.files.get("user[avatar_path]")
                            : r.files.values().stream().findFirst().orElse(null);
                    if (file != null && file.data.length > 0) db.setAvatar(me, file.data, file.type);
                }
                return ok(m("session_key", r.sid, "user", userJson(me, me, r.sid)));
            case "push_setup":
                if (n != 1 || !r.write()) break;
                db.pushSetup(me, r.param("device[token]"), r.param("device[platform]"));
                return ok(m("message", "Device registered"));
            case "tracks":
                if (n == 1 && r.read()) return trackList(r, me, tracksFor(r));
                if (n != 3 || !r.write()) break;
                Track t = db.track(v.get(1));
                switch (v.get(2)) {
                    case "applaud":
                        db.applaud(me, t);
                        return ok(m("message", "", "applause_count", str(t.applause), "applause_multiplier", me.multiplier));
                    case "play": return play(v.get(1));
                    case "share":
                        db.share(me, t, r.param("outlet"));
                        return ok(m("message", "", "share_count", db.shareCount(me), "unique_share_size", db.uniqueShareSize(me)));
                }
                break;
            case "favorites":
                if (n == 1 && r.read()) return trackList(r, me, db.favoritesOf(me));
                if (n == 1 && r.write()) {
                    db.favorite(me, db.track(nz(r.param("track_id"))));
                    return ok(m("message", "Added to favorites", "favorited", "true"));
                }
                if (n == 2 && r.method.equals("DELETE")) {
                    db.unfavorite(me, db.track(v.get(1)));
                    return ok(m("message", "Removed from favorites", "favorited", "false"));
                }
                break;
            case "users":
                if (n == 1 && r.read()) return nearby(r, me);
                if (is(v, "users", "featured") && r.read()) return userList(r, me, db.featuredFans());
                if (n == 3 && v.get(2).equals("tracks") && r.read()) return userWithTracks(r, me, db.user(v.get(1)));
                break;
            case "messages":
                if (n == 1 && r.read()) {
                    String other = r.param("user_id");
                    List<Message> l = db.thread(me, Store.blank(other) ? null : db.user(other));
                    return ok(m("messages", l.stream().map(this::messageJson).collect(Collectors.toList())));
                }
                if (n == 1 && r.write()) {
                    Message msg = db.message(me, db.user(nz(r.param("message[to_user_id]"))).id, r.param("message[text]"));
                    return ok(m("message", "Message sent", "id", str(msg.id), "data", messageJson(msg)));
                }
                if (n == 2 && r.write()) {
                    db.updateMessage(me, v.get(1), r.param("read"), r.param("ignored"));
                    return ok(m("message", "Message updated"));
                }
                break;
            case "invitations":
                if (n != 1) break;
                if (r.read()) {
                    boolean sent = "true".equalsIgnoreCase(r.param("sent"));
                    return ok(m("invitations", db.invitations(me, sent).stream().map(i -> invitationJson(i, me)).collect(Collectors.toList())));
                }
                if (!r.write()) break;
                Invitation inv = db.invite(me, nz(r.param("user_id")), nz(r.param("fan_club_id")));
                return ok(m("message", "Invitation sent", "invitation", invitationJson(inv, me)));
            case "fan_clubs":
                if (n == 1 && r.write()) return ok(m("message", "Fan club created", "fan_club", clubJson(db.createClub(me, r.param("name")), me)));
                if (n == 1) break;
                Club c = db.club(v.get(1));
                if (n == 2 && r.read()) return ok(m("fan_club", clubJson(c, me), "members", members(c, r.sid)));
                if (n == 2 && r.write()) {
                    db.join(me, c);
                    return ok(m("message", "Joined " + c.name, "fan_club", clubJson(c, me)));
                }
                if (n == 4 && v.get(2).equals("memberships") && r.method.equals("DELETE")) {
                    db.deleteMembership(me, c, v.get(3));
                    return ok(m("message", "Member removed"));
                }
                break;
            case "validate_iap":
                if (n != 2 || !r.write()) break;
                return ok(m("message", "Purchase could not be verified", "receipt_is_valid", "false"));
        }
        return notFound();
    }

    // ---------------------------------------------------------------- lists

    private List<Track> tracksFor(Req r) {
        return db.tracks(r.param("order"), r.param("genre_id"), r.param("search"), null);
    }

    /** Tracks page; with a search text the first page also carries the matching users (Search shape). */
    private Reply trackList(Req r, User viewer, List<Track> all) {
        Map<String, Object> reply = page(r, all, viewer, "featured".equals(r.param("order")) ? all.size() : PAGE_SIZE);
        String q = r.param("search");
        if (q != null)
            reply.put("users", pageNo(r) > 1 ? List.of() : db.searchUsers(q).stream().map(u -> m("user", userJson(u, viewer, r.sid))).collect(Collectors.toList()));
        return ok(reply);
    }

    private Reply userWithTracks(Req r, User viewer, User u) {
        List<Track> all = db.tracks("newest", null, null, u.id);
        Map<String, Object> reply = page(r, all, viewer, all.size());
        reply.put("user", userJson(u, viewer, r.sid));
        return ok(reply);
    }

    /** One page of size tracks; the featured list and a user's tracks come whole (size = all of them). */
    private Map<String, Object> page(Req r, List<Track> all, User viewer, int size) {
        int p = pageNo(r), from = Math.min((p - 1) * size, all.size()), to = Math.min(from + size, all.size());
        List<Object> tracks = all.subList(from, to).stream().map(t -> trackJson(t, viewer, r.sid)).collect(Collectors.toList());
        return m("message", "", "tracks", tracks, "links", m("next_page", to < all.size() ? nextUrl(r, p + 1) : "0"));
    }

    private Reply nearby(Req r, User me) {
        double radius;
        try { radius = Double.parseDouble(nz(r.param("radius")).trim()); } catch (NumberFormatException e) { radius = 50; }
        try {
            return userList(r, me, db.nearby(r.param("postal_code"), radius, r.param("role")));
        } catch (Failure f) {
            return ok(m("status", "error", "message", f.getMessage(), "users", List.of(), "nextPage", "0"));
        }
    }

    /** Users page in the shape the app's Gson reads: flat users, top-level nextPage. */
    private Reply userList(Req r, User viewer, List<User> all) {
        int p = pageNo(r), from = Math.min((p - 1) * PAGE_SIZE, all.size()), to = Math.min(from + PAGE_SIZE, all.size());
        String next = to < all.size() ? nextUrl(r, p + 1) : "0";
        List<Object> users = all.subList(from, to).stream().map(u -> gsonUser(u, viewer, r.sid)).collect(Collectors.toList());
        return ok(m("message", "", "users", users, "nextPage", next, "links", m("next_page", next)));
    }

    private Reply genres() {
        return ok(m("message", "", "genres", db.genres.values().stream().map(g -> m("id", str(g.id), "name", g.name)).collect(Collectors.toList())));
    }

    private Reply discover() {
        List<Object> groups = new ArrayList<>();
        for (Store.Genre g : db.genres.values()) {
            List<Track> l = db.tracks(null, str(g.id), null, null);
            if (l.isEmpty()) continue;
            groups.add(m("genre", g.name, "genre_id", g.id, "tracks",
                    l.subList(0, Math.min(PAGE_SIZE, l.size())).stream().map(t -> trackJson(t, null, null)).collect(Collectors.toList())));
        }
        return ok(m("message", "", "tracks_by_genre", groups));
    }

    private Reply play(String id) {
        Track t = db.track(id);
        t.plays++;
        return ok(m("message", "", "plays_count", str(t.plays)));
    }

    // ---------------------------------------------------------------- JSON of the data

    private Map<String, Object> trackJson(Track t, User viewer, String sid) {
        User owner = db.users.get(t.userId);
        String img = base + "media/track-" + t.id + ".png";
        return m("id", str(t.id), "url", base + "media/track-" + t.id + ".wav", "image", img + "?size=300",
                "cover_images", m("small", img + "?size=100", "main", img + "?size=600", "large_thumbnail", img + "?size=300", "thumbnail", img + "?size=150"),
                "name", t.name, "applause_count", str(t.applause), "plays_count", str(t.plays),
                "genre", db.genres.get(t.genreId).name, "genre_id", str(t.genreId),
                "user_name", owner.displayName(), "user_id", str(owner.id), "status", "published",
                "achievement", achievement(t.applause), "featured", str(t.featured), "favorited", str(db.isFavorite(viewer, t)),
                "artist_website", owner.website, "website", t.website, "created_at", TIME.format(Instant.ofEpochMilli(t.created)),
                "links", m("share_track_url", "/tracks/" + t.id, "artist", userTracksUrl(owner, sid)));
    }

    /** The session/profile user object; figures relative to the viewer where they depend on one. */
    private Map<String, Object> userJson(User u, User viewer, String sid) {
        int applause = db.applauseReceived(u);
        return m("id", str(u.id), "name", u.name, "username", u.username, "email", u.email, "website", u.website,
                "postal_code", u.postalCode, "role", u.role, "avatar", avatarUrl(u, 300), "avatar_images", avatarImages(u),
                "artist_status", artistStatus(u, applause), "fan_status", fanStatus(u.generated),
                "links", m("tracks", userTracksUrl(u, sid)),
                "combined_applause_count", applause, "combined_applause_generated_count", u.generated,
                "unread_messages_count", u == viewer ? db.unread(u) : db.unreadFrom(viewer, u),
                "share_count", db.shareCount(u), "unique_share_size", db.uniqueShareSize(u),
                "has_pro_account", u.pro, "has_fan_club_account", u.fanClub, "has_premium_account", u.premium, "show_ads", !u.premium,
                "applause_multiplier", u.multiplier, "fan_clubs", clubs(u));
    }

    /** A user as the app's Gson maps it onto its User model: Java field names, no "clubs" key. */
    private Map<String, Object> gsonUser(User u, User viewer, String sid) {
        Map<String, Object> img = avatarImages(u);
        int fromUser = db.unreadFrom(viewer, u), applause = db.applauseReceived(u);
        Map<String, Object> j = m("id", str(u.id), "name", u.name, "username", u.username, "email", u.email, "website", u.website,
                "postal_code", u.postalCode, "avatar", avatarUrl(u, 300), "role", u.role,
                "artist_status", artistStatus(u, applause), "fan_status", fanStatus(u.generated), "applause_multiplier", u.multiplier,
                "unread_messages", fromUser, "unread_messages_from_user_count", fromUser,
                "combined_applause_count", applause, "combined_applause_generated_count", u.generated,
                "unique_share_size", db.uniqueShareSize(u), "show_ads", !u.premium, "has_premium_account", u.premium,
                "has_fan_account", u.fanClub, "has_pro_account", u.pro,
                "links", m("tracks", userTracksUrl(u, sid)), "avatar_images", img);
        j.putAll(img);
        return j;
    }

    private List<Object> clubs(User u) {
        return db.clubsOf(u).stream().map(c -> clubJson(c, u)).collect(Collectors.toList());
    }

    private Map<String, Object> clubJson(Club c, User viewer) {
        User leader = db.users.get(c.leaderId);
        return m("id", c.id, "name", c.name, "is_leader", viewer != null && viewer.id == c.leaderId,
                "total_members", c.members.size(), "extra_points", db.extraPoints(c),
                "leader", m("id", str(leader.id), "username", leader.username, "name", leader.name));
    }

    private List<Object> members(Club c, String sid) {
        List<Object> l = new ArrayList<>();
        c.members.forEach((mid, uid) -> {
            User u = db.users.get(uid);
            l.add(m("id", mid, "username", u.username, "is_leader", uid == c.leaderId,
                    "user", m("id", str(u.id), "username", u.username, "name", u.name),
                    "delete_membership_link", base + "v2/session/" + sid + "/fan_clubs/" + c.id + "/memberships/" + mid));
        });
        return l;
    }

    private Map<String, Object> invitationJson(Invitation i, User viewer) {
        User from = db.users.get(i.from), to = db.users.get(i.to);
        return m("id", i.id, "inviting_user", m("user", m("id", str(from.id), "username", from.username, "name", from.name)),
                "invited_user", m("user", m("id", str(to.id), "username", to.username, "name", to.name)),
                "fan_club", clubJson(db.clubs.get(i.clubId), viewer));
    }

    private Map<String, Object> messageJson(Message msg) {
        User from = db.users.get(msg.from), to = db.users.get(msg.to);
        return m("id", str(msg.id), "from_user_id", str(from.id), "from_user_name", from.displayName(),
                "to_user_id", str(to.id), "to_user_name", to.displayName(), "text", msg.text,
                "read_at", msg.readAt == null ? null : TIME.format(Instant.ofEpochMilli(msg.readAt)),
                "created_at", TIME.format(Instant.ofEpochMilli(msg.created)),
                "links", m("from_user", userTracksUrl(from, null), "to_user", userTracksUrl(to, null)));
    }

    private Map<String, Object> avatarImages(User u) {
        return m("main", avatarUrl(u, 600), "small", avatarUrl(u, 100), "large_thumbnail", avatarUrl(u, 300), "thumbnail", avatarUrl(u, 150));
    }

    private String avatarUrl(User u, int size) {
        return u.avatar != null ? base + "media/avatar-" + u.id + "-" + u.avatarVersion + ".jpg" : base + "media/user-" + u.id + ".png?size=" + size;
    }

    private String userTracksUrl(User u, String sid) {
        return base + (sid == null ? "v2/" : "v2/session/" + sid + "/") + "users/" + u.id + "/tracks";
    }

    private static String achievement(int applause) {
        int[] marks = {1_000_000, 100_000, 50_000, 10_000, 1000, 500, 100};
        for (int mark : marks) if (applause >= mark) return mark + " applause";
        return "";
    }

    private static String artistStatus(User u, int applause) {
        return u.isFan() ? "" : applause >= 1000 ? "Headliner" : applause >= 100 ? "Rising artist" : "New artist";
    }

    private static String fanStatus(int generated) {
        return generated >= 1000 ? "Legend" : generated >= 100 ? "Super fan" : generated >= 10 ? "Fan" : "Listener";
    }

    // ---------------------------------------------------------------- media

    private Reply media(String name, Req r) {
        int size = sz(r);
        String[] p = name.split("[-.]");
        try {
            if (p.length == 3 && p[0].equals("track") && p[2].equals("wav")) {
                Track t = db.track(p[1]);
                return new Reply(200, "audio/wav", mediaCache.computeIfAbsent(name, k -> Media.wav(t.toneHz > 0 ? t.toneHz : 440, 60.0)));
            }
            if (p.length == 3 && p[0].equals("track") && p[2].equals("png")) {
                Track t = db.track(p[1]);
                return new Reply(200, "image/png", mediaCache.computeIfAbsent(name + size, k -> Media.png(t.color, size)));
            }
            if (p.length == 3 && p[0].equals("user") && p[2].equals("png")) {
                User u = db.user(p[1]);
                return new Reply(200, "image/png", mediaCache.computeIfAbsent(name + size + u.color, k -> Media.png(u.color, size)));
            }
            if (p.length == 4 && p[0].equals("avatar")) {
                User u = db.user(p[1]);
                if (u.avatar != null && p[2].equals(str(u.avatarVersion))) return new Reply(200, u.avatarType, u.avatar);
            }
        } catch (Failure ignored) {
            // falls through to 404
        }
        return notFound();
    }

    private static int sz(Req r) {
        try { return Math.max(16, Math.min(1024, Integer.parseInt(nz(r.query.get("size")).trim()))); } catch (NumberFormatException e) { return 300; }
    }

    // ---------------------------------------------------------------- helpers

    private static int pageNo(Req r) {
        try { return Math.max(1, Integer.parseInt(nz(r.param("page")).trim())); } catch (NumberFormatException e) { return 1; }
    }

    /** The same request with page = n: absolute, keeping the v2/session/&lt;sid&gt;/ prefix and the other query values. */
    private String nextUrl(Req r, int n) {
        Map<String, String> q = new LinkedHashMap<>(r.query);
        q.put("page", str(n));
        return base + r.path + "?" + q.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static boolean is(List<String> s, String... parts) { return s.equals(Arrays.asList(parts)); }

    private static String str(Object o) { return String.valueOf(o); }

    private static String nz(String s) { return s == null ? "" : s; }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Map<String, Object> err(String message) { return m("status", "error", "message", message); }

    private Reply session(User u) {
        String sid = db.newSession(u);
        return ok(m("message", "", "session_key", sid, "user", userJson(u, u, sid)));
    }

    private Reply ok(Map<String, Object> body) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("status", "OK");
        j.putAll(body);
        return json(200, j);
    }

    private Reply notFound() { return json(404, err("Not found")); }

    Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
