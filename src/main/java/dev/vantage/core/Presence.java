/*
 * Keeps this client's presence with a remote service. init hooks tick to every client tick; tick
 * pings with our place once a minute or at once on a move, and each reply replaces the shared
 * volatile total and here set that the lookup methods (is, onVantageNear, decorate, count) read.
 * The count and the owner list are polled separately, each with its own timestamp. Every request
 * goes through call, which returns a future that completes with null instead of failing, so
 * callers only check for null and the status. enabled() gates every read, so turning presence off
 * hides the cached data at once without clearing it.
 */
package dev.vantage.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.core.store.Scope;
import dev.vantage.module.client.ClickGuiModule;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_642;

/**
 * Client of the presence service, plain JSON over HTTP at the base URL in the system property
 * {@code vantage.presence}; without it presence stays off.
 *
 * <p>It sends what the consent text says and nothing more: once a minute the name, the UUID and a hash
 * of the server address (or {@code menu}), and a friend's UUID when one is added or removed. Nothing goes out
 * unless the terms are confirmed, the answer is yes and the switch is on. Every request is async, so
 * the tick thread never waits on the network.
 *
 * <p>Protocol: {@code POST /ping {uuid, name, server}} answers {@code {total, here:[uuid]}};
 * {@code GET /count} answers {@code {total}}; {@code GET /owners?uuid=U} answers the owner list
 * {@code {users:[{uuid, server}]}}, or 403 for anyone who is not an owner;
 * {@code POST /friend {uuid, friend, added}}; {@code POST /feedback {text, version, mc}}, 429 when
 * rate limited.
 */
public final class Presence {
    public static final String PROPERTY = "vantage.presence";
    /**
     * Intervals in milliseconds: pings and owner requests go at most once a minute, count requests
     * at most every 30 seconds.
     */
    private static final long MINUTE = 60_000, COUNT_EVERY = 30_000;

    /**
     * Outcomes for the sendFeedback callback: TERMS when the terms are off, OFFLINE when no
     * service is set or the request got no response.
     */
    public enum FeedbackResult { SENT, EMPTY, TOO_MANY, OFFLINE, TERMS, FAILED }

    /** A Vantage user on your server; far when their player is not loaded. */
    public record Near(UUID id, String name, double dist, boolean far) {}

    /** Name tags and tab names that got the mark. */
    public static int tagHits, tabHits;

    /**
     * Built lazily by client() under its lock and then reused for every request.
     */
    private static HttpClient http;
    /** Our UUID, from the game session: there on the title screen too. */
    private static volatile UUID me;
    /** Where the last ping said we are: a server hash or "menu". */
    private static volatile String mine;
    /**
     * -1 until a count arrives; total() also reports -1 while presence is off.
     */
    private static volatile int total = -1;
    /**
     * UUIDs the last ping reported at our place, always replaced whole with an immutable copy, so
     * readers never see a half-built set.
     */
    private static volatile Set<UUID> here = Set.of();
    /** The owner list, null unless the service gave it to us. */
    private static volatile List<OwnerList.Entry> owners;
    /**
     * Millisecond times of the last ping, count and owner request; setting lastOwner to 0 lets the
     * next refreshOwner go out at once, as tick does after a move.
     */
    private static long lastPing, lastCount, lastOwner;

    private Presence() {}

    /**
     * Registers tick for the end of every client tick; a second call would register it a second
     * time.
     */
    public static void init() {
        PresenceConsent.applyAtStart();
        ClientTickEvents.END_CLIENT_TICK.register(Presence::tick);
    }

    private static String base() {
        // Trailing slashes are stripped so a path such as "/ping" joins with a single slash; e.g.
        // "x/y//" becomes "x/y".
        String b = System.getProperty(PROPERTY, "").trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b.isEmpty() ? null : b;
    }

