// Local stand-in (replacement) of the app's backend, for runs and tests: the in-memory data
// (users, sessions, genres, tracks, favourites, shares, messages, fan clubs, invitations,
// postal codes) and every operation that changes it. Loaded from the seed file /backend/seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.stream.Collectors;

final class Store {

    /** A handled error: the reply is {"status":"error","message":...}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Failure(String message) { this(200, message); }
        Failure(int code, String message) { super(message); this.code = code; }
    }

    static final class Genre { int id; String name; }

    static final class User {
        int id; String username, email, password, name, role, postalCode, website = "", color;
        boolean premium, pro, fanClub;
        String multiplier = "1";
        int generated;                                   // applause given (with multiplier)
        final Map<String, String> social = new HashMap<>(); // provider -> uid
        String pushToken, pushPlatform;
        byte[] avatar; String avatarType; int avatarVersion;
        boolean isFan() { return "Fan".equalsIgnoreCase(role); }
        String displayName() { return name == null || name.isEmpty() ? username : name; }
    }

    static final class Track {
        int id, genreId, userId, applause, plays, toneHz;
        String name, website = "", color;
        boolean featured; long created;
    }

    static final class Share { int userId, trackId; String outlet; }

    static final class Message {
        int id, from, to; String text; long created; Long readAt;
        final Set<Integer> ignoredBy = new HashSet<>();
    }

    static final class Club {
        int id, leaderId; String name; long created;
        final LinkedHashMap<Integer, Integer> members = new LinkedHashMap<>(); // membership id -> user id
        final Map<Integer, Integer> joinedAt = new HashMap<>();                // membership id -> applause given before joining
    }

    static final class Invitation { int id, clubId, from, to; boolean accepted; }

    final Map<Integer, Genre> genres = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Track> tracks = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    final Map<Integer, Club> clubs = new LinkedHashMap<>();
    final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    final Map<String, double[]> postalCodes = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, LinkedHashSet<Integer>> favorites = new HashMap<>();
    final List<Share> shares = new ArrayList<>();
    private int nextId = 1000;                 // ids for things created at run time
    private int nextMembership = 1;
    private final SecureRandom random = new SecureRandom();

    // ---------------------------------------------------------------- seed

    static Store load(String resource) {
        try (InputStream in = Store.class.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("seed resource not found: " + resource);
            JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Store(seed);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Store(JsonObject seed) {
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("genres")) {
            Genre g = new Genre(); g.id = i(e, "id"); g.name = s(e, "name"); genres.put(g.id, g);
        }
        for (JsonElement e : seed.getAsJsonArray("postal_codes")) {
            JsonObject o = e.getAsJsonObject();
            postalCodes.put(postal(s(e, "code")), new double[]{o.get("lat").getAsDouble(), o.get("lon").getAsDouble()});
        }
        int uid = 1;
        Map<String, User> byName = new HashMap<>();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = new User();
            u.id = uid++; u.username = s(e, "username"); u.email = s(e, "email"); u.password = s(e, "password");
            u.role = s(e, "role"); u.name = s(e, "name"); u.postalCode = s(e, "postal_code");
            u.website = s(e, "website"); u.color = s(e, "color");
            u.generated = i(e, "applause_generated");
            users.put(u.id, u); byName.put(u.username, u);
        }
        int tid = 1;
        for (JsonElement e : seed.getAsJsonArray("tracks")) {
            Track t = new Track();
            t.id = tid++; t.name = s(e, "name"); t.genreId = i(e, "genre_id");
            User owner = byName.get(s(e, "artist"));
            if (owner == null || !genres.containsKey(t.genreId)) throw new IllegalStateException("bad seed track " + t.name);
            t.userId = owner.id; t.website = s(e, "website"); t.featured = e.getAsJsonObject().has("featured") && e.getAsJsonObject().get("featured").getAsBoolean();
            t.applause = i(e, "applause"); t.plays = i(e, "plays"); t.toneHz = i(e, "tone_hz"); t.color = s(e, "color");
            t.created = now - i(e, "hours_ago") * 3_600_000L;
            tracks.put(t.id, t);
        }
        JsonArray msgs = seed.has("messages") ? seed.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement e : msgs) {
            Message m = message(byName.get(s(e, "from")), byName.get(s(e, "to")).id, s(e, "text"));
            m.created = now - i(e, "hours_ago") * 3_600_000L;
        }
    }

    private static String s(JsonElement e, String k) {
        JsonElement v = e.getAsJsonObject().get(k);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static int i(JsonElement e, String k) {
        JsonElement v = e.getAsJsonObject().get(k);
        return v == null || v.isJsonNull() ? 0 : v.getAsInt();
    }

    static String postal(String code) { return code == null ? "" : code.replace(" ", "").toUpperCase(Locale.ROOT); }

    // ---------------------------------------------------------------- users and sessions

    String newSession(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), u.id);
        return sb.toString();
    }

    User bySession(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        if (id == null) throw new Failure(401, "Invalid session, please sign in again");
        return users.get(id);
    }

    User user(String id) {
        User u = null;
        try { u = users.get(Integer.parseInt(id.trim())); } catch (RuntimeException ignored) { }
        if (u == null) throw new Failure("User not found");
        return u;
    }

    User byUsername(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User login(String email, String password) {
        if (blank(email) || blank(password)) throw new Failure("Please enter your email and password");
        User u = byEmail(email.trim());
        if (u == null) u = byUsername(email.trim());
        if (u == null || u.password == null || !u.password.equals(password)) throw new Failure("Invalid email or password");
        return u;
    }

    User register(String role, String name, String username, String email, String password, String confirmation, String postalCode) {
        if (blank(username) || blank(email) || blank(password)) throw new Failure("Username, email and password are required");
        if (!email.contains("@")) throw new Failure("Email is invalid");
        if (!password.equals(confirmation)) throw new Failure("Password confirmation doesn't match Password");
        if (password.length() < 6) throw new Failure("Password is too short (minimum is 6 characters)");
        String r = "artist".equalsIgnoreCase(role) ? "Artist" : "fan".equalsIgnoreCase(role) ? "Fan" : null;
        if (r == null) throw new Failure("Role must be Artist or Fan");
        if (r.equals("Artist") && blank(name)) throw new Failure("Artist name is required");
        checkUnique(null, username.trim(), email.trim());
        User u = newUser(username.trim(), email.trim(), r);
        u.password = password; u.name = blank(name) ? u.username : name.trim(); u.postalCode = postalCode == null ? "" : postalCode.trim();
        return u;
    }

    User social(String provider, String uid, String username, String email) {
        if (blank(uid)) throw new Failure("Missing account id from " + provider);
        for (User u : users.values()) if (uid.equals(u.social.get(provider))) return u;
        String base = blank(username) ? provider + "_user" : username.trim(), name = base;
        for (int n = 2; byUsername(name) != null; n++) name = base + n;
        User u = newUser(name, blank(email) || byEmail(email.trim()) != null ? "" : email.trim(), "Fan");
        u.name = name; u.postalCode = ""; u.social.put(provider, uid);
        return u;
    }

    private User newUser(String username, String email, String role) {
        User u = new User();
        u.id = nextId++; u.username = username; u.email = email; u.role = role;
        u.color = String.format("#%06x", random.nextInt(0xffffff));
        users.put(u.id, u);
        return u;
    }

    private void checkUnique(User self, String username, String email) {
        User a = username == null ? null : byUsername(username), b = email == null ? null : byEmail(email);
        if (a != null && a != self) throw new Failure("Username has already been taken");
        if (b != null && b != self) throw new Failure("Email has already been taken");
    }

    void updateProfile(User u, Map<String, String> p) {
        String username = p.get("user[username]"), email = p.get("user[email]");
        checkUnique(u, blank(username) ? null : username.trim(), blank(email) ? null : email.trim());
        if (!blank(username)) u.username = username.trim();
        if (!blank(email)) u.email = email.trim();
    }

    void setAvatar(User u, byte[] bytes, String type) {
        u.avatar = bytes; u.avatarType = type == null ? "image/jpeg" : type; u.avatarVersion++;
    }

    void pushSetup(User u, String token, String platform) {
        if (blank(token)) throw new Failure("Missing device token");
        u.pushToken = token; u.pushPlatform = platform;
    }

    /** Marks a user as owning a paid flag; for tests only (no HTTP route). */
    void grant(String username, String flag, boolean value) {
        User u = byUsername(username);
        if (u == null) throw new IllegalArgumentException("no user " + username);
        switch (flag.replace("has_", "").replace("_account", "")) {
            case "premium": u.premium = value; break;
            case "pro": u.pro = value; break;
            case "fan_club": case "fan": u.fanClub = value; break;
            default: throw new IllegalArgumentException("unknown flag " + flag);
        }
    }

