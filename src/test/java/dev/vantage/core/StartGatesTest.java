/*
 * Checks what happens at start before the mod runs: the mod file's entries, the terms and presence
 * gates, the welcome screen, beta and developer unlocks, and loading a saved config. Most tests
 * launch the client in a fresh JVM on a temporary game folder through run, feed it lines on
 * standard input and read its merged output, because the gates only act at start. The answered
 * helper writes the markers a past user would have left, so a test can start past the gates it is
 * not about. The last test uses the in-process host instead.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.Host;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a start loads and asks before Vantage runs: the mod file, the gates, the unlocks, the config. */
class StartGatesTest {
    /** The start in its own JVM on a game folder, fed the given input after a look at the first screen. */
    private static String run(Path game, String input, String... jvm) throws Exception {
        // The same Java and class path as the running tests, with vantage.gameDir pointing the
        // start at the temporary folder.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dvantage.gameDir=" + game));
        // Extra JVM arguments go before the class path and main class, so the -D properties reach
        // the child.
        cmd.addAll(List.of(jvm));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
        // Standard error is merged in, so log lines and chat lines come out in one stream.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            // ":screen" goes first so the output names the first screen; the stream is closed
            // after the write, so the child sees the end of its input.
            in.write((":screen\n" + input).getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waiting; otherwise a full pipe could block the child. waitFor
        // then gives it 60 seconds to end.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    /** A game folder whose user answered the terms (and, with presence, the presence question) before. */
    private static Path answered(Path game, boolean presence) throws Exception {
        Path dir = Files.createDirectories(game.resolve("config/vantage"));
        // Version 3, which Terms.confirmed accepts below; the presence version 2 is the one a yes
        // needs.
        Files.writeString(dir.resolve("terms-answer"), "confirmed 3\n");
        if (presence) {
            Files.writeString(dir.resolve("presence-answer"), "yes\n");
            Files.writeString(dir.resolve("presence-answer-version"), "2\n");
        }
        return dir;
    }

    @Test
    void theModFileNamesTheModAndItsEntrypoints() throws Exception {
        JsonObject mod = JsonParser.parseString(new String(getClass().getResourceAsStream("/fabric.mod.json").readAllBytes(),
            StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("vantage", mod.get("id").getAsString());
        JsonObject entry = mod.getAsJsonObject("entrypoints");
        assertEquals("dev.vantage.core.PreLaunch", entry.getAsJsonArray("preLaunch").get(0).getAsString());
        assertEquals("dev.vantage.VantageClient", entry.getAsJsonArray("client").get(0).getAsString());
        // The first mixin config named in the mod file must exist on the class path.
        assertTrue(getClass().getResource("/" + mod.getAsJsonArray("mixins").get(0).getAsString()) != null);
        Host.start();
        assertEquals("1.0.0", FabricLoader.getInstance().getModContainer("vantage").orElseThrow()
            .getMetadata().getVersion().getFriendlyString());
        // Pins the module count, so adding or removing a module means updating this number.
        assertEquals(89, Modules.everything().size());
    }

    @Test
    void aStoredAnswerCountsOnlyAtTheCurrentVersions() {
        // The version after "confirmed" must be a number of at least 3 (surrounding whitespace
        // aside); a missing or non-numeric version fails. A presence yes without version 2 fails
        // too, as does a missing terms answer.
        assertTrue(Terms.confirmed("confirmed 3\n", null, null));
        assertTrue(Terms.confirmed("confirmed 4", "no", "2")); // a newer answer counts too
        assertFalse(Terms.confirmed("confirmed 2", null, null));
        assertFalse(Terms.confirmed("confirmed", null, null));
        assertFalse(Terms.confirmed("confirmed three", null, null));
        assertFalse(Terms.confirmed(null, "yes", null)); // a presence yes from before version 2
        assertFalse(Terms.confirmed(null, "no", "2"));
    }

    @Test
    void rejectingTheTermsKeepsVantageOffAndAsksAgainNextStart(@TempDir Path game) throws Exception {
        // The single click is what answers the terms screen, so these coordinates depend on its
        // layout.
        String out = run(game, ":click 263 170\n.toggle radar\n.hello\n");
        assertTrue(out.contains("[screen] dev.vantage.gui.TermsScreen"), out);
        assertTrue(out.contains("[chat] [Vantage] " + Terms.OFF_LINE), out);
        assertTrue(out.contains("[sent] <Player> .hello"), out); // not a command: it stays chat
        assertFalse(out.contains("Radar is now"), out);
        // A rejection writes neither the answer nor a config.
        assertFalse(Files.exists(game.resolve("config/vantage/terms-answer")));
        assertFalse(Files.exists(game.resolve("config/vantage/config.json")));
        // A second start with no input shows the terms again.
        assertTrue(run(game, "").contains("[screen] dev.vantage.gui.TermsScreen"));
    }

    @Test
    void theUnansweredPresenceQuestionIsAskedAndNoSwitchesPresenceOff(@TempDir Path game) throws Exception {
        Path dir = answered(game, false);
        String out = run(game, ":click 255 145\n:screen\n");
        assertTrue(out.contains("[screen] dev.vantage.gui.PresenceAskScreen"), out);
        assertTrue(out.contains("[screen] none"), out); // answered: back to the title, the world joined
        assertEquals("no\n", Files.readString(dir.resolve("presence-answer")));
        // The no is also saved as the Presence module being off.
        assertTrue(Files.readString(dir.resolve("config.json")).contains("\"Presence\": false"));
    }

    @Test
    void theWelcomeOffersModulesToSwitchOnAndIsMarkedShown(@TempDir Path game) throws Exception {
        Path dir = answered(game, true);
        // Base Finder's row, then Got it
        String out = run(game, ":click 130 78\n:click 282 204\n.modules Finder\n", "-Dvantage.beta=true");
        assertTrue(out.contains("[screen] dev.vantage.gui.WelcomeScreen"), out);
        assertTrue(out.contains("Base Finder [on]"), out);
        assertTrue(Files.exists(dir.resolve("welcome-shown")));
    }

    @Test
    void theBetaFileUnlocksBetaModulesAndByHandPartsAtStart(@TempDir Path game) throws Exception {
        Path dir = answered(game, true);
        // Marked shown, so the welcome does not open and the listing comes straight out.
        Files.writeString(dir.resolve("welcome-shown"), "shown\n");
        Files.createFile(dir.resolve("beta"));
        String out = run(game, ".modules\n");
        assertTrue(out.contains("Panic Key [off]"), out);
        assertFalse(out.contains("Sound Detector ["), out); // with beta it is a Base Finder part
        // The by-hand part is written to config.json as its own entry, switched off.
        assertTrue(Files.readString(dir.resolve("config.json")).contains("\"Stash Finder (by hand)\": false"));
    }

    @Test
    void theDeveloperPropertyUnlocksServiceDemo(@TempDir Path game) throws Exception {
        answered(game, true);
        String out = run(game, ".demo\n.modules Client\n", "-Dvantage.dev=true");
        assertTrue(out.contains("[chat] [Vantage] Service Demo is off. Turn it on with .toggle service-demo"), out);
        assertTrue(out.contains("Service Demo [off]"), out);
    }

    @Test
    void theSavedConfigGivesStatesBindsSettingsAndHudAndNamesWhatItCouldNotUse(@TempDir Path game) throws Exception {
        Path dir = answered(game, true);
        // Radar is on, bound to 82 (GLFW's code for R), with an integer range; Zoom holds a string
        // where a number belongs; the radar HUD element is hidden.
        Files.writeString(dir.resolve("config.json"), """
            {"v": 2, "modules": {
              "Radar": {"enabled": true, "bind": 82, "settings": {"Range": 128, "Corner": "Bottom Left"}},
              "Zoom": {"settings": {"Zoom": "far"}}},
             "hud": {"radar": {"hidden": true}}}""");
        // Pressing R uses the saved bind and turns Radar off, so the second listing shows it off
        // after the first showed it on.
        String out = run(game, ".modules Render\n:key R\n.modules Render\n.hud list\n");
        assertTrue(out.contains("Radar [on]") && out.indexOf("Radar [off]") > out.indexOf("Radar [on]"), out);
        assertTrue(out.contains("[chat] [Vantage] Settings: Zoom > Zoom: the saved value was not usable (expected a number), the default is used."), out);
        assertTrue(out.contains("radar: Radar, in the top-left stack (default), hidden"), out);
        String saved = Files.readString(dir.resolve("config.json")); // written back at the end
        // Written back pretty-printed, with the range as the double 128.0, the other settings
        // kept, and the unusable Zoom replaced by its default 4.0.
        assertTrue(saved.contains("\"Range\": 128.0,\n        \"Corner\": \"Bottom Left\""), saved);
        assertTrue(saved.contains("\"Zoom\": 4.0"), saved);
    }

    @Test
    void stoppingTheClientFlushesWhatIsStillWaitingToBeWritten() throws Exception {
        class_310 mc = Host.start();
        Path friends = Config.dir().resolve("friends.json");
        try {
            Host.say(".friend Fay_31");
            Host.say(".friend Gus_42"); // within a second of the last write: it waits
            // The stopping listeners are fired by hand, as at shutdown; the second friend, still
            // waiting, must be on disk afterwards without a flush.
            for (var l : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) l.onClientStopping(mc);
            assertTrue(Files.readString(friends).contains("Gus_42"));
        } finally {
            // Removes both names so later tests start without them.
            Host.say(".unfriend Fay_31");
            Host.say(".unfriend Gus_42");
        }
    }
}
