/*
 * Checks the Vantage screens that Screens.swap puts in place of the game's screens when
 * method_1507 is called, by opening each on the started client, waiting out its fade-in, reading
 * the drawn texts and clicking where they were drawn. The helpers share one flow: open() returns
 * what field_1755 holds after the swap, settled() waits and draws a frame, press() clicks a
 * recorded text, until() ticks while background work lands, and back() shows a screen again. Tests
 * that write servers.dat, world folders or option flags undo them in finally, and most end by
 * clearing the screen with method_1507(null).
 */
package dev.vantage.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.Relog;
import dev.vantage.module.cosmetic.CustomFov;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_419;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_458;
import net.minecraft.class_500;
import net.minecraft.class_524;
import net.minecraft.class_525;
import net.minecraft.class_526;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** The menus Vantage swaps in for the game's (title, worlds, servers, options, pause), the loading overlay and Reconnect. */
class MenuScreensTest {

    /** Opens a screen as the game does: the start plays the swap ScreenSwapMixin puts in front of method_1507. */
    private static class_437 open(class_437 wanted) {
        var mc = Host.start();
        mc.method_1507(wanted);
        // The screen returned can differ from the one passed in, because the swap may replace it,
        // as the title test's VantageTitleScreen check shows.
        return mc.field_1755;
    }

    /** The open screen's text once its fade-ins (on the real clock) have run. */
    private static List<class_332.Drawn> settled() throws InterruptedException {
        // Sleeping is what moves the fades along, since ticks do not drive them; the frame drawn
        // afterwards records every text at rest, with its position.
        Thread.sleep(1000);
        Main.frame();
        return Main.lastScreen();
    }

    private static List<String> texts(List<class_332.Drawn> shot) {
        return shot.stream().map(class_332.Drawn::text).toList();
    }

    /** Clicks where a text was drawn in an earlier frame (a re-opened menu fades in at the same spots). */
    private static void press(List<class_332.Drawn> shot, String text) {
        // Takes the first drawn item whose text matches exactly; a missing text fails with the
        // whole list of drawn texts in the message.
        var d = shot.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow(() -> new AssertionError(text + " not in " + texts(shot)));
        // The small offset puts the click a few units inside the text's drawn point: a text drawn
        // at (100, 50) is clicked at (102, 53).
        Host.say(":click " + (d.x() + 2) + " " + (d.y() + 3));
    }

    /** Ticks until the condition holds (work that lands on the client thread from another one). */
    private static void until(BooleanSupplier ok) throws InterruptedException {
        // At most 60 rounds of 50 ms, about three seconds, each followed by one client tick so
        // queued work can run; the loop stops as soon as the condition holds.
        for (int i = 0; i < 60 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.say(":tick 1");
        }
        // The condition is checked once more after the loop, and the message, with the screen's
        // current text, is built only if it fails.
        assertTrue(ok.getAsBoolean(), () -> "not reached; showing " + Host.screenText());
    }

    /** Shows a screen again; it fades in anew. */
    private static void back(class_437 screen) throws InterruptedException {
        Host.start().method_1507(screen);
        // The sleep lets the new fade-in run before the caller's next click by name.
        Thread.sleep(300);
    }

