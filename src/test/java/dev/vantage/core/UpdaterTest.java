/*
 * Two mod jars are packed once from the compiled classes: the running build, and a release that
 * differs only by a release.txt entry. Each test works on copies of them in its own temporary
 * folder. Most tests start the game in a separate JVM through Game, which feeds commands on
 * standard input, collects all output on a reader thread, and points the game at a local
 * ReleaseService through system properties. The assertions then compare the jars on disk byte for
 * byte against the two originals. The tests cover offering and installing the update on the title,
 * rejecting a bad digest, swapping at the next start, rolling back, the relaunch helper, and the
 * settings page's digest check.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ReleaseService;

/** The update against the stand-in release service: offered on the title, refused on a wrong digest, swapped in at the next start. */
class UpdaterTest {
    static Path built, release;
    /**
     * Fresh per test; it holds vantage.jar, the staged vantage.jar.new and the game folder passed
     * as vantage.gameDir.
     */
    @TempDir Path dir;

    /** The running build and a newer release, both packed from the compiled mod as its jar is. */
    @BeforeAll
    static void jars(@TempDir Path jars) throws Exception {
        // No note, so this jar and the release always differ in content and assertArrayEquals can
        // tell which one ended up in place.
        built = modJar(jars.resolve("built.jar"), null);
        release = modJar(jars.resolve("vantage-1.0.1.jar"), "v1.0.1");
    }

    @Test
    void theTitleOffersTheNewerBuildAndItsButtonInstallsIt() throws Exception {
        Path jar = live();
        // The last argument is false here, while the digest test passes true and sees the download
        // refused.
        ReleaseService service = new ReleaseService(release, 0, "v1.0.1", false);
        try (Game g = new Game(jar, service)) {
            g.send(":click 208 170");   // terms confirmed: the update check starts and the world is joined
            g.until(":screen", "[screen] ");
            // Back to the title screen, unless the check beat the join and the offer is up already.
            if (!g.out.toString().contains("UpdateScreen")) g.send(":title");
            g.until(":screen", "[screen] dev.vantage.gui.UpdateScreen");
            // Each drawn text appears in the output as "x,y  text", so every screen dump adds
            // another match for the button.
            Matcher b = Pattern.compile("(\\d+),(\\d+)  Update\n").matcher(g.out);
            int x = 0, y = 0;
            while (b.find()) { x = Integer.parseInt(b.group(1)); y = Integer.parseInt(b.group(2)); }   // the button is drawn last
            // The +2,+3 offset puts the click inside the drawn text rather than on its top-left
            // corner, as ClickGuiTest's click helper also does.
            g.send(":click " + (x + 2) + " " + (y + 3));
            g.until(":screen", "updated, restart the game");
        } finally {
            // Stopped in finally, so a timed-out wait does not leave the service running for later
            // tests.
            service.stop();
        }
        // These checks run after close() has waited for the game to exit, so the swap and the
        // pending-state write are finished.
        assertArrayEquals(Files.readAllBytes(release), Files.readAllBytes(jar));
        assertArrayEquals(Files.readAllBytes(built), Files.readAllBytes(Updater.prevJar(jar)));
        assertFalse(Files.exists(jar.resolveSibling("vantage.jar.new")));
        assertEquals("armed", Files.readAllLines(dir.resolve("game/config/vantage/update-pending")).get(0));
    }

    @Test
    void aReleaseWhoseDigestDoesNotMatchIsRefusedAndTheFileDeleted() throws Exception {
        // Here Updater is called directly in this JVM rather than through a Game process, so the
        // host is started here first.
        Host.start();
        Path jar = live();
        ReleaseService service = new ReleaseService(release, 0, "v1.0.1", true);
        // The property is cleared in finally, because later tests in this JVM would otherwise
        // fetch from a stopped service.
        System.setProperty("vantage.releases", latest(service));
        try {
            Updater.Release r = Updater.fetch(jar, 3);
            // A refused download returns null, and Updater.state() keeps the reason as text.
            assertNull(Updater.download(r, jar));
            assertEquals("download rejected: SHA-256 does not match the release", Updater.state());
        } finally {
            System.clearProperty("vantage.releases");
            service.stop();
        }
        // A rejected file must leave neither a staged jar behind nor any change to the live one.
        assertFalse(Files.exists(jar.resolveSibling("vantage.jar.new")));
        assertArrayEquals(Files.readAllBytes(built), Files.readAllBytes(jar));
    }