    /** A service is set, the terms are confirmed, the answer is yes and the switch is on. */
    public static boolean enabled() {
        ClickGuiModule g = Modules.get(ClickGuiModule.class);
        // base() reads the system property on every call, so setting or clearing it takes effect
        // without a restart.
        return base() != null && !Terms.off() && PresenceConsent.yes() && g != null && g.presence.on();
    }

    /** Vantage users online, below 0 while unknown. */
    public static int total() {
        return enabled() ? total : -1;
    }

    /** Once a minute, and at once when we move: the name, the UUID and where we are. */
    static void tick(class_310 mc) {
        class_320 session = mc.method_1548();
        // me is refreshed on every tick before the enabled check, so refreshOwner and sendFriend
        // have an id even on ticks that send no ping.
        me = session.method_44717();
        long now = System.currentTimeMillis();
        if (me == null || !enabled()) return;
        String place = place(mc);
        // mine is the place of the last ping sent, so a changed place, such as joining another
        // server, skips the one-minute wait.
        boolean moved = !place.equals(mine);
        // Example: 30 seconds after a ping on the same server nothing goes out, while a move at
        // that moment pings at once.
        if (!moved && now - lastPing < MINUTE) return;
        lastPing = now;
        CompletableFuture<HttpResponse<String>> p = ping(me, session.method_1676(), place);
        // After a move, an owner who already holds the list fetches it again once the ping future
        // completes; lastOwner is cleared so the minute limit doesn't hold the request back.
        if (moved && owners != null) p.thenRun(() -> { lastOwner = 0; refreshOwner(); });
    }