    @Test
    void theTitleSwapOffersWorldsServersOptionsSettingsAndJoinDonut() throws Exception {
        var mc = Host.start();
        // The title produced by the swap is kept and shown again after each press, since every
        // button leads away from it.
        var title = open(new class_442());
        assertInstanceOf(VantageTitleScreen.class, title);
        var shot = settled();
        assertTrue(texts(shot).containsAll(List.of("Vantage", "Singleplayer", "Multiplayer", "Options", "Vantage settings",
            "Join Donut", "Minecraft 1.21.11  ·  Fabric  ·  client side")), texts(shot).toString());

        press(shot, "Join Donut");
        assertEquals("donutsmp.net", assertInstanceOf(class_412.class, mc.field_1755).server().field_3761);
        // Showing the same title object again keeps the positions recorded in shot valid for the
        // next press.
        mc.method_1507(title);
        press(shot, "Singleplayer");
        assertInstanceOf(VantageWorldsScreen.class, mc.field_1755);
        mc.method_1507(title);
        press(shot, "Options");
        // The options screen holds the title in field_2501.
        assertSame(title, assertInstanceOf(class_429.class, mc.field_1755).field_2501);
        mc.method_1507(title);
        press(shot, "Language");
        Host.say(":key ESCAPE"); // the game's screen goes back to the one that opened it
        assertSame(title, mc.field_1755);
        // Animations go off so ClickGui's text is drawn at once for the check right after the
        // click.
        Modules.get(ClickGuiModule.class).animations.set(false);
        try {
            press(shot, "Vantage settings");
            assertInstanceOf(ClickGui.class, mc.field_1755);
            assertTrue(Host.screenText().contains("The menu key, the look, updates and sharing"));
        } finally {
            Modules.get(ClickGuiModule.class).animations.set(true);
            // Resets ClickGui.expand and the screen, because both outlive this test.
            ClickGui.expand(null);
            mc.method_1507(null);
        }
    }

    @Test
    void theSwapFollowsTheSwitchAndTheWayBack() {
        var mc = Host.start();
        var gui = Modules.get(ClickGuiModule.class);
        // The screens switch is shared by every test: while it is off, swap returns the game's own
        // class and the loading overlay reports itself disabled, and finally turns it back on.
        gui.screens.set(false);
        try {
            assertEquals(class_442.class, Screens.swap(new class_442(), null).getClass());
            assertFalse(VantageLoading.enabled());
        } finally {
            gui.screens.set(true);
        }
        // A Vantage screen asked for again is kept, not rebuilt; a pause menu without its buttons stays vanilla.
        var title = new VantageTitleScreen();
        assertSame(title, Screens.swap(title, null));
        assertEquals(class_433.class, Screens.swap(new class_433(false), null).getClass());
        // Opened from the pause menu the list goes back to the game; from the title, to the title.
        var worlds = (VantageWorldsScreen) Screens.swap(new class_526(), new class_433(true));
        // The list has to be the current screen for its method_25419 to change field_1755.
        mc.method_1507(worlds);
        worlds.method_25419();
        assertNull(mc.field_1755);
        var servers = (VantageServersScreen) Screens.swap(new class_500(new class_442()), title);
        mc.method_1507(servers);
        servers.method_25419();
        assertSame(title, mc.field_1755);
        mc.method_1507(null);
    }

