/*
 * Each test launches the client as its own Java process through start, picks a harness by a system
 * property and judges the run only by the merged output it logged. The @BeforeAll run feeds one
 * click to a fresh folder and leaves a config folder holding the stored terms answer. run copies
 * that config folder into a new folder for each test, so every harness starts past the terms
 * screen. The production checks call start on empty folders instead, so the terms screen comes up
 * again. start writes the given lines to the child's standard input, may pause before the last one
 * until the world is joined, then closes the input and waits up to 90 s.
 */
package dev.vantage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each harness started by its property, in its own JVM, with nothing on standard input, on a game folder whose terms
 * were confirmed on an earlier start: it makes its world (singleplayer on the stand-in server; the live-server test
 * joins the start's own), runs its script to its end and stops the client.
 */
class HarnessesTest {
    /** A game folder where a first start confirmed the terms on their screen. */
    private static Path confirmed;

    /**
     * Runs once before any test here, and must finish before run can copy from the confirmed
     * folder.
     */
    @BeforeAll
    static void confirmTheTerms() throws Exception {
        confirmed = Files.createTempDirectory("vantage-confirmed");
        // No properties and no pause; the one line fed is a click at 208,170, and the next
        // assertion checks that it left the stored answer behind.
        start(confirmed, "", 0, ":click 208 170");
        assertTrue(Files.exists(confirmed.resolve("config/vantage/terms-answer")));
    }

    @Test
    void featureShotsBuildTheirSceneAndLogTheCrosshairTheModulesAndTheFinds() throws Exception {
        String log = run("-Dvantage.shot=true", 0);
        // The swinging state may be any word, but the target must be field_ followed by digits, so
        // a run with nothing under the crosshair fails.
        assertTrue(Pattern.compile("ShotTest freecam on=true swinging=\\w+ target=field_\\d+").matcher(log).find(), log);
        assertTrue(log.contains("ShotTest module Storage ESP on=true"), log);
        assertTrue(log.contains("ShotTest find Storage "), log);
        // Anchored with $: after the new/old count line only stutter lines may come before the
        // stop line, and that stop line must end the log, with the newline the reader appends to
        // every line.
        assertTrue(Pattern.compile("ShotTest new=\\d+ old=\\d+\n(.* stutter .*\n)*\\[host] stopped\n$").matcher(log).find(), log);
    }

    @Test
    void cosmeticShotsDrawTheCatInItsOwnWorldAndAskForEachShot() throws Exception {
        // The shots go to a fresh temporary folder given as the property's value.
        String log = run("-Dvantage.kittyshot=" + Files.createTempDirectory("kitty"), 0);
        assertTrue(log.contains("[host] joined the singleplayer world kitty-test-"), log);
        for (String shot : List.of("back", "front", "side")) {
            // Group 1 is the count after quads, and each of the three shots must report more than
            // zero.
            var m = Pattern.compile("KittyShot: kitty-" + shot + "\\.png quads (\\d+)").matcher(log);
            assertTrue(m.find() && Integer.parseInt(m.group(1)) > 0, log);
        }
        assertTrue(log.contains("KittyShot: No screenshot: the stand-in host draws no frames"), log);
        assertTrue(log.endsWith("[host] stopped\n"), log);
    }

    @Test
    void menuShotsWalkTheVantageTitleWorldsServersAndSettingsBackToTheTitle() throws Exception {
        String log = run("-Dvantage.menu=true", 0);
        // These are contains checks, so the order of the five screens is not tested; the last one
        // is told apart only by its -again name.
        for (String shot : List.of("real-title on dev.vantage.gui.VantageTitleScreen", "real-worlds on dev.vantage.gui.VantageWorldsScreen",
                "real-servers on dev.vantage.gui.VantageServersScreen", "real-settings on dev.vantage.gui.ClickGui",
                "real-title-again on dev.vantage.gui.VantageTitleScreen"))
            assertTrue(log.contains("MenuShot " + shot), log);
        assertTrue(log.endsWith("[host] stopped\n"), log);
    }

    @Test
    void theOutlineVideoBuildsItsRoomAndSweepsEveryFrame() throws Exception {
        String log = run("-Dvantage.video=true", 0);
        assertTrue(log.contains("[server] teleported to 0.5 -60 -0.5"), log);
        // [1-9]\d* rejects a count of zero, so the outline must have been drawn in at least one of
        // the 320 frames.
        assertTrue(Pattern.compile("VideoShot: 320 frames, outline drawn [1-9]\\d* frames").matcher(log).find(), log); // on the crosshair's block
        assertTrue(log.endsWith("[host] stopped\n"), log);
    }

    @Test
    void thePerfRunBuildsItsSceneAndPrintsItsTable() throws Exception {
        String log = run("-Dvantage.perf=true", 0);
        // Any run of digits and dots after one or more spaces matches, so the table's column
        // padding does not matter.
        assertTrue(Pattern.compile("perf Storage ESP tick +[\\d.]+ ms").matcher(log).find(), log);
        assertTrue(log.contains("perf -- done, game alive: level=true player=true"), log);
    }

    @Test
    void theProductionCheckPassesARejectedTermsRunOnTheStandIn() throws Exception {
        // A new empty folder rather than a copy of the confirmed one, so the terms are asked again
        // and the second property answers them with a reject.
        String log = start(Files.createTempDirectory("vantage-prod"), "-Dvantage.prodtest=true -Dvantage.prodtest.terms=reject", 0);
        assertTrue(log.contains("PRODTEST terms reject: title is class_442, Vantage off: true, answer stored: false"), log);
        assertTrue(log.contains("PRODTEST terms reject: 0 packets in, 0 world joins, 0 modules on"), log);
        assertTrue(log.contains("PRODTEST world reached after 100 ticks with the terms rejected, stopping"), log);
    }

    @Test
    void theProductionCheckStopsAtTheFirstHookOnlyTheWovenGameRuns() throws Exception {
        // Also a fresh folder, this time answered with confirm, so the answer is stored and the
        // world is joined.
        String log = start(Files.createTempDirectory("vantage-prod"), "-Dvantage.prodtest=true -Dvantage.prodtest.terms=confirm", 0);
        assertTrue(log.contains("PRODTEST terms confirm: title is VantageTitleScreen, Vantage off: false, answer stored: true"), log);
        assertTrue(log.contains("[host] joined the singleplayer world prodtest"), log);
        // This failure line is the expected result: the run halts at this hook instead of reaching
        // a pass.
        assertTrue(log.contains("PRODTEST failed: the FOV mixin did not run"), log);
    }

    @Test
    void theSeedTestMeasuresTheFlatWorldsOresAndStopsWithoutAnEmeraldBiome() throws Exception {
        String log = run("-Dvantage.seedtest=123", 0);
        // Several FAIL lines are the expected outcome on this world, so the test pins them rather
        // than requiring passes.
        assertTrue(log.contains("SEED FAIL feature index upper -1 lower -1 (hardcoded 9 10)"), log);
        assertTrue(log.contains("SEED PASS 0 biomes carry ore_emerald, 0 differ from the module's list"), log);
        assertTrue(log.contains("SEED INFO coal inner 9x9 chunks: real 0, predicted 0,"), log);
        assertTrue(log.contains("SEED FAIL module draws 0 hidden + 0 visible coal"), log);
        assertTrue(log.contains("SEED FAIL no emerald biome within 6400 blocks"), log);
    }

    @Test
    void theSoundTestListensToEachSceneAndTotalsItsChecks() throws Exception {
        String log = run("-Dvantage.soundtest=1", 0);
        assertTrue(log.contains("SOUND INFO scene 18/18 slime farm listening 1 s"), log);
        assertTrue(log.contains("| cow farm | find: cow |"), log);
        assertTrue(Pattern.compile("SOUND INFO done: \\d+ passed, \\d+ failed").matcher(log).find(), log);
    }

    @Test
    void theLiveServerTestVisitsEverySiteOnTheStartsOwnServer() throws Exception {
        String log = run("-Dvantage.anti=base", 0);
        assertTrue(log.contains("ANTI base info connected"), log);
        assertTrue(log.contains("[server] not run by the stand-in (nor, unprinted, any later /execute): /execute in minecraft:overworld run tp @s 215 120 170 0 60"), log);
        assertTrue(log.contains("ANTI base nether BaseFinder_live_list = []"), log);
        assertTrue(log.contains("ANTI base info done"), log);
    }

    @Test
    void thePromoCaptureBuildsItsSiteShootsItsScenesAndEndsWithTheTitleTake() throws Exception {
        // the whole timeline ends the same way, after waiting 90 s for a villager's sound the stand-in server never plays
        String log = run("-Dvantage.promo=42 -Dvantage.promoonly=bf,t12", 0);
        // At least one view is required, because the leading [1-9] rejects zero.
        assertTrue(Pattern.compile("PROMO base finder: [1-9]\\d* views").matcher(log).find(), log);
        assertTrue(log.contains("PROMO shot bf-card"), log);
        assertTrue(log.contains("PROMO take 12-title 330 frames"), log);
        assertFalse(log.contains("PROMO donut tab"), log); // the header, footer and fake players went in
        assertTrue(log.endsWith("[host] stopped\n"), log);
    }

    @Test
    void theUiRigChecksTheTitleSeamsThenTheWorldSeamsSkippingTheMotionBlurHook() throws Exception {
        // A property with no = is set to the empty string, and that alone starts this harness.
        String log = run("-Dvantage.ui", 0);
        assertTrue(log.contains("UI PASS the update prompt opens on the title for a pending release"), log);
        assertTrue(log.contains("[host] joined the singleplayer world vantage-ui-"), log);
        assertTrue(log.contains("UI INFO the motion blur hook never ran: it needs the game's renderer"), log); // woven only
        assertTrue(log.contains("UI PASS singleplayer counts as alone only with rigAlone under the rig"), log);
        // Any number may pass, but none may fail.
        assertTrue(Pattern.compile("UI INFO done: \\d+ passed, 0 failed").matcher(log).find(), log);
        assertTrue(log.endsWith("[host] stopped\n"), log);
    }

    @Test
    void diagnosticsPrintThePerfTableAfterTenSeconds() throws Exception {
        // The click goes in at once; the pause then waits for the world join plus 10,200 ms, just
        // past the ten seconds, before :tick 1 is sent.
        String log = run("-Dvantage.prof=true", 10_200, ":click 208 170", ":tick 1");
        assertTrue(Pattern.compile("perf frames \\d+ \\(\\d+ fps\\), vantage total").matcher(log).find(), log);
    }

    /**
     * The start in its own JVM on a copy of the confirmed game folder, with the properties, fed the lines. A pause
     * waits that long after the world was joined before the last line goes in.
     */
    private static String run(String props, long pauseMs, String... lines) throws Exception {
        // Each run gets its own folder, so one harness never sees files another wrote.
        Path game = Files.createTempDirectory("vantage-harness");
        // Files.walk lists each directory before its contents, so every directory is created,
        // empty, before its files are copied in; for example confirmed/config/vantage/terms-answer
        // lands at game/config/vantage/terms-answer.
        try (var all = Files.walk(confirmed.resolve("config"))) {
            for (Path p : all.toList()) Files.copy(p, game.resolve(confirmed.relativize(p).toString()));
        }
        return start(game, props, pauseMs, lines);
    }

    /**
     * Launches Main with the test's own classpath and returns everything it printed once it has
     * exited.
     */
    private static String start(Path game, String props, long pauseMs, String... lines) throws Exception {
        // The same java binary as the test JVM, with the game and screenshot folders both pointed
        // at the given folder.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dvantage.gameDir=" + game, "-Dvantage.shotdir=" + game));
        // Props are split on single spaces, so no value may hold a space; the empty check matters
        // because "".split(" ") yields one empty string, which would be passed as an empty
        // argument.
        if (!props.isEmpty()) cmd.addAll(List.of(props.split(" ")));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
        // The folder is the working directory, and stderr is merged into stdout so one log holds
        // both, in the order they were printed.
        Process p = new ProcessBuilder(cmd).directory(game.toFile()).redirectErrorStream(true).start();
        // A StringBuffer, because the reader thread appends to it while this thread searches it
        // for the join line.
        StringBuffer log = new StringBuffer();
        // Drains the output as it arrives, so the child never stalls on a full pipe; each line
        // gets a '\n', which the endsWith checks rely on.
        Thread reader = new Thread(() -> {
            try (var out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = out.readLine()) != null; ) log.append(l).append('\n');
            } catch (java.io.IOException ignored) {
            }
        });
        reader.start();
        // Closing the stream after the last line gives the child end of input; with no lines it is
        // closed at once and the child reads nothing.
        try (OutputStream in = p.getOutputStream()) {
            for (int i = 0; i < lines.length; i++) {
                // Only the last line waits, and only when there is a pause: first up to 300 polls
                // of 100 ms (30 s) for the join line, then the pause itself; if no join appears
                // within 30 s, the pause still runs and the line is still sent.
                if (i == lines.length - 1 && pauseMs > 0) {
                    for (int t = 0; t < 300 && log.indexOf("[host] joined") < 0; t++) Thread.sleep(100);
                    Thread.sleep(pauseMs);
                }
                // Flushed line by line so each line reaches the child before the next wait.
                in.write((lines[i] + "\n").getBytes(StandardCharsets.UTF_8));
                in.flush();
            }
        }
        // Fails if the child is still running after 90 s; its exit code is not checked, because
        // the tests judge only the log.
        assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        // The reader stops at end of stream, so joining it ensures the last lines, such as the
        // stop line, are in the log.
        reader.join();
        return log.toString();
    }
}
