// Stand-in for the Vantage presence service: a small JSON-over-HTTP server that answers from what clients sent it.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps who is online (name and UUID) on which server hash (gone after {@link #EXPIRY_MS} without a ping), the friend
 * lists clients report and the feedback they send. Routes: POST /ping, GET /count, GET /owners,
 * POST /friend, POST /feedback. Owners are the UUIDs given on the command line.
 *
 * <p>Usage: {@code PresenceService [port|0] [feedback-file] [owner-uuid ...]}.
 */
public final class PresenceService {
    /** Two and a half ping periods: one lost ping does not drop anybody. */
    static final long EXPIRY_MS = 150_000;
    /** Feedback per address and window, and requests of any kind per address and minute. */
    static final int FEEDBACK_MAX = 5, REQUEST_MAX = 120;
    static final long FEEDBACK_WINDOW_MS = 600_000, REQUEST_WINDOW_MS = 60_000;
    static final int TEXT_MAX = 1000;

    private record Seen(String name, String server, long at) {}

    private final HttpServer http;
    private final Path feedbackFile;
    private final Set<UUID> owners;
    private final Map<UUID, Seen> online = new HashMap<>();
    private final Map<UUID, Set<UUID>> friends = new HashMap<>();
    private final Map<String, Deque<Long>> requests = new HashMap<>(), feedback = new HashMap<>();

    public PresenceService(int port, Path feedbackFile, Set<UUID> owners) throws IOException {
        this.feedbackFile = feedbackFile;
        this.owners = Set.copyOf(owners);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last ping a user sent, as the service logs it: "name uuid server"; null when none is held. */
    public synchronized String lastPing(UUID id) {
        Seen s = online.get(id);
        return s == null ? null : s.name() + " " + id + " " + s.server();
    }

    /** The friends a user reported, as the service holds them now. */
    public synchronized Set<UUID> friendsOf(UUID id) {
        return Set.copyOf(friends.getOrDefault(id, Set.of()));
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        try (x) {
            long now = System.currentTimeMillis();
            String addr = x.getRemoteAddress().getAddress().getHostAddress();
            if (!allow(requests, addr, REQUEST_MAX, REQUEST_WINDOW_MS, now)) { send(x, 429, null); return; }
            online.values().removeIf(s -> now - s.at() > EXPIRY_MS);
            String route = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            try {
                switch (route) {
                    case "POST /ping" -> ping(x, now);
                    case "GET /count" -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("total", online.size());
                        send(x, 200, o);
                    }
                    case "GET /owners" -> owners(x);
                    case "POST /friend" -> friend(x);
                    case "POST /feedback" -> feedback(x, addr, now);
                    default -> send(x, 404, null);
                }
            } catch (RuntimeException bad) {
                send(x, 400, null); // not JSON, or a field missing or malformed
            }
        }
    }

    /** {uuid, name, server} -> {total, here:[uuid on the same server hash]}; "menu" is nobody's server. */
    private void ping(HttpExchange x, long now) throws IOException {
        JsonObject in = body(x);
        UUID id = UUID.fromString(in.get("uuid").getAsString());
        String name = in.get("name").getAsString();
        String server = in.get("server").getAsString().toLowerCase();
        if (server.isEmpty()) throw new IllegalArgumentException("no server");
        online.put(id, new Seen(name, server, now));
        System.out.println("[presence] ping " + lastPing(id));
        JsonArray here = new JsonArray();
        if (!server.equals("menu"))
            online.forEach((u, s) -> { if (s.server().equals(server)) here.add(u.toString()); });
        JsonObject o = new JsonObject();
        o.addProperty("total", online.size());
        o.add("here", here);
        send(x, 200, o);
    }

    /** The whole list {users:[{uuid, server}]}, for an owner only. */
    private void owners(HttpExchange x) throws IOException {
        UUID id = UUID.fromString(query(x, "uuid"));
        if (!owners.contains(id)) { send(x, 403, null); return; }
        JsonArray users = new JsonArray();
        online.forEach((u, s) -> {
            JsonObject e = new JsonObject();
            e.addProperty("uuid", u.toString());
            e.addProperty("server", s.server());
            users.add(e);
        });
        JsonObject o = new JsonObject();
        o.add("users", users);
        send(x, 200, o);
    }

    /** {uuid, friend, added}: one friend list change. */
    private void friend(HttpExchange x) throws IOException {
        JsonObject in = body(x);
        UUID id = UUID.fromString(in.get("uuid").getAsString());
        UUID friend = UUID.fromString(in.get("friend").getAsString());
        Set<UUID> set = friends.computeIfAbsent(id, k -> new HashSet<>());
        if (in.get("added").getAsBoolean()) set.add(friend);
        else set.remove(friend);
        send(x, 204, null);
    }

    /** {text, version, mc}: appended as one JSON line; 429 past the limit, 413 when too long. */
    private void feedback(HttpExchange x, String addr, long now) throws IOException {
        JsonObject in = body(x);
        String text = in.get("text").getAsString().strip();
        if (text.isEmpty()) { send(x, 400, null); return; }
        if (text.codePointCount(0, text.length()) > TEXT_MAX) { send(x, 413, null); return; }
        if (!allow(feedback, addr, FEEDBACK_MAX, FEEDBACK_WINDOW_MS, now)) { send(x, 429, null); return; }
        JsonObject line = new JsonObject();
        line.addProperty("at", now);
        line.addProperty("text", text);
        line.addProperty("version", in.get("version").getAsString());
        line.addProperty("mc", in.get("mc").getAsString());
        Files.writeString(feedbackFile, line + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(x, 204, null);
    }

    /** Sliding window: true and counted while fewer than {@code max} fell in the last {@code window} ms. */
    private static boolean allow(Map<String, Deque<Long>> log, String addr, int max, long window, long now) {
        Deque<Long> times = log.computeIfAbsent(addr, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= window) times.pollFirst();
        if (times.size() >= max) return false;
        times.addLast(now);
        return true;
    }

    private static JsonObject body(HttpExchange x) throws IOException {
        return JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String query(HttpExchange x, String key) {
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(key)) return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("no " + key);
    }

    private static void send(HttpExchange x, int code, JsonObject o) throws IOException {
        byte[] b = o == null ? new byte[0] : o.toString().getBytes(StandardCharsets.UTF_8);
        if (o != null) x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Path.of(args.length > 1 ? args[1] : "presence-feedback.jsonl");
        Set<UUID> owners = new HashSet<>();
        for (int i = 2; i < args.length; i++) owners.add(UUID.fromString(args[i]));
        PresenceService s = new PresenceService(port, file, owners);
        System.out.println("Presence service at " + s.url() + " (start the client with -D" + "vantage.presence=" + s.url()
            + "), feedback to " + file.toAbsolutePath());
    }
}