    @Test
    void theWorldsScreenListsTheSavesAndCreatesEditsDeletesAndRefreshes() throws Exception {
        var mc = Host.start();
        // Uses the real game directory, so the test makes its own world folders and deletes them
        // in finally; an empty Alpha folder is still listed as a world.
        Path saves = FabricLoader.getInstance().getGameDir().resolve("saves");
        Files.createDirectories(saves.resolve("Alpha"));
        try {
            var worlds = open(new class_526());
            // The saves are read off the client thread, so the test ticks until the count text
            // appears before taking a frame; "1 worlds" needs Alpha to be the only save.
            until(() -> Host.screenText().contains("1 worlds"));
            var shot = settled();
            assertTrue(texts(shot).containsAll(List.of("Singleplayer", "Alpha", "selectWorld.select", "Create new world")), texts(shot).toString());

            Files.createDirectories(saves.resolve("Beta"));
            // Refresh rescans, picking up Beta, which was created after the list was loaded.
            press(shot, "Refresh");
            until(() -> Host.screenText().contains("2 worlds"));
            shot = settled(); // the rows keep their places when the screen is shown again
            press(shot, "Beta"); // the newest, first row, already selected: it plays
            // The running world's name is Beta, which shows the click loaded it; field_1755 is
            // empty once it has loaded.
            assertEquals("Beta", mc.method_1576().method_27728().method_150());
            assertNull(mc.field_1755);
            // The world is left with method_73360 before the list is shown again, so the next
            // buttons act on the menu.
            mc.method_73360(class_2561.method_43470("Disconnected"));
            mc.method_1507(worlds);
            press(shot, "Edit");
            assertInstanceOf(class_524.class, mc.field_1755);
            Host.say(":key ESCAPE"); // the edit screen's callback
            assertSame(worlds, mc.field_1755);
            press(shot, "Create new world");
            assertInstanceOf(class_525.class, mc.field_1755);
            Host.say(":key ESCAPE"); // the creator's close
            assertSame(worlds, mc.field_1755);

            press(shot, "Delete");
            // The game's confirm button is found by its key; once the click returns the folder is
            // gone and the list is the current screen again.
            Host.click("selectWorld.deleteButton"); // the game's confirm screen
            assertFalse(Files.exists(saves.resolve("Beta")));
            assertSame(worlds, mc.field_1755);
            until(() -> Host.screenText().contains("1 worlds"));
        } finally {
            mc.method_1507(null);
            Files.deleteIfExists(saves.resolve("Beta"));
            Files.deleteIfExists(saves.resolve("Alpha"));
            // Main.joinOwn() runs last so later tests that expect the start's own world find it
            // again after Beta was played.
            Main.joinOwn();
        }
    }

    @Test
    void theServersScreenAddsPingsJoinsEditsAndDeletes() throws Exception {
        var mc = Host.start();
        mc.field_1690.field_21840 = true; // the multiplayer warning was accepted before
        open(new class_442());
        settled();
        Host.click("Multiplayer");
        var list = assertInstanceOf(VantageServersScreen.class, mc.field_1755);
        try {
            // Waits until the list has loaded from servers.dat, which does not exist yet, so the
            // empty-list text shows.
            until(() -> Host.screenText().contains("No servers saved yet"));
            Host.click("Add server");
            Host.say(":type Home");
            // TAB moves from the name field to the address field.
            Host.say(":key TAB");
            Host.say(":type home.example");
            Host.click("gui.done");
            assertSame(list, mc.field_1755);
            until(() -> Host.screenText().contains("Home  ·  can't reach it")); // pinged: no server answers there
            // servers.dat holds one line per server, its name and address separated by a tab.
            assertEquals(List.of("Home\thome.example"), Files.readAllLines(FabricLoader.getInstance().getGameDir().resolve("servers.dat")));

            Host.click("Join server");
            assertEquals("home.example", assertInstanceOf(class_412.class, mc.field_1755).server().field_3761);
            // After the join screen the list is shown again; clicks go by name, so no earlier
            // frame is needed.
            back(list);
            Host.click("Edit");
            // The edit field opens holding the old name, so typing 2 appends to it and gives
            // Home2.
            Host.say(":type 2");
            Host.click("gui.done");
            until(() -> Host.screenText().contains("Home2  ·  can't reach it"));

            Host.click("Delete");
            Host.click("selectServer.deleteButton");
            until(() -> Host.screenText().contains("No servers saved yet"));
        } finally {
            mc.field_1690.field_21840 = false;
            mc.method_1507(null);
            Files.deleteIfExists(FabricLoader.getInstance().getGameDir().resolve("servers.dat"));
        }
    }