    static CompletableFuture<HttpResponse<String>> ping(UUID id, String name, String server) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", id.toString());
        o.addProperty("name", name);
        o.addProperty("server", server);
        // Recorded before the request, so a failed ping still counts as having moved and the next
        // attempt waits a minute.
        mine = server;
        return call("/ping", o.toString()).thenApply(r -> {
            JsonObject a = json(r);
            // A failed or non-200 ping leaves total and here as they were.
            if (a == null) return r;
            if (a.has("total")) total = a.get("total").getAsInt();
            Set<UUID> ids = new HashSet<>();
            // A reply without a here array empties the set, because here is replaced with the
            // empty copy.
            if (a.has("here")) for (JsonElement e : a.getAsJsonArray("here")) ids.add(UUID.fromString(e.getAsString()));
            here = Set.copyOf(ids);
            return r;
        });
    }

    /** "menu" on the title screen and in singleplayer, else the hash of the normalised server address. */
    static String place(class_310 mc) {
        class_642 sd = mc.method_1558();
        // Null, and so "menu", when there is no server entry, no world is loaded or method_1542 is
        // true; otherwise Scope.serverKey turns the address into the key that gets hashed.
        String key = sd == null || mc.field_1687 == null || mc.method_1542() ? null : Scope.serverKey(sd.field_3761);
        return key == null ? "menu" : hash(key);
    }

    /** Lower-case SHA-256 hex: the same on every client. */
    static String hash(String key) {
        try {
            // Only the hash leaves the client, yet every client on the same server sends the same
            // 64-character value, which is what lets the service group them.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static void refreshTotal() {
        long now = System.currentTimeMillis();
        // Example: calls at 0 s, 10 s and 31 s send only at 0 s and 31 s.
        if (!enabled() || now - lastCount < COUNT_EVERY) return;
        lastCount = now;
        call("/count", null).thenAccept(r -> {
            JsonObject a = json(r);
            if (a != null && a.has("total")) total = a.get("total").getAsInt();
        });
    }

    public static void refreshOwner() {
        long now = System.currentTimeMillis();
        UUID id = me;
        // me is read once into id so a tick changing it can't split the check from the request.
        if (id == null || !enabled() || now - lastOwner < MINUTE) return;
        lastOwner = now;
        call("/owners?uuid=" + URLEncoder.encode(id.toString(), StandardCharsets.UTF_8), null).thenAccept(r -> {
            if (r == null) return;
            // Any status other than 200, including the 403 that non-owners get, clears the list
            // and makes isOwner false; a null response keeps the old list.
            owners = r.statusCode() == 200 ? OwnerList.parse(r.body()) : null;
        });
    }

    /** The service hands the owner list only to an owner. */
    public static boolean isOwner() {
        return enabled() && owners != null;
    }

    public static List<OwnerList.Row> ownerRows() {
        List<OwnerList.Entry> o = owners;
        if (o == null || !enabled()) return List.of();
        // OwnerList builds the rows from the entries, our own place, names from nameOf and the
        // friend test.
        return OwnerList.rows(o, mine, Presence::nameOf, Friends::is);
    }

    private static String nameOf(UUID id) {
        // A name remembered by Friends wins; otherwise the tab list entry for the UUID; null when
        // neither knows it.
        String n = Friends.nameOf(id);
        if (n != null) return n;
        class_310 mc = class_310.method_1551();
        class_640 e = mc.method_1562() == null ? null : mc.method_1562().method_2871(id);
        return e == null ? null : e.method_2966().name();
    }

    /** Vantage users on your server who are in the tab list, nearest first. */
    public static List<Near> onVantageNear() {
        // here is read once into ids so the whole pass works on one snapshot even if a ping reply
        // swaps it meanwhile.
        Set<UUID> ids = here;
        class_310 mc = class_310.method_1551();
        if (ids.isEmpty() || !enabled() || mc.method_1562() == null) return List.of();
        List<Near> out = new ArrayList<>();
        for (class_640 e : mc.method_1562().method_2880()) {
            UUID id = e.method_2966().id();
            // The set holds our own UUID too, since we ping as well, so it is skipped.
            if (!ids.contains(id) || id.equals(me)) continue;
            // A user in the tab list whose player is not loaded, or any user when no world or
            // local player exists, gets MAX_VALUE as distance and far set, so the sort puts them
            // last.
            class_1657 p = mc.field_1687 == null || mc.field_1724 == null ? null : mc.field_1687.method_18470(id);
            out.add(p == null ? new Near(id, e.method_2966().name(), Double.MAX_VALUE, true)
                : new Near(id, e.method_2966().name(), p.method_5739(mc.field_1724), false));
        }
        // Example: loaded users at distances 12 and 4 plus one far user come out as 4, 12, then
        // the far one.
        out.sort(Comparator.comparingDouble(Near::dist));
        return out;
    }

    /** The closest loaded Vantage user within {@code max} who is not a friend yet, or null. */
    public static Near nearestNonFriend(double max) {
        for (Near n : onVantageNear())
            if (!n.far() && n.dist() <= max && !Friends.is(n.name())) return n;
        return null;
    }

    public static boolean is(UUID id) {
        // Reads the here set directly, so unlike isName it doesn't need the user to be in the tab
        // list.
        return id != null && here.contains(id) && enabled();
    }

    public static boolean isName(String name) {
        // The name match ignores case and only covers users who are in the tab list.
        for (Near n : onVantageNear()) if (n.name().equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Other Vantage users on your server. */
    public static int count() {
        return onVantageNear().size();
    }

    public static boolean badgeOn() {
        ClickGuiModule g = Modules.get(ClickGuiModule.class);
        return g != null && g.presenceBadge.on() && enabled();
    }

    public static void badge(class_332 g, float x, float y, float size) {
        Ui.chevron(g, x, y, size, 3, Ui.ACCENT);
    }

    /** The mark before a Vantage user's name; the same instance when nothing changes. */
    public static class_2561 decorate(UUID id, class_2561 shown) {
        // The mark is a "V " in the field_1060 formatting placed before the shown text, which is
        // appended unchanged and keeps its own style.
        if (shown == null || !is(id) || !badgeOn()) return shown;
        return class_2561.method_43473()
            .method_10852(class_2561.method_43470("V ").method_27692(class_124.field_1060))
            .method_10852(shown);
    }

    /** Sends the friend's UUID; a name never seen with its UUID is looked up in the tab list. */
    public static void friendChanged(String name, boolean added) {
        // A known name-to-UUID mapping is tried first; the tab list fallback stores the pair, so
        // later changes for that name need no lookup.
        UUID friend = Friends.idOf(name);
        if (friend == null) {
            class_310 mc = class_310.method_1551();
            class_640 e = mc.method_1562() == null ? null : mc.method_1562().method_2874(name);
            if (e != null) Friends.remember(name, friend = e.method_2966().id());
        }
        // A name found in neither place sends nothing; only the request is dropped.
        if (friend != null) sendFriend(friend, added);
    }

    /** Adds a Vantage user near you by id, without the toggle's callback, then sends the UUID. */
    public static void addFriend(UUID id) {
        for (Near n : onVantageNear()) {
            if (!n.id().equals(id)) continue;
            Friends.remember(n.name(), id);
            // remember runs before adopt, so the name already maps to the UUID when it becomes a
            // friend.
            Friends.adopt(n.name());
            sendFriend(id, true);
            return;
        }
    }

    static CompletableFuture<HttpResponse<String>> sendFriend(UUID friend, boolean added) {
        UUID id = me;
        // An already completed null future lets callers chain the same way whether or not anything
        // was sent.
        if (id == null || !enabled()) return CompletableFuture.completedFuture(null);
        JsonObject o = new JsonObject();
        o.addProperty("uuid", id.toString());
        o.addProperty("friend", friend.toString());
        o.addProperty("added", added);
        return call("/friend", o.toString());
    }

    /** Calls back exactly once, on any thread. Needs the terms, not the presence answer. */
    public static void sendFeedback(String text, String ver, String mc, Consumer<FeedbackResult> done) {
        String t = Feedback.clean(text);
        // Checks run in this order, each answering once and returning: empty text wins over TERMS,
        // and TERMS over OFFLINE.
        if (t.isEmpty()) { done.accept(FeedbackResult.EMPTY); return; }
        if (Terms.off()) { done.accept(FeedbackResult.TERMS); return; }
        if (base() == null) { done.accept(FeedbackResult.OFFLINE); return; }
        // Any 2xx is SENT, e.g. 204 / 100 == 2; 429 is TOO_MANY; any other status, such as 500, is
        // FAILED.
        call("/feedback", Feedback.body(t, ver, mc)).thenAccept(r -> done.accept(
            r == null ? FeedbackResult.OFFLINE
                : r.statusCode() / 100 == 2 ? FeedbackResult.SENT
                : r.statusCode() == 429 ? FeedbackResult.TOO_MANY : FeedbackResult.FAILED));
    }

    /** GET without a body, POST with one; completes with null when the service can't be reached. */
    private static CompletableFuture<HttpResponse<String>> call(String path, String body) {
        String b = base();
        if (b == null) return CompletableFuture.completedFuture(null);
        try {
            // URI.create throws IllegalArgumentException on a malformed base, which the catch
            // below turns into a logged warning and a null result.
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(b + path))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "Vantage-presence");
            // Without a body the builder keeps its default method, GET.
            if (body != null) req.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
            return client().sendAsync(req.build(), HttpResponse.BodyHandlers.ofString())
                .exceptionally(e -> {
                    Vantage.LOG.info("Presence: {} failed: {}", path, e.toString());
                    return null;
                });
        } catch (RuntimeException e) {
            Vantage.LOG.warn("Presence: bad service address {}", b);
            return CompletableFuture.completedFuture(null);
        }
    }

    private static JsonObject json(HttpResponse<String> r) {
        // Only status 200 with a body that parses to a JSON object gives a result; anything else
        // gives null.
        if (r == null || r.statusCode() != 200) return null;
        try {
            JsonElement e = JsonParser.parseString(r.body());
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static synchronized HttpClient client() {
        // Synchronized because requests can start on different threads, and all of them share one
        // client.
        if (http == null) http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        return http;
    }
}
