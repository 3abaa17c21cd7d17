package dev.vantage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Each harness started by its property, in its own JVM on a fresh game folder. The stand-in has no integrated
 * server, renderer or live test server: a harness runs up to the first step that needs one and says so.
 */
class HarnessesTest {
    private static final String SERVER = "stopping at step 1: it needs the integrated server, which this host does not give";

    @Test
    void featureShotsStopWhereTheSceneNeedsTheIntegratedServer() throws Exception {
        String log = run("-Dvantage.shot=true", 0, ":key ESCAPE", ":tick 5"); // the presence ask, then the title
        assertTrue(log.contains("Terms: confirmed or exempt"), log);
        assertTrue(log.contains("ShotTest " + SERVER), log);
    }

    @Test
    void cosmeticShotsDrawTheCatAndAskForEachShot() throws Exception {
        List<String> lines = new ArrayList<>(List.of(":click 208 170"));
        for (int i = 0; i < 20; i++) lines.add(":tick 1"); // a frame every 21 ticks, as the shots are timed in ticks
        String log = run("-Dvantage.kittyshot=" + Files.createTempDirectory("kitty"), 0, lines.toArray(String[]::new));
        for (String shot : List.of("back", "front", "side")) {
            var m = Pattern.compile("KittyShot: kitty-" + shot + "\\.png quads (\\d+)").matcher(log);
            assertTrue(m.find() && Integer.parseInt(m.group(1)) > 0, log);
        }
        assertTrue(log.contains("KittyShot: No screenshot: the stand-in host draws no frames"), log);
    }

    @Test
    void menuShotsAnswerThePresenceAskAndWaitForTheVantageTitle() throws Exception {
        String log = run("-Dvantage.menu=true", 0, ":tick 5");
        assertTrue(log.contains("Presence answer: NO"), log);
        assertTrue(log.contains("MenuShot waiting at step 0: the title is the game's own; the Vantage title needs the game's screen hook"), log);
    }

    @Test
    void theOutlineVideoStopsWhereTheRoomNeedsTheIntegratedServer() throws Exception {
        String log = run("-Dvantage.video=true", 0, ":key ESCAPE", ":tick 5");
        assertTrue(log.contains("VideoShot " + SERVER), log);
    }

    @Test
    void thePerfRunStopsWhereTheSceneNeedsTheIntegratedServer() throws Exception {
        String log = run("-Dvantage.perf=true", 0, ":key ESCAPE", ":tick 5");
        assertTrue(log.contains("perf " + SERVER), log);
    }

    @Test
    void theProductionCheckPassesARejectedTermsRunOnTheStandIn() throws Exception {
        String log = run("-Dvantage.prodtest=true -Dvantage.prodtest.terms=reject", 0, ":tick 120");
        assertTrue(log.contains("PRODTEST terms reject: title is class_442, Vantage off: true, answer stored: false"), log);
        assertTrue(log.contains("PRODTEST terms reject: 0 packets in, 0 world joins, 0 modules on"), log);
        assertTrue(log.contains("PRODTEST world reached after 100 ticks with the terms rejected, stopping"), log);
    }

    @Test
    void theProductionCheckStopsAtTheFirstHookOnlyTheWovenGameRuns() throws Exception {
        String log = run("-Dvantage.prodtest=true -Dvantage.prodtest.terms=confirm", 0, ":tick 120");
        assertTrue(log.contains("PRODTEST terms confirm: title is class_442, Vantage off: false, answer stored: true"), log);
        assertTrue(log.contains("PRODTEST failed: the FOV mixin did not run"), log);
    }

    @Test
    void theSeedTestStopsWhereItNeedsTheIntegratedServer() throws Exception {
        String log = run("-Dvantage.seedtest=123", 0, ":click 208 170", ":tick 5");
        assertTrue(log.contains("SEED INFO " + SERVER), log);
    }

    @Test
    void theSoundTestStopsWhereItNeedsTheIntegratedServer() throws Exception {
        String log = run("-Dvantage.soundtest=5", 0, ":click 208 170", ":tick 5");
        assertTrue(log.contains("SOUND INFO " + SERVER), log);
    }

    @Test
    void theLiveServerTestStopsWhereTheServerDoesNotMoveThePlayer() throws Exception {
        String log = run("-Dvantage.anti=base", 0, ":click 208 170", ":tick 300");
        assertTrue(log.contains("ANTI base info connected"), log);
        assertTrue(log.contains("ANTI base info stopping at base: the teleport needs the live test server"), log);
        assertTrue(log.contains("[server] unknown command: /execute in minecraft:overworld run tp @s 215 120 170 0 60"), log);
    }

    @Test
    void thePromoCaptureStopsWhereItNeedsTheIntegratedServer() throws Exception {
        String log = run("-Dvantage.promo=42", 0, ":click 208 170", ":tick 120");
        assertTrue(log.contains("PROMO " + SERVER), log);
    }

    @Test
    void theUiRigChecksTheTitleSeamsThenStopsWhereItNeedsAWorldToJoin() throws Exception {
        // the start joins its world as soon as the title is up; leaving it gives the rig its title back
        String log = run("-Dvantage.ui", 0, ":click 208 170", ":title", ":tick 1300");
        assertTrue(log.contains("UI PASS settings dump lists"), log);
        assertTrue(log.contains("UI PASS the update prompt opens on the title for a pending release"), log);
        assertTrue(log.contains("UI INFO stopping at step 8: it needs a world to join, which this host does not give"), log);
        assertTrue(log.contains(" passed, 0 failed"), log);
    }

    @Test
    void diagnosticsPrintThePerfTableAfterTenSeconds() throws Exception {
        String log = run("-Dvantage.prof=true", 10_200, ":click 208 170", ":tick 1");
        assertTrue(Pattern.compile("perf frames \\d+ \\(\\d+ fps\\), vantage total").matcher(log).find(), log);
    }

    /**
     * The start in its own JVM on a fresh game folder, with the properties, fed the lines. A pause waits that long
     * after the world was joined before the last line goes in.
     */
    private static String run(String props, long pauseMs, String... lines) throws Exception {
        Path game = Files.createTempDirectory("vantage-harness");
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dvantage.gameDir=" + game, "-Dvantage.shotdir=" + game));
        cmd.addAll(List.of(props.split(" ")));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
        Process p = new ProcessBuilder(cmd).directory(game.toFile()).redirectErrorStream(true).start();
        StringBuffer log = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (var out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = out.readLine()) != null; ) log.append(l).append('\n');
            } catch (java.io.IOException ignored) {
            }
        });
        reader.start();
        try (OutputStream in = p.getOutputStream()) {
            for (int i = 0; i < lines.length; i++) {
                if (i == lines.length - 1 && pauseMs > 0) {
                    for (int t = 0; t < 300 && log.indexOf("[host] joined") < 0; t++) Thread.sleep(100);
                    Thread.sleep(pauseMs);
                }
                in.write((lines[i] + "\n").getBytes(StandardCharsets.UTF_8));
                in.flush();
            }
        }
        assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        reader.join();
        return log.toString();
    }
}