    @Test
    void theNextStartSwapsTheStagedJarInAndKeepsThePreviousOne() throws Exception {
        Path jar = live();
        ReleaseService service = new ReleaseService(release, 0, "v1.0.1", false);
        String out;
        try {
            // The first game only confirms the terms before close() ends its input. The second
            // start must find the release and put it in place before the game runs, as the
            // "fetching" line shows.
            try (Game first = new Game(jar, service)) { first.send(":click 208 170"); }
            // end() closes input at once, so this game just boots, does the start-time update work
            // and exits.
            try (Game next = new Game(jar, service)) { out = next.end(); }
        } finally {
            service.stop();
        }
        assertTrue(out.contains("fetching it before the game starts"), out);
        assertArrayEquals(Files.readAllBytes(release), Files.readAllBytes(jar));
        assertArrayEquals(Files.readAllBytes(built), Files.readAllBytes(Updater.prevJar(jar)));
        assertFalse(Files.exists(jar.resolveSibling("vantage.jar.new")));
    }

    @Test
    void aBuildThatNeverReachedTheTitleIsRolledBackAtTheNextStart() throws Exception {
        Path jar = Files.copy(release, dir.resolve("vantage.jar")); // the update swapped in last time...
        Files.copy(built, Updater.prevJar(jar)); // ...with the build before it kept
        Path state = Files.createDirectories(dir.resolve("game/config/vantage"));
        Files.writeString(state.resolve("update-pending"), "booting\n?\n?\n"); // its first boot never got to the title
        ReleaseService service = new ReleaseService(release, 0, "v1.0.1", false);
        String out;
        try (Game g = new Game(jar, service)) {
            out = g.end();
        } finally {
            service.stop();
        }
        // With the state still at "booting", the start restores the kept jar and then deletes the
        // pending file.
        assertTrue(out.contains("going back to the previous jar"), out);
        assertArrayEquals(Files.readAllBytes(built), Files.readAllBytes(jar));
        assertFalse(Files.exists(state.resolve("update-pending")));
    }