    @Test
    void theStartsOwnServerAnswersAPingAtLocalhostAndNoOtherAddressDoes() throws Exception {
        var mc = Host.start();
        Path saved = FabricLoader.getInstance().getGameDir().resolve("servers.dat");
        // Two saved entries, one at the start's local server and one at an address nothing
        // answers, so both ping outcomes appear in one list.
        Files.write(saved, List.of("Here\tlocalhost", "Away\taway.example"));
        mc.field_1690.field_21840 = true;
        open(new class_442());
        settled();
        Host.click("Multiplayer");
        try {
            until(() -> Host.screenText().contains("Here  ·  Stand-in")); // its name, its player in its world
            // The reply from the local server also carries a player count, which starts with 1/20.
            assertTrue(Host.screenText().stream().anyMatch(t -> t.startsWith("1/20  ·  ")), () -> Host.screenText().toString());
            until(() -> Host.screenText().contains("Away  ·  can't reach it"));
        } finally {
            mc.field_1690.field_21840 = false;
            mc.method_1507(null);
            Files.deleteIfExists(saved);
        }
    }

    @Test
    void aDirectConnectJoinsWithoutSavingAndBackLeadsToTheTitle() throws Exception {
        var mc = Host.start();
        mc.field_1690.field_21840 = true;
        var title = open(new class_442());
        settled();
        Host.click("Multiplayer");
        var list = assertInstanceOf(VantageServersScreen.class, mc.field_1755);
        try {
            // Waits for the list's fade-in before clicking by name.
            Thread.sleep(300);
            Host.click("Direct connect");
            Host.say(":type other.example");
            Host.click("selectServer.select");
            assertEquals("other.example", assertInstanceOf(class_412.class, mc.field_1755).server().field_3761);
            back(list);
            // count() still being 0 after the join shows the address never entered the saved list.
            assertEquals(0, list.count()); // a direct connect is not saved
            Host.click("Back");
            // Back returns to the title because the list was opened from it.
            assertSame(title, mc.field_1755);
        } finally {
            mc.field_1690.field_21840 = false;
            mc.method_1507(null);
            Files.deleteIfExists(FabricLoader.getInstance().getGameDir().resolve("servers.dat"));
        }
    }

    @Test
    void theOptionsScreenSlidesTheFovAndOpensTheGameSubScreens() throws Exception {
        var mc = Host.start();
        var parent = new VantageTitleScreen();
        // A class_429 built with a parent is swapped for VantageOptionsScreen, which keeps that
        // parent.
        var options = assertInstanceOf(VantageOptionsScreen.class, open(new class_429(parent, mc.field_1690)));
        assertSame(parent, options.parent());
        var fov = mc.field_1690.method_41808();
        int was = fov.method_41753();
        fov.method_41748(70); // the game's own default, "Normal" (Custom FOV's edits mirror into it)
        try {
            var shot = settled();
            assertTrue(texts(shot).containsAll(List.of("Options", "FOV", "Normal", "Online…", "Video Settings…", "Done")), texts(shot).toString());
            assertFalse(texts(shot).contains("Lock")); // difficulty and its lock only in singleplayer

            float[] track = options.fovTrack(); // x, width, centre y in UI units
            float s = dev.vantage.core.Ui.scale();
            // The track's right end, x plus width, is clicked at its centre line; UI units are
            // multiplied by Ui.scale() to get the window coordinates a click uses, and that end
            // must give 110.
            Host.say(":click " + (track[0] + track[1]) * s + " " + track[2] * s);
            assertEquals(110, fov.method_41753());
            // With no Custom FOV active, the slider's value goes into the game's option, and 110
            // is shown as Quake Pro.
            assertTrue(CustomFov.active() == null && Host.screenText().contains("Quake Pro"));

            press(shot, "Controls…");
            assertInstanceOf(class_458.class, mc.field_1755);
            mc.method_1507(options);
            press(shot, "Done");
            // Done returns to the parent given when the screen was built.
            assertSame(parent, mc.field_1755);
        } finally {
            // The FOV lives in field_1690, which outlives the test, so its old value is put back.
            fov.method_41748(was);
            mc.method_1507(null);
        }
    }