    // ---------------------------------------------------------------- derived user figures

    int applauseReceived(User u) {
        return tracks.values().stream().filter(t -> t.userId == u.id).mapToInt(t -> t.applause).sum();
    }

    /** Distinct (track, outlet) pairs this user has shared: sharing the same track on the same outlet again adds nothing. */
    int uniqueShareSize(User u) {
        return (int) shares.stream().filter(s -> s.userId == u.id).map(s -> s.trackId + "|" + s.outlet.toLowerCase(Locale.ROOT)).distinct().count();
    }

    int shareCount(User u) { return (int) shares.stream().filter(s -> s.userId == u.id).count(); }

    int unread(User me) {
        return (int) messages.values().stream().filter(m -> m.to == me.id && m.readAt == null && !m.ignoredBy.contains(me.id)).count();
    }

    int unreadFrom(User me, User other) {
        if (me == null) return 0;
        return (int) messages.values().stream().filter(m -> m.to == me.id && m.from == other.id && m.readAt == null && !m.ignoredBy.contains(me.id)).count();
    }

    // ---------------------------------------------------------------- tracks

    Track track(String id) {
        Track t = null;
        try { t = tracks.get(Integer.parseInt(id.trim())); } catch (RuntimeException ignored) { }
        if (t == null) throw new Failure("Track not found");
        return t;
    }

