package dev.vantage.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Keeps the mod current, fail-closed. It fetches the newest GitHub release, but it installs the
 * file ONLY when its SHA-256 matches the one the release promised: GitHub's per-asset digest, or
 * a {@code .sha256} asset published alongside the jar. The downloaded bytes are hashed and
 * compared, and on a mismatch the file is deleted. A release without a digest is never
 * installed automatically.
 *
 * <p>It only runs off a real jar file. On Windows a running jar may be locked, so when the move
 * fails a detached {@link Relaunch} helper (or, without a Java command, a cmd.exe retry loop)
 * swaps the file in once the game closes. Every install keeps the previous jar as
 * {@code .prev}, and a guard marker watches the first boot after each update: if that launch
 * never reached the title screen, the next one goes back to the previous build (see
 * {@link #launchGuard}).
 */
public final class Updater {

    public static final String REPO = "sample-author/vantage";
    /** The latest-release endpoint; the system property vantage.releases points it elsewhere. */
    private static final String API = "https://api.github.com/repos/" + REPO + "/releases/latest";
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());
    /** Environment variable set on a game started by {@link #relaunch}. */
    public static final String RELAUNCHED = "VANTAGE_RELAUNCHED";

    /** A parsed GitHub release, digest included so the download can prove its bytes. */
    public record Release(String tag, String url, long size, Instant uploaded, String name,
                          String digest, String digestUrl) {
        /** True when there is anything to verify the download against at all. */
        public boolean verifiable() { return digest != null || digestUrl != null; }
    }

    /** Set by the background check; read by the menu card. Null = none known (dev, offline, or
     *  already on the newest build). */
    private static volatile Release newer;
    /** The digest and tag the release promised, kept so the verify line can compare the
     *  running jar's hash against it. */
    private static volatile String releaseDigest;
    private static volatile String releaseTag;
    /** What the last check or update did, for the card. */
    private static volatile String state = "";
    /** True while an update is being fetched: ignore repeat presses. */
    private static volatile boolean busy;
    /** Whether the first-run prompt has fired this session. */
    private static boolean asked;
    /** Status when a staged download is still held by the running game. */
    public static final String HELD = "already downloaded: close the game, the update installs when it closes";

    public static Release pending() { return newer; }
    public static void testPending(Release r) { newer = r; }
    public static String state() { return statusLine(); }
    public static boolean busy() { return busy; }
    public static boolean asked() { return asked; }
    public static void markAsked() { asked = true; }

    /** The jar this mod is running from, when that is a real file (null under a dev tree). */
    public static Path jar() {
        Optional<ModContainer> mine = FabricLoader.getInstance().getModContainer("vantage");
        if (mine.isEmpty()) return null;
        List<Path> paths = mine.get().getOrigin().getPaths();
        if (paths.isEmpty()) return null;
        Path p = paths.get(0);
        return Files.isRegularFile(p) && p.toString().endsWith(".jar") ? p : null;
    }

    /** Newer only when the uploaded build is more than two minutes past this jar. */
    public static boolean newer(Instant uploaded, Instant local) {
        // Newer only with more than 120 seconds of slack. With the jar modified at 12:00:00, an
        // upload at 12:02:00 is not newer and one at 12:02:01 is.
        return uploaded.isAfter(local.plusSeconds(120));
    }

    /**
     * Looks up the latest release. {@code timeoutSeconds} bounds the connect; the whole request
     * gets two seconds more. Nothing is fetched when {@link Terms} is off.
     */
    public static Release fetch(Path jar, int timeoutSeconds) {
        if (Terms.off()) return null;
        try {
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(timeoutSeconds))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            // The whole request is allowed two seconds past the connect limit: 6 gives an 8-second
            // request.
            HttpRequest req = HttpRequest.newBuilder(URI.create(System.getProperty("vantage.releases", API)))
                    .timeout(Duration.ofSeconds(timeoutSeconds + 2))
                    .header("Accept", "application/vnd.github+json")
                    .header("User-Agent", "Vantage-updater")
                    .GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Only a 200 body is parsed; any other code is shown on the card as it came.
            if (res.statusCode() != 200) {
                state = "GitHub answered " + res.statusCode();
                return null;
            }
            // The jar's modification time stands for this build's age. Off Windows, swapRaw resets
            // it to the install time.
            Instant local = Files.getLastModifiedTime(jar).toInstant();
            return parse(res.body(), local);
        } catch (Exception e) {
            state = "check failed: " + e.getClass().getSimpleName();
            Vantage.LOG.info("Update check skipped: {}", e.toString());
            return null;
        }
    }

    /** The sha256 of an asset digest as GitHub publishes it ("sha256:&lt;64 hex&gt;"), or null. */
    public static String parseDigest(String digest) {
        if (digest == null) return null;
        String d = digest.trim().toLowerCase(Locale.ROOT);
        if (!d.startsWith("sha256:")) return null;
        // Drops the 7 characters of "sha256:" and keeps only an exact 64-digit lowercase hex
        // value.
        d = d.substring(7);
        return d.matches("[0-9a-f]{64}") ? d : null;
    }

    /** The first 64-hex token in a sidecar file ("&lt;hex&gt;" or "&lt;hex&gt;  name"), or null. A hex
     *  run only counts when it is exactly 64 long, so a longer run never yields a prefix. */
    public static String parseSidecar(String body) {
        if (body == null) return null;
        // The look-behind and look-ahead reject a hex run that touches more hex digits. A 65-digit
        // run yields nothing rather than its first 64.
        Matcher m = Pattern.compile("(?<![0-9a-fA-F])[0-9a-fA-F]{64}(?![0-9a-fA-F])").matcher(body);
        return m.find() ? m.group().toLowerCase(Locale.ROOT) : null;
    }

    public static Release parse(String json, Instant local) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        String tag = root.has("tag_name") ? root.get("tag_name").getAsString() : "?";
        // Only the first .jar asset decides the result: the method returns inside the loop, so
        // later jars are never looked at.
        for (JsonElement a : root.getAsJsonArray("assets")) {
            JsonObject asset = a.getAsJsonObject();
            String name = asset.get("name").getAsString();
            if (!name.endsWith(".jar")) continue; // the release also carries the .sha256 sidecar
            Instant up = Instant.parse(asset.get("updated_at").getAsString());
            String digest = null;
            // A digest that is absent, JSON null or not in the "sha256:" form leaves digest null.
            // The release is then verifiable only through a sidecar asset.
            if (asset.has("digest") && !asset.get("digest").isJsonNull()) {
                digest = parseDigest(asset.get("digest").getAsString());
            }
            String sideUrl = null;
            // The sidecar must be named exactly as the jar plus ".sha256". With several such
            // assets, the last one listed wins.
            for (JsonElement b : root.getAsJsonArray("assets")) {
                JsonObject o = b.getAsJsonObject();
                if (o.get("name").getAsString().equals(name + ".sha256")) {
                    sideUrl = o.get("browser_download_url").getAsString();
                }
            }
            // Recorded even when the release is not newer, so the verify line can compare the
            // running jar against the latest release's digest.
            releaseDigest = digest;
            releaseTag = tag;
            // Null when the upload is not newer; a non-null result may still be unverifiable.
            Release r = newer(up, local) ? new Release(tag, asset.get("browser_download_url")
                    .getAsString(), asset.get("size").getAsLong(), up, name, digest, sideUrl) : null;
            if (r == null) {
                state = "up to date";
            } else if (!r.verifiable()) {
                state = "newer build from " + WHEN.format(up) + ", but the release has no SHA-256, so it is not installed automatically";
                Vantage.LOG.warn("Update {} has no digest and no .sha256 asset: not installing it automatically", tag);
            } else {
                state = "newer build from " + WHEN.format(up);
            }
            return r;
        }
        state = "no jar in the release";
        return null;
    }

    // ---- the swap: staged download, verification, rollback, guard, relaunch ---------------

    private static volatile Path testDir;

    /** Redirects the state files (guard marker, rollback note) to a scratch dir, for tests. */
    public static void testDir(Path dir) {
        testDir = dir;
    }

    static Path stateDir() {
        return testDir != null ? testDir : FabricLoader.getInstance().getConfigDir().resolve("vantage");
    }

    /** The previous build's jar, kept beside the live one for one rollback. */
    public static Path prevJar(Path jar) { return jar.resolveSibling(jar.getFileName() + ".prev"); }

    /** A staged download's digest sidecar, beside its `.new` jar. */
    public static Path sidecar(Path fresh) { return fresh.resolveSibling(fresh.getFileName() + ".sha256"); }

    /** SHA-256 of a file as lowercase hex. */
    public static String sha256(Path f) throws IOException {
        try (InputStream in = Files.newInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            // read() returns -1 at the end. It returns 0 only for an empty buffer, which this 64
            // KiB buffer never is.
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // SHA-256 is in every JRE
        }
    }

    /**
     * Compares a staged file's bytes against the expected digest. On a match the digest is
     * written as the file's sidecar and the file is returned; on a mismatch (or a missing
     * expectation) the file is deleted and null is returned. The {@link #prepareSwap} gate
     * trusts only this sidecar, so a pre-planted "fresh" jar cannot pass it.
     */
    public static Path accept(Path fresh, String expected) {
        try {
            if (expected == null) {
                state = "no SHA-256 to check the download against, not installed";
                Vantage.LOG.warn("Update download has no digest to check against: deleted, not installing");
            } else {
                String got = sha256(fresh);
                if (got.equals(expected)) {
                    // Written as "<hex>  name", the form parseSidecar reads back. This file is
                    // what later proves the staged jar.
                    Files.writeString(sidecar(fresh), got + "  " + fresh.getFileName() + "\n");
                    Vantage.LOG.info("Update download verified (sha256 {})", got.substring(0, 12));
                    return fresh;
                }
                state = "download rejected: SHA-256 does not match the release";
                Vantage.LOG.warn("Update download rejected: sha256 {} but the release says {}",
                        got.substring(0, 12), expected.substring(0, 12));
            }
        } catch (IOException e) {
            state = "download could not be verified: " + e.getClass().getSimpleName();
            Vantage.LOG.warn("Update verification failed", e);
        }
        // Every failure path ends here, so neither a rejected jar nor a sidecar for it is left
        // behind.
        try { Files.deleteIfExists(fresh); Files.deleteIfExists(sidecar(fresh)); } catch (IOException ignore) {}
        return null;
    }

    /** True when {@code fresh} still passes {@link #accept}: the recorded digest equals its
     *  bytes now. Gates {@link #prepareSwap} and {@link #leftover} against a pre-planted or
     *  tampered file. */
    public static boolean verifiedFresh(Path fresh) {
        try {
            // Both the staged jar and its sidecar must exist. A jar without its sidecar never
            // passes, whatever its contents.
            if (!Files.isRegularFile(fresh) || !Files.isRegularFile(sidecar(fresh))) return false;
            String want = parseSidecar(Files.readString(sidecar(fresh)));
            // Re-hashes the file now, so bytes changed after accept no longer match the recorded
            // digest.
            return want != null && want.equals(sha256(fresh));
        } catch (Exception e) {
            return false;
        }
    }

    /** Fetches the release's .sha256 asset and reads the digest from it, or null. */
    private static String fetchSidecar(String url) {
        if (Terms.off()) return null;
        try {
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "Vantage-updater").GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // A sidecar body of 2000 characters or more is refused outright. The resulting null
            // digest makes accept delete the download.
            return res.statusCode() == 200 && res.body().length() < 2000
                    ? parseSidecar(res.body()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the new jar beside the live one as {@code name.jar.new}, then verifies it against
     * the release's SHA-256 ({@link #accept}). A file that does not verify is deleted and this
     * returns null, so an unverified download never stays beside the mods.
     */
    public static Path download(Release r, Path jar) {
        if (Terms.off()) return null; // re-checked here, at every entry path
        if (!r.verifiable()) {
            state = "the release has no SHA-256, not installed automatically";
            return null;
        }
        Path fresh = jar.resolveSibling(jar.getFileName() + ".new");
        try {
            // A staged file that cannot be deleted is usually still held by a pending swap.
            try {
                // AccessDeniedException is a subclass of FileSystemException. It must be told
                // apart first, or a denied delete would be reported as a waiting swap.
                Files.deleteIfExists(fresh);
            } catch (FileSystemException held) {
                if (held instanceof AccessDeniedException) {
                    // Denied access is a real failure, not a swap waiting for the game to close.
                    state = "download failed: cannot replace the old download ("
                            + held.getClass().getSimpleName() + ")";
                    Vantage.LOG.warn("Update download failed", held);
                    return null;
                }
                state = HELD;
                Vantage.LOG.info("Update already downloaded and waiting for the game to close ({})",
                        held.getClass().getSimpleName());
                return null;
            }
            Files.deleteIfExists(sidecar(fresh)); // a stale sidecar must never vouch for the new file
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(r.url()))
                    .timeout(Duration.ofMinutes(3))
                    .header("User-Agent", "Vantage-updater").GET().build();
            // The body is written to the staged path whatever the status code. The delete at the
            // end removes a non-200 body.
            HttpResponse<Path> res = http.send(req, HttpResponse.BodyHandlers.ofFile(fresh));
            if (res.statusCode() == 200) {
                // The asset's own digest is preferred. The sidecar is fetched only without it, and
                // a failed fetch gives null, so accept rejects the file.
                String expected = r.digest() != null ? r.digest() : fetchSidecar(r.digestUrl());
                return accept(fresh, expected);
            }
            state = "download failed (" + res.statusCode() + ")";
        } catch (Exception e) {
            state = "download failed: " + e.getClass().getSimpleName();
            Vantage.LOG.warn("Update download failed", e);
        }
        // Only the jar is removed here. The sidecar was deleted before the download, and accept
        // creates one only on a match.
        try { Files.deleteIfExists(fresh); } catch (IOException ignore) {}
        return null;
    }

    /** Removes a staged jar and its sidecar. */
    public static void cleanStale(Path jar) {
        Path fresh = jar.resolveSibling(jar.getFileName() + ".new");
        try { Files.deleteIfExists(fresh); Files.deleteIfExists(sidecar(fresh)); } catch (IOException ignore) {}
    }

    /** Kicks off a background release check for the card. Nothing is checked without a real
     *  jar (a dev run) or when {@link Terms} is off. */
    public static void check() {
        Path jar = jar();
        if (jar == null || Terms.off()) return;
        // A 6-second connect limit, so 8 seconds for the whole request. A failed or skipped check
        // leaves newer null.
        Thread t = new Thread(() -> newer = fetch(jar, 6), "Vantage update check");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Downloads and applies the pending update on a background thread, with the feedback on
     * the card. States: downloading, then the result of {@link #swap} or the failure.
     */
    public static void update() {
        Release r = newer;
        Path jar = jar();
        // Returns quietly with nothing pending, under a dev run, or while an update is already
        // running.
        if (r == null || jar == null || busy) return;
        if (!r.verifiable()) { // the check never arms this, but the gate is the security boundary
            state = "the release has no SHA-256, not installed automatically";
            return;
        }
        busy = true;
        state = "downloading";
        Thread t = new Thread(() -> {
            try {
                Path fresh = download(r, jar);
                // download has already put its reason in state; busy is still cleared by the
                // finally.
                if (fresh == null) return;
                state = swap(fresh, jar);
                // Cleared only after a swap that did not throw. After a failure the release stays
                // pending, so the card can try again.
                newer = null;
            } catch (Exception e) {
                state = "update failed: " + e.getClass().getSimpleName();
                Vantage.LOG.warn("Update failed", e);
            } finally {
                busy = false;
            }
        }, "Vantage update");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Checks the staged file, copies the live jar to {@code jar.prev} (for one rollback), then
     * arms the guard to watch the next boot. Throws before touching anything if the staged file
     * is unverified.
     */
    public static void prepareSwap(Path fresh, Path jar) throws IOException {
        // Verification comes first, so an unverified file leaves the live jar, the .prev copy and
        // the marker untouched.
        if (!verifiedFresh(fresh)) throw new IOException("update file is not verified, refusing to install it");
        // The marker names both the old and the new build's hash.
        String oldSha = "?";
        if (Files.isRegularFile(jar)) {
            // Overwrites any earlier .prev, so only the build just before this update can be
            // restored.
            Files.copy(jar, prevJar(jar), StandardCopyOption.REPLACE_EXISTING);
            // Stays "?" when there is no live jar to copy or hash.
            oldSha = sha256(jar);
        }
        // The new build's hash comes from the sidecar, which verifiedFresh has just matched
        // against the file.
        arm(oldSha, parseSidecar(Files.readString(sidecar(fresh))));
    }

    /** {@link #prepareSwap} plus the raw {@link #swapRaw} move plus sidecar cleanup. */
    public static String swap(Path fresh, Path jar) throws IOException {
        prepareSwap(fresh, jar);
        String r = swapRaw(fresh, jar);
        // Runs after the move. On the Windows helper paths the staged jar may still wait to be
        // moved; without its sidecar, verifiedFresh no longer accepts it.
        Files.deleteIfExists(sidecar(fresh));
        return r;
    }

    /**
     * Moves the new jar over the live one, by the best the OS allows, and returns the status to
     * show. Off Windows it is an atomic move with a fresh modification time. On Windows a plain
     * move is tried first; when the running jar is locked, a detached {@link Relaunch} helper
     * or, with no Java command known, a cmd.exe retry loop swaps it in after the game closes.
     */
    public static String swapRaw(Path fresh, Path jar) throws IOException {
        if (!windows()) {
            // REPLACE_EXISTING with ATOMIC_MOVE replaces the live jar in one step, so the old file
            // is never missing.
            Files.move(fresh, jar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // The install time becomes the jar's age, so the next check compares the upload
            // against when the jar was installed.
            Files.setLastModifiedTime(jar, FileTime.from(Instant.now()));
            return "updated, restart the game";
        }
        try {
            // Non-atomic: on Windows the move may be refused for a locked file.
            Files.move(fresh, jar, StandardCopyOption.REPLACE_EXISTING);
            return "updated, restart the game";
        } catch (IOException locked) {
            Optional<String> javaCommand = ProcessHandle.current().info().command();
            if (javaCommand.isPresent()) {
                // The helper class is loaded from the new jar itself. It gets this game's pid, the
                // live and staged paths and the working directory.
                ProcessBuilder pb = new ProcessBuilder(javaCommand.get(), "-cp", fresh.toString(),
                        Relaunch.class.getName(), String.valueOf(ProcessHandle.current().pid()),
                        jar.toString(), fresh.toString(), System.getProperty("user.dir"));
                // The helper's output goes nowhere, so nothing keeps a pipe open to this process.
                pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                Process helper = pb.start();
                // Closing the helper's input leaves no pipe between the two processes.
                helper.getOutputStream().close();
                return "downloaded, swaps in when you close the game";
            }
            // 720 tries, 5 seconds apart, is one hour of retries. The loop exits at the first move
            // that succeeds.
            String cmd = "for /l %i in (1,1,720) do (move /y \"" + fresh + "\" \"" + jar
                    + "\" >nul 2>&1 && exit || timeout /t 5 /nobreak >nul)";
            new ProcessBuilder("cmd.exe", "/c", cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return "downloaded, swaps in when you close the game";
        }
    }

    // ---- the liftoff guard: fail closed, one rollback ------------------------------------

    /** What the start-of-boot guard found.
     *  NONE     = no marker: nothing pending.
     *  WATCHING = this is the first boot after an update.
     *  ROLLBACK = the updated build booted before and never reached the title screen. */
    public enum Guard { NONE, WATCHING, ROLLBACK }

    private static Path marker() { return stateDir().resolve("update-pending"); }

    private static void arm(String oldSha, String newSha) throws IOException {
        Files.createDirectories(stateDir());
        // Three lines: the phase word, the old build's hash, the new build's hash.
        Files.writeString(marker(), "armed\n" + oldSha + "\n" + newSha + "\n");
    }

    /** The marker's phase word alone ("armed", "booting"), or empty when there is no marker or
     *  it cannot be read. Never throws. */
    public static String guardPhase() {
        try {
            // An empty marker file makes get(0) throw, and that reads as no marker.
            return Files.isRegularFile(marker()) ? Files.readAllLines(marker()).get(0) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs once at boot. {@code armed} = an update happened: re-mark as booting and watch it.
     * Any other phase = a boot after the update never reached the title: roll back. No marker,
     * or any failure here, means nothing to do.
     */
    public static Guard launchGuard() {
        try {
            String phase = guardPhase();
            if (phase.isEmpty()) return Guard.NONE;
            // The first boot after a swap finds "armed" and turns it into "booting". Only
            // reachedTitle removes "booting", so a second boot that still finds it rolls back.
            if (phase.equals("armed")) {
                List<String> lines = Files.readAllLines(marker());
                // Missing hash lines are carried over as "?".
                Files.writeString(marker(), "booting\n" + (lines.size() > 1 ? lines.get(1) : "?") + "\n"
                        + (lines.size() > 2 ? lines.get(2) : "?") + "\n");
                return Guard.WATCHING;
            }
            // Any phase other than "armed", including an unknown word, means rollback.
            return Guard.ROLLBACK;
        } catch (Exception e) {
            // An unreadable or unwritable marker gives NONE, not ROLLBACK.
            return Guard.NONE;
        }
    }

    private static volatile boolean titleSeen;

    /** Unit-test seam: reachedTitle acts once per process; a test that walks several updates
     *  per JVM must re-arm it. */
    public static void testResetTitle() { titleSeen = false; }

    /**
     * Called when the title screen is reached: the updated build booted, so a booting marker
     * is cleared and that update is kept.
     */
    public static void reachedTitle() {
        // Acts once per process; later title screens in the same session do nothing.
        if (titleSeen) return;
        titleSeen = true;
        try {
            // Only a "booting" marker is cleared. An "armed" marker from a swap made this session
            // stays for the next boot.
            if (guardPhase().equals("booting")) {
                Files.deleteIfExists(marker());
                Vantage.LOG.info("First launch after the update reached the title screen: the new build is kept");
            }
        } catch (IOException e) {
            Vantage.LOG.warn("Could not clear the update marker", e);
        }
    }

    /**
     * Stages the previous jar as {@code name.jar.new} after a build that never reached the
     * title, clears the marker and leaves a note for the next launch. Null when there is no
     * usable previous jar or the copy fails.
     */
    public static Path prepareRollback(Path jar) {
        try {
            // The marker goes first, so a rollback that fails below is not retried: the next boot
            // finds no marker.
            Files.deleteIfExists(marker());
            Path prev = prevJar(jar);
            if (!Files.isRegularFile(prev)) {
                Vantage.LOG.warn("Update did not start and there is no previous jar to go back to");
                return null;
            }
            // The previous jar must at least carry fabric.mod.json before it is staged.
            try (ZipFile zip = new ZipFile(prev.toFile())) {
                if (zip.getEntry("fabric.mod.json") == null) {
                    Vantage.LOG.warn("Previous jar is not a mod jar, not rolling back");
                    return null;
                }
            }
            Path fresh = jar.resolveSibling(jar.getFileName() + ".new");
            Files.copy(prev, fresh, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(stateDir().resolve("update-note.txt"),
                    "rolled back to the previous build: the updated one did not reach the title screen\n");
            Vantage.LOG.warn("The updated build never reached the title screen: going back to the previous jar");
            return fresh;
        } catch (Exception e) {
            Vantage.LOG.warn("Rollback failed", e);
            return null;
        }
    }

    /** A staged download left from an earlier run, when it is a plausible mod jar newer than
     *  the live one and still matches its recorded digest; otherwise null. */
    public static Path leftover(Path jar) {
        Path fresh = jar.resolveSibling(jar.getFileName() + ".new");
        try {
            // A staged file under 100,000 bytes is not taken as a jar.
            if (!Files.isRegularFile(fresh) || Files.size(fresh) < 100_000) return null;
            // Strictly newer than the live jar, with no slack.
            if (!Files.getLastModifiedTime(fresh).toInstant()
                    .isAfter(Files.getLastModifiedTime(jar).toInstant())) return null;
            try (ZipFile zip = new ZipFile(fresh.toFile())) {
                if (zip.getEntry("fabric.mod.json") == null) return null;
            }
            // A modification time is not proof: the digest has to match as well.
            return verifiedFresh(fresh) ? fresh : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The one-line note left by a rollback, shown ahead of the current state. */
    private static volatile String note = "";

    /** Loads the note left by a rollback on the build that follows it: shown once, cleared. */
    public static void loadNote() {
        try {
            Path f = stateDir().resolve("update-note.txt");
            // Read once and deleted, so the note shows on one launch only.
            if (Files.isRegularFile(f)) { note = Files.readString(f).trim(); Files.deleteIfExists(f); }
        } catch (Exception ignore) {}
    }

    // ---- build verification: hash the running jar against the release's digest ----------

    /** The running jar's SHA-256: hashed once, off-thread, then published. Null until done;
     *  "unreadable" when it could not be read. */
    private static volatile String ownSha;
    private static boolean shaStarted;

    public static String ownSha() {
        Path jar = jar();
        if (jar == null) return null;
        // The first call starts the hash; callers poll and get null until the thread publishes it.
        if (!shaStarted) {
            shaStarted = true;
            Thread t = new Thread(() -> {
                try { ownSha = sha256(jar); } catch (Exception e) { ownSha = "unreadable"; }
            }, "Vantage hash");
            t.setDaemon(true);
            t.start();
        }
        return ownSha;
    }

    /** The verify line for the card: the running jar against what the release said this
     *  session (no jar, still hashing, no digest known, match, differ). */
    public static String verifyLine() {
        if (jar() == null) return "dev run, no jar to check";
        return describe(ownSha(), releaseDigest, releaseTag);
    }

    /** The pure face of the verify line, for the tests: the running jar's hash against the
     *  release's. */
    public static String describe(String own, String release, String tag) {
        if (own == null) return "hashing...";
        if (own.equals("unreadable")) return "could not read the jar";
        // Cut to at most 12 characters, so a shorter value such as a test string does not throw.
        String shortOwn = own.substring(0, Math.min(12, own.length()));
        if (release == null) {
            return "sha256 " + shortOwn + "  -  no release digest known "
                    + "(update check off, offline, or the release has none)";
        }
        return "sha256 " + shortOwn + (own.equals(release)
                ? "  -  matches release " + tag
                : "  -  differs from release " + tag + " (a newer or local build)");
    }

    /** The card's one status line: the rollback note and the latest state, whichever are set. */
    public static String statusLine() {
        // Note only, state only, or both joined: "rolled back...; up to date".
        return note.isEmpty() ? state : state.isEmpty() ? note : note + "; " + state;
    }

    /** The command that started this JVM, for starting it again. Off Windows it is read from
     *  /proc/self/cmdline; otherwise from ProcessHandle.Info, re-splitting a bare command line
     *  with {@link #splitWindows}. Empty = nothing to restart. */
    public static List<String> ownCommand() {
        // Linux: the kernel hands back the NUL-separated cmdline verbatim.
        if (!windows()) {
            try {
                String raw = Files.readString(Path.of("/proc/self/cmdline"), StandardCharsets.UTF_8);
                // Empty entries, including any empty argument, are dropped.
                List<String> parts = new ArrayList<>(List.of(raw.split("\0")));
                parts.removeIf(String::isEmpty);
                // Falls through to ProcessHandle when the cmdline holds one entry or none.
                if (parts.size() > 1) {
                    // The first entry is replaced by the full executable path when one is known.
                    ProcessHandle.current().info().command().ifPresent(c -> parts.set(0, c));
                    return parts;
                }
            } catch (Exception ignore) {
                // not procfs: fall through to ProcessHandle below
            }
        }
        ProcessHandle.Info info = ProcessHandle.current().info();
        Optional<String> cmd = info.command();
        if (cmd.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        // Structured arguments are preferred; the raw command line is split only without them.
        if (info.arguments().isPresent()) {
            out.add(cmd.get());
            out.addAll(List.of(info.arguments().get()));
            return out;
        }
        if (info.commandLine().isEmpty()) return List.of();
        List<String> parts = splitWindows(info.commandLine().get());
        if (parts.isEmpty()) return List.of();
        // The structured executable path replaces the first split token.
        parts.set(0, cmd.get()); // keep the structured executable path
        return parts;
    }

    public static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Splits a Windows command line into arguments by the Microsoft C runtime rules: spaces
     * and tabs outside quotes separate arguments; a double quote toggles quoting; 2n
     * backslashes before a quote become n backslashes and the quote toggles; 2n+1 become n
     * backslashes and a literal quote; backslashes not before a quote are literal. A quoted
     * empty argument is kept.
     */
    public static List<String> splitWindows(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        boolean have = false; // mid-token: a quote-opened empty argument survives
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == '\\') {
                int bs = 0;
                // Counts the whole backslash run, since its meaning depends on whether a quote
                // follows it.
                while (i < n && line.charAt(i) == '\\') { bs++; i++; }
                if (i < n && line.charAt(i) == '"') {
                    cur.append("\\".repeat(bs / 2));
                    // Example: 3 backslashes and a quote give one backslash and a literal quote; 2
                    // backslashes and a quote give one backslash and toggle quoting.
                    if (bs % 2 == 1) { cur.append('"'); i++; } else { inQuote = !inQuote; i++; }
                } else {
                    // Backslashes not followed by a quote stay as they are: C:\dir\ stays C:\dir\.
                    cur.append("\\".repeat(bs));
                }
                have = true;
                continue;
            }
            if (c == '"') {
                inQuote = !inQuote;
                // So a "" b splits into a, an empty argument, and b. Then a "b c" d\"e splits into
                // a, b c and d"e.
                have = true; // "" alone is an empty argument
                i++;
                continue;
            }
            if (!inQuote && (c == ' ' || c == '\t')) {
                if (have) { out.add(cur.toString()); cur.setLength(0); have = false; }
                i++;
                continue;
            }
            cur.append(c);
            have = true;
            i++;
        }
        // A final token is kept even when it is an empty quoted argument.
        if (have) out.add(cur.toString());
        return out;
    }

    /**
     * Launches {@code command} as a fresh game (inherited IO, same working directory, with
     * {@link #RELAUNCHED} set) and waits a short head-start: {@code true} when it is still
     * alive then.
     */
    public static boolean relaunch(List<String> command, long headStartSeconds) {
        if (command.isEmpty()) return false;
        try {
            ProcessBuilder pb = new ProcessBuilder(command)
                    .directory(Path.of(System.getProperty("user.dir")).toFile()).inheritIO();
            pb.environment().put(RELAUNCHED, "1");
            Process p = pb.start();
            // Still running at the end of the head start counts as success. A process that already
            // ended has an exit code to log.
            if (!p.waitFor(headStartSeconds, TimeUnit.SECONDS)) return true; // running: success
            Vantage.LOG.warn("Relaunched game ended at once with code {}", p.exitValue());
            return false;
        } catch (Exception e) {
            Vantage.LOG.warn("Could not start the game again", e);
            return false;
        }
    }

    private Updater() {}
}
