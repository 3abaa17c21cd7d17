/*
 * End-to-end tests of the client as a user drives it. The first three share the one client that
 * Host.start() boots, and they put back any module state or bind they change. The last one
 * launches the client twice in separate JVMs on the same temp game folder and checks the output of
 * each run.
 */
package dev.vantage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import dev.vantage.core.Modules;
import dev.vantage.core.Terms;
import dev.vantage.gui.ClickGui;
import dev.vantage.module.render.Radar;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** The mod as a user starts it on the stand-in: terms, world, commands, binds, menu, saved config. */
class StartTest {
    @Test
    void confirmedTermsLetTheModOnAndTheWorldIsJoined() {
        var mc = Host.start();
        assertFalse(Terms.off());
        assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("vantage/terms-answer")));
        assertEquals(25, mc.field_1687.method_2935().method_14151());
        assertEquals(-60, mc.field_1724.method_31478());
    }

    @Test
    void chatCommandsAnswer() {
        Host.start();
        assertTrue(Host.say(".help").get(0).contains(".toggle <module>"));
        // Radar's state is shared with other tests, so the expected replies are built from its
        // current state, and the state is restored at the end.
        boolean was = Modules.get(Radar.class).on();
        assertTrue(Host.say(".modules").get(0).contains("Radar [" + (was ? "on]" : "off]")));
        assertEquals("[Vantage] Radar is now " + (was ? "off" : "on"), Host.say(".toggle radar").get(0));
        assertEquals(!was, Modules.get(Radar.class).on());
        Modules.get(Radar.class).setEnabled(was);
    }

    @Test
    void aModuleBindTogglesItAndTheMenuKeyOpensTheMenu() {
        var mc = Host.start();
        var radar = Modules.get(Radar.class);
        radar.bind = org.lwjgl.glfw.GLFW.GLFW_KEY_R;
        Host.say(":tick 1");
        // The state is read after the bind is set and a tick has passed, so the key press below is
        // measured against it.
        boolean was = radar.on();
        try {
            Host.say(":key R");
            assertEquals(!was, radar.on());
            Host.say(":key RIGHT_SHIFT");
            assertInstanceOf(ClickGui.class, mc.field_1755);
        } finally { // Esc may only leave the page the menu last showed
            mc.method_1507(null);
            radar.bind = -1;
            // The bind and Radar's state are put back even when an assertion fails, so later tests
            // do not find R bound.
            radar.setEnabled(was);
        }
    }

    @Test
    void theConfigIsSavedAtTheEndAndLoadedByTheNextStart() throws Exception {
        Path game = Files.createTempDirectory("vantage-start");
        // The first run starts on a new, empty folder. Its input clicks at 208 170 before typing
        // .toggle radar.
        String first = run(game, ":click 208 170\n.toggle radar\n");
        assertTrue(first.contains("Radar is now on"), first);
        // The match includes the line break and six-space indent, so it depends on the config
        // being pretty-printed in exactly this layout.
        assertTrue(Files.readString(game.resolve("config/vantage/config.json")).contains("\"Radar\": {\n      \"enabled\": true"));
        String second = run(game, ".modules\n");
        // run puts :screen first in every run. The second output must not name the terms screen's
        // class, which shows the answer saved by the first run was read.
        assertFalse(second.contains("dev.vantage.gui.TermsScreen"), second);
        assertTrue(second.contains("Radar [on]"), second);
    }

    /** The start, in its own JVM, on a game folder, fed the given input. */
    private static String run(Path game, String input) throws Exception {
        // The child uses this JVM's own java binary and class path, and it gets the game folder
        // through the vantage.gameDir property.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dvantage.gameDir=" + game, "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
            .redirectErrorStream(true).start();
        // Closing the stream marks the end of input, after which the process must exit within the
        // wait below.
        try (OutputStream in = p.getOutputStream()) {
            in.write((":screen\n" + input).getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes blocks until the process closes its output. Reading before waitFor also
        // stops a full pipe from stalling the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the process is still running after 60 seconds, and this
        // assertion then fails the test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }
}