    boolean isFavorite(User u, Track t) { return u != null && favorites.getOrDefault(u.id, new LinkedHashSet<>()).contains(t.id); }

    void favorite(User u, Track t) { favorites.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(t.id); }

    void unfavorite(User u, Track t) { favorites.getOrDefault(u.id, new LinkedHashSet<>()).remove(t.id); }

    /** Favourites of a user, latest added first. */
    List<Track> favoritesOf(User u) {
        List<Track> l = favorites.getOrDefault(u.id, new LinkedHashSet<>()).stream().map(tracks::get).collect(Collectors.toList());
        Collections.reverse(l);
        return l;
    }

    int applaud(User u, Track t) {
        int n;
        try { n = Math.max(1, Integer.parseInt(u.multiplier.trim())); } catch (NumberFormatException e) { n = 1; }
        t.applause += n;
        u.generated += n;
        return t.applause;
    }

    void share(User u, Track t, String outlet) {
        if (blank(outlet)) throw new Failure("Missing outlet");
        Share s = new Share(); s.userId = u.id; s.trackId = t.id; s.outlet = outlet.trim();
        shares.add(s);
    }

    /** Tracks filtered by genre / search text / featured, ordered by "newest" or by trending (applause, then plays). */
    List<Track> tracks(String order, String genreId, String search, Integer ownerId) {
        List<Track> l = new ArrayList<>(tracks.values());
        if (!blank(genreId)) l.removeIf(t -> !String.valueOf(t.genreId).equals(genreId.trim()));
        if (ownerId != null) l.removeIf(t -> t.userId != ownerId);
        if ("featured".equalsIgnoreCase(order)) l.removeIf(t -> !t.featured);
        if (search != null) l.removeIf(t -> !contains(t.name, search));
        Comparator<Track> newest = Comparator.comparingLong((Track t) -> t.created).reversed().thenComparing(t -> -t.id);
        Comparator<Track> trending = Comparator.comparingInt((Track t) -> t.applause).thenComparingInt(t -> t.plays).reversed().thenComparing(newest);
        l.sort("newest".equalsIgnoreCase(order) || "featured".equalsIgnoreCase(order) || ownerId != null ? newest : trending);
        return l;
    }

    List<User> searchUsers(String q) {
        return users.values().stream().filter(u -> contains(u.username, q) || contains(u.name, q)).collect(Collectors.toList());
    }

    static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- users lists

    List<User> featuredFans() {
        return users.values().stream().filter(User::isFan)
                .sorted(Comparator.comparingInt((User u) -> uniqueShareSize(u)).thenComparingInt(u -> u.generated).reversed())
                .collect(Collectors.toList());
    }

    /** Users (of the role, if given) whose postal code lies within radius miles of the given one, nearest first. */
    List<User> nearby(String postalCode, double radiusMiles, String role) {
        double[] from = postalCodes.get(postal(postalCode));
        if (from == null) throw new Failure("Unknown postal code");
        Map<User, Double> dist = new HashMap<>();
        for (User u : users.values()) {
            double[] at = postalCodes.get(postal(u.postalCode));
            if (at == null || (!blank(role) && !role.trim().equalsIgnoreCase(u.role))) continue;
            double d = miles(from, at);
            if (d <= radiusMiles) dist.put(u, d);
        }
        return dist.keySet().stream().sorted(Comparator.comparingDouble((User u) -> dist.get(u)).thenComparingInt(u -> u.id)).collect(Collectors.toList());
    }