    @Test
    void theRelaunchHelperSwapsTheJarOnceTheGameHasExitedAndStartsTheGameAgain() throws Exception {
        // The staged jar sits next to the live one under the name the updater uses for it.
        Path jar = live(), fresh = Files.copy(release, dir.resolve("vantage.jar.new"));
        // The helper and the game it relaunches both use this JVM's java binary and class path.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString(), cp = System.getProperty("java.class.path");
        // Taken before the one-second process starts, so a copy made after that process exits is
        // stamped at least start + 1000 ms.
        long start = System.currentTimeMillis();
        Process game = new ProcessBuilder("sleep", "1").start(); // the game, closing
        // The helper gets the pid to wait on, the live jar, the staged jar and the folder, in that
        // order.
        Process helper = new ProcessBuilder(java, "-cp", cp, Relaunch.class.getName(), String.valueOf(game.pid()),
            jar.toString(), fresh.toString(), dir.toString()).redirectErrorStream(true).start();
        // Closing the writer ends the list of command-line parts, one part per line.
        try (Writer w = new OutputStreamWriter(helper.getOutputStream(), StandardCharsets.UTF_8)) { // its command line, a part a line
            // The relaunched game gets its own game folder under dir, where no terms have been
            // confirmed yet.
            for (String part : new String[]{java, "-Dvantage.gameDir=" + dir.resolve("game"), "-cp", cp, "net.minecraft.client.main.Main"})
                w.write(part + "\n");
        }
        // This read blocks until the helper's output closes, which only happens after the
        // relaunched game has also finished writing.
        String out = new String(helper.getInputStream().readAllBytes(), StandardCharsets.UTF_8); // the game it started writes here too
        assertTrue(helper.waitFor(60, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(release), Files.readAllBytes(jar));
        // Example: with start at t, "sleep 1" exits at about t + 1000 ms, so a modification time
        // at or after that shows the swap waited for the exit.
        assertTrue(Files.getLastModifiedTime(jar).toMillis() >= start + 1000, "copied after the game exited");
        // The relaunched game, with unconfirmed terms in its fresh folder, prints this line when
        // it boots.
        assertTrue(out.contains("Terms: not confirmed, Vantage is off until you confirm"), out); // the game booted again
    }

    @Test
    void theSettingsPageComparesThisJarWithTheReleaseDigest() throws Exception {
        Path jar = Files.copy(built, dir.resolve("vantage.jar")); // installed after the release: nothing newer to offer
        // The service offers the very bytes of the installed jar, so its digest matches and
        // nothing newer is found.
        ReleaseService service = new ReleaseService(built, 0, "v1.0.0", false);
        try (Game g = new Game(jar, service)) {
            g.send(":click 208 170"); // terms confirmed: the update check runs
            g.until(":screen", "[host] joined");
            g.send(":key RIGHT_SHIFT");
            g.until(":screen", "78,136  Settings"); // the menu has slid into place
            Thread.sleep(200);
            // "Settings" is drawn at 78,136; adding 2 and 3 gives the click at 80,139.
            g.send(":click 80 139");
            g.until(":screen", "The menu key, the look, updates and sharing");
            Thread.sleep(200);
            g.send(":click 359 209"); // the foot of the scrollbar: the end of the page
            // This text appears only after the page has compared the local jar's digest with the
            // one served for v1.0.0.
            g.until(":screen", "matches release v1.0.0");
        } finally {
            service.stop();
        }
    }

    /** A copy of the built jar, a day old, in this test's folder. */
    private Path live() throws IOException {
        Path jar = Files.copy(built, dir.resolve("vantage.jar"));
        // 86,400 seconds puts the modification time 24 hours back.
        Files.setLastModifiedTime(jar, FileTime.from(Instant.now().minusSeconds(86_400)));
        return jar;
    }

    private static String latest(ReleaseService service) {
        // The endpoint the updater queries for the newest release, served from the local service's
        // base URL.
        return service.url() + "/repos/" + Updater.REPO + "/releases/latest";
    }

    /** The compiled mod without the stand-in, as the build packs its jar; a release carries a note more. */
    private static Path modJar(Path to, String note) throws Exception {
        // The folder or jar that Updater's classes were loaded from; the walk below expects a
        // folder of compiled classes.
        Path classes = Path.of(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(to)); Stream<Path> all = Files.walk(classes)) {
            for (Path f : all.filter(Files::isRegularFile).toList()) {
                // Zip entry names need '/' separators whatever the platform uses.
                String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
                // Game, library and stub classes on the test class path are left out, so only the
                // mod's own classes are packed.
                if (name.matches("(net/minecraft|com/mojang|net/fabricmc|net/caffeinemc|stub)/.*")) continue;
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(f, zip);
            }
            // Only the release gets this extra entry, which is what makes its bytes, and so its
            // digest, differ from the build.
            if (note != null) {
                zip.putNextEntry(new ZipEntry("release.txt"));
                zip.write(note.getBytes(StandardCharsets.UTF_8));
            }
        }
        return to;
    }

    /** The start in its own JVM with the jar first on the class path, fed a line at a time. */
    private final class Game implements AutoCloseable {
        final Process p;
        final Writer in;
        /**
         * A StringBuffer, because the reader thread appends while the test thread searches it.
         */
        final StringBuffer out = new StringBuffer();
        final Thread reader;

        Game(Path jar, ReleaseService service) throws IOException {
            // The jar comes first on the class path, so its classes win over the same classes
            // compiled for the tests.
            p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dvantage.gameDir=" + dir.resolve("game"), "-Dvantage.releases=" + latest(service),
                "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .redirectErrorStream(true).start();
            in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
            // Draining the output on its own thread keeps the game from blocking on a full pipe
            // while the test waits.
            reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) out.append(l).append('\n');
                } catch (IOException ignore) {}
            });
            reader.start();
        }

        void send(String line) throws IOException {
            in.write(line + "\n");
            // Without the flush, a command could sit in the writer's buffer and the game would
            // never see it.
            in.flush();
        }

        /** Sends the line every 100 ms until the output holds the text. */
        void until(String line, String text) throws Exception {
            // The command is sent again every 100 ms, about 200 times within the 20 s limit, so a
            // dump taken before the screen changed is followed by fresh ones.
            for (long end = System.currentTimeMillis() + 20_000; !out.toString().contains(text); Thread.sleep(100)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no '" + text + "' in:\n" + out);
                send(line);
            }
        }

        /** The end of input; the whole output once the game (and any game it started) is done. */
        String end() throws Exception {
            // Closing input is the game's cue to finish. The reader is then joined so that output
            // written just before exit is in the buffer.
            in.close();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), out::toString);
            reader.join(60_000);
            return out.toString();
        }

        @Override
        public void close() throws Exception {
            // A game already ended through end() is not alive, so it is not waited on a second
            // time.
            if (p.isAlive()) end();
        }
    }
}