    @Test
    void escInAWorldShowsThePauseMenuWithVantagesScreens() throws Exception {
        var mc = Host.start();
        mc.method_1507(null);
        // With no screen open, Esc in the world opens the pause menu, which the swap turns into
        // VantagePauseScreen.
        Host.say(":key ESCAPE");
        var pause = mc.field_1755;
        assertInstanceOf(VantagePauseScreen.class, pause);
        var shot = settled();
        assertTrue(texts(shot).containsAll(List.of("Paused", "on localhost", "Back to game", "Options", "Vantage settings",
            "menu.disconnect", "HUD editor", "Friends", "Waypoints", "Vantage  ·  Minecraft 1.21.11")), texts(shot).toString());
        try {
            // Each pill opens a different screen, and Esc there must come back to this same pause
            // instance, not a newly built one.
            for (var pill : List.of("HUD editor", "Friends", "Waypoints")) {
                press(shot, pill);
                assertFalse(mc.field_1755 instanceof VantagePauseScreen, pill);
                Host.say(":key ESCAPE");
                assertSame(pause, mc.field_1755, pill + " goes back to the pause menu");
            }
            press(shot, "Options");
            // The options screen holds the pause menu in its field_2501.
            assertSame(pause, assertInstanceOf(class_429.class, mc.field_1755).field_2501);
            mc.method_1507(pause);
            press(shot, "Back to game");
            assertNull(mc.field_1755);
        } finally {
            mc.method_1507(null);
        }
    }

    @Test
    void theLoadingOverlayGlidesItsWordmarkIntoTheTitle() {
        var mc = Host.start();
        // As LoadingOverlayMixin calls it each frame: still loading, Vantage draws it (no vanilla fallback).
        assertFalse(VantageLoading.render(new class_332(mc), mc, 0.5f, false, -1, -1, 1f));
        // The overlay counts as enabled while the screens switch is on.
        assertTrue(VantageLoading.enabled());
        mc.method_1507(new VantageTitleScreen());
        try {
            // The timestamps passed below lie 300 and 1000 before now on the clock
            // class_156.method_658() returns: the first must still be drawn by Vantage, the second
            // hands over.
            long now = class_156.method_658();
            assertFalse(VantageLoading.render(new class_332(mc), mc, 1f, false, -1, now - 300, 1f));
            // landed() below 1 means the wordmark has not reached its place; it reads
            // System.currentTimeMillis, not the time passed to render.
            assertTrue(VantageLoading.landed(System.currentTimeMillis()) < 1, "the wordmark is still gliding");
            assertTrue(VantageLoading.render(new class_332(mc), mc, 1f, false, -1, now - 1000, 1f), "the overlay hands over");
        } finally {
            mc.method_1507(null);
        }
    }

    @Test
    void theDisconnectScreenReconnectsByButtonAndCountsDownAnAutoReconnect() throws Exception {
        var mc = Host.start();
        Relog relog = Modules.get(Relog.class);
        // One tick while connected lets Relog record the server before any disconnect screen
        // opens.
        Host.say(":tick 1"); // connected: Relog keeps track of the server
        try {
            mc.method_1507(new class_419());
            Host.click("Reconnect");
            assertEquals("localhost", assertInstanceOf(class_412.class, mc.field_1755).server().field_3761);

            relog.auto.set(true);
            // With a 1.0 delay, the 1100 ms sleep leaves a little spare, and the next tick starts
            // the reconnect, which opens class_412.
            relog.autoDelay.set(1.0);
            mc.method_1507(new class_419());
            assertTrue(Host.screenText().stream().anyMatch(t -> t.startsWith("Reconnecting to localhost in ")), Host.screenText().toString());
            Thread.sleep(1100);
            Host.say(":tick 1");
            assertInstanceOf(class_412.class, mc.field_1755);
        } finally {
            relog.auto.set(false);
            // Relog's settings outlive the test, so auto and autoDelay are set back to false and
            // 5.0.
            relog.autoDelay.set(5.0);
            mc.method_1507(null);
        }
    }
}