    static double miles(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- messages

    Message message(User from, int toId, String text) {
        User to = users.get(toId);
        if (to == null) throw new Failure("Recipient not found");
        if (blank(text)) throw new Failure("Message text can't be blank");
        Message m = new Message();
        m.id = nextId++; m.from = from.id; m.to = to.id; m.text = text; m.created = System.currentTimeMillis();
        messages.put(m.id, m);
        return m;
    }

    void updateMessage(User me, String id, String read, String ignored) {
        Message m = null;
        try { m = messages.get(Integer.parseInt(id.trim())); } catch (RuntimeException ignoredEx) { }
        if (m == null || (m.from != me.id && m.to != me.id)) throw new Failure("Message not found");
        if ("true".equalsIgnoreCase(read) && m.to == me.id && m.readAt == null) m.readAt = System.currentTimeMillis();
        if ("false".equalsIgnoreCase(read) && m.to == me.id) m.readAt = null;
        if ("true".equalsIgnoreCase(ignored)) m.ignoredBy.add(me.id);
        if ("false".equalsIgnoreCase(ignored)) m.ignoredBy.remove(me.id);
    }

    /** Messages between me and other (both directions; all of mine when other is null), minus those I ignored, oldest first. */
    List<Message> thread(User me, User other) {
        return messages.values().stream()
                .filter(m -> (m.from == me.id || m.to == me.id) && !m.ignoredBy.contains(me.id))
                .filter(m -> other == null || m.from == other.id || m.to == other.id)
                .filter(m -> other == null || other.id != me.id || m.from == m.to)
                .sorted(Comparator.comparingLong((Message m) -> m.created).thenComparingInt(m -> m.id))
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- fan clubs

    Club club(String id) {
        Club c = null;
        try { c = clubs.get(Integer.parseInt(id.trim())); } catch (RuntimeException ignored) { }
        if (c == null) throw new Failure("Fan club not found");
        return c;
    }

    Club createClub(User leader, String name) {
        if (!leader.fanClub) throw new Failure("A fan club account is needed to create a fan club");
        if (blank(name)) throw new Failure("Fan club name can't be blank");
        Club c = new Club();
        c.id = nextId++; c.name = name.trim(); c.leaderId = leader.id; c.created = System.currentTimeMillis();
        c.members.put(nextMembership++, leader.id);
        clubs.put(c.id, c);
        return c;
    }

    List<Club> clubsOf(User u) {
        return clubs.values().stream().filter(c -> c.members.containsValue(u.id)).collect(Collectors.toList());
    }

    /** Applause given by the club's members other than the leader since they joined. */
    int extraPoints(Club c) {
        return c.members.entrySet().stream().filter(e -> e.getValue() != c.leaderId)
                .mapToInt(e -> users.get(e.getValue()).generated - c.joinedAt.getOrDefault(e.getKey(), 0)).sum();
    }

    Invitation invite(User me, String userId, String clubId) {
        Club c = club(clubId);
        User to = user(userId);
        if (c.leaderId != me.id) throw new Failure("Only the fan club leader can invite");
        if (c.members.containsValue(to.id)) throw new Failure(to.username + " is already a member");
        for (Invitation i : invitations.values())
            if (i.clubId == c.id && i.to == to.id && !i.accepted) return i;
        Invitation i = new Invitation();
        i.id = nextId++; i.clubId = c.id; i.from = me.id; i.to = to.id;
        invitations.put(i.id, i);
        return i;
    }

    List<Invitation> invitations(User me, boolean sent) {
        return invitations.values().stream().filter(i -> !i.accepted && (sent ? i.from : i.to) == me.id).collect(Collectors.toList());
    }

    void join(User me, Club c) {
        if (c.members.containsValue(me.id)) return;
        Invitation inv = invitations.values().stream().filter(i -> i.clubId == c.id && i.to == me.id && !i.accepted).findFirst()
                .orElseThrow(() -> new Failure("No invitation to this fan club"));
        inv.accepted = true;
        c.joinedAt.put(nextMembership, me.generated);
        c.members.put(nextMembership++, me.id);
    }

    void deleteMembership(User me, Club c, String membershipId) {
        Integer mid = null;
        try { mid = Integer.parseInt(membershipId.trim()); } catch (RuntimeException ignored) { }
        Integer member = mid == null ? null : c.members.get(mid);
        if (member == null) throw new Failure("Membership not found");
        if (member == c.leaderId) throw new Failure("The leader cannot leave the fan club");
        if (me.id != c.leaderId && me.id != member) throw new Failure("Only the leader can remove other members");
        c.members.remove(mid);
        c.joinedAt.remove(mid);
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
}
