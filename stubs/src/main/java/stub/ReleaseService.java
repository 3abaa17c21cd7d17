// Stand-in for the GitHub releases API: serves one jar file as the latest release of any repository.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Routes: GET /repos/&lt;owner&gt;/&lt;repo&gt;/releases/latest (the release: its tag and two assets, the jar
 * and its {@code .sha256}, each with name, size, updated_at, digest and browser_download_url, read from
 * the jar file at each request) and GET /&lt;owner&gt;/&lt;repo&gt;/releases/download/&lt;tag&gt;/&lt;asset&gt;
 * (the asset's bytes). With {@code wrongDigest} both the digest and the .sha256 asset promise the hash
 * of other bytes than the ones served.
 *
 * <p>Usage: {@code ReleaseService <jar> [port|0] [tag] [--wrong-digest]}.
 */
public final class ReleaseService {
    private final HttpServer http;
    private final Path jar;
    private final String tag;
    private final boolean wrongDigest;

    public ReleaseService(Path jar, int port, String tag, boolean wrongDigest) throws IOException {
        this.jar = jar;
        this.tag = tag;
        this.wrongDigest = wrongDigest;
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

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String[] p = x.getRequestURI().getPath().split("/");
            String name = jar.getFileName().toString();
            if (!x.getRequestMethod().equals("GET")) {
                send(x, 405, null, null);
            } else if (p.length == 6 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("latest")) {
                // Download links point back at this server through the request's Host header, not
                // at github.com as GitHub's own browser_download_url values do.
                String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/" + p[2] + "/" + p[3] + "/releases/download/" + tag + "/";
                byte[] bytes = Files.readAllBytes(jar);
                Instant updated = Files.getLastModifiedTime(jar).toInstant().truncatedTo(ChronoUnit.SECONDS);
                JsonArray assets = new JsonArray();
                assets.add(asset(name, bytes, updated, base));
                assets.add(asset(name + ".sha256", sidecar(bytes), updated, base));
                // The release carries only tag_name and assets, where GitHub's release object has
                // many more fields.
                JsonObject o = new JsonObject();
                o.addProperty("tag_name", tag);
                o.add("assets", assets);
                send(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
            } else if (p.length == 7 && p[3].equals("releases") && p[4].equals("download") && p[5].equals(tag)) {
                // The bytes come back directly with 200, where GitHub answers such a download with
                // a redirect to its file storage.
                if (p[6].equals(name)) send(x, 200, "application/java-archive", Files.readAllBytes(jar));
                else if (p[6].equals(name + ".sha256")) send(x, 200, "text/plain", sidecar(Files.readAllBytes(jar)));
                else send(x, 404, null, null);
            } else {
                send(x, 404, null, null);
            }
        }
    }

    private JsonObject asset(String name, byte[] bytes, Instant updated, String base) {
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        a.addProperty("size", bytes.length);
        a.addProperty("updated_at", updated.toString());
        a.addProperty("digest", "sha256:" + sha256(bytes, name.endsWith(".jar") && wrongDigest));
        a.addProperty("browser_download_url", base + name);
        return a;
    }

    /** The .sha256 asset: "&lt;hex&gt;  &lt;name&gt;", as sha256sum writes it. */
    private byte[] sidecar(byte[] bytes) {
        return (sha256(bytes, wrongDigest) + "  " + jar.getFileName() + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** SHA-256 of the bytes, or with {@code wrong} of the bytes and one more. */
    private static String sha256(byte[] bytes, boolean wrong) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            if (wrong) md.update((byte) 0);
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b == null ? -1 : b.length);
        if (b != null) try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    public static void main(String[] args) throws IOException {
        Path jar = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String tag = args.length > 2 && !args[2].startsWith("--") ? args[2] : jar.getFileName().toString().replaceFirst("\\.jar$", "");
        boolean wrong = Arrays.asList(args).contains("--wrong-digest");
        ReleaseService s = new ReleaseService(jar, port, tag, wrong);
        System.out.println(s.url());
    }
}
