/*
 * Drives one-tool screens, the HUD editor, waypoint manager, find log, feedback form, and the
 * wheel with its editor, through Host commands, direct mouse and key calls on a screen, and
 * class_3675.set to hold the wheel key across Main.ticks. The helpers read drawn positions from a
 * fresh frame, turn UI units into window coordinates with Ui.scale(), and tick until saved files
 * or background results appear. Each test puts back the modules, settings, HUD pins and screen it
 * touched in finally.
 */
package dev.vantage.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.FindLog;
import dev.vantage.core.Hud;
import dev.vantage.core.Modules;
import dev.vantage.core.Presence;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.FindLogModule;
import dev.vantage.module.cosmetic.FindEvents;
import dev.vantage.module.donut.DonutWheel;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.finder.Waypoints;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The screens for one tool each: HUD editor, waypoints, find log, feedback, the wheel and its editor. */
class ToolScreensTest {

    private static class_332.Drawn drawn(String text) {
        // A new frame is drawn first so the positions belong to the current screen.
        Main.frame();
        return Main.lastScreen().stream().filter(d -> d.text().equals(text)).findFirst()
            .orElseThrow(() -> new AssertionError("no '" + text + "' on screen: " + Host.screenText()));
    }

    /** Runs a module's button as its Run button on the module page does. */
    private static void run(dev.vantage.core.Module m, String button) {
        Hook.press(m, button);
    }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        // At most 40 rounds of 50 ms, about two seconds, ticking once per round so work queued for
        // the client runs.
        for (int i = 0; i < 40 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.say(":tick 1");
        }
        assertTrue(ok.getAsBoolean());
    }

    /** The mouse at a point in UI units, pressed (or dragged, or released) with a button. */
    private static class_11909 at(float x, float y, int button) {
        float s = Ui.scale();
        // Both axes use the same scale: with scale 2, the point (100, 50) becomes (200, 100).
        return new class_11909(x * s, y * s, button);
    }

    @Test
    void theHudEditorPinsADraggedPanelUnpinsOnRightClickResetsAndSavesOnDone() throws Exception {
        var mc = Host.start();
        Modules.get(ClickGuiModule.class).animations.set(false);
        Host.say(":key RIGHT_SHIFT");
        Host.click("HUD layout");
        var editor = assertInstanceOf(HudEditScreen.class, mc.field_1755);
        // coords is the element whose pin is checked here and removed in finally.
        var coords = HudElements.get("coords");
        try {
            assertTrue(Host.screenText().contains("Coords  ·  corner"), Host.screenText().toString());
            var slot = Hud.slots().stream().filter(s -> s.id().equals("coords")).findFirst().orElseThrow();
            // Presses 5 units inside the panel, drags to (205, 105) and releases there; since the
            // grab was 5 units in, the panel's corner ends near (200, 100), which the asserts
            // allow within 1.
            editor.method_25402(at(slot.x() + 5, slot.y() + 5, 0), false);
            editor.method_25403(at(205, 105, 0), 0, 0);
            editor.method_25406(at(205, 105, 0));
            assertNotNull(coords.pin());
            float[] p = coords.position(Ui.W(), Ui.H());
            assertEquals(200, p[0], 1);
            assertEquals(100, p[1], 1);
            assertTrue(Host.screenText().contains("Coords"));
            Main.frame(); // the editor reads where the panels landed in the last whole frame

            // A press with button 1, the right button, on the moved panel removes its pin.
            editor.method_25402(at(p[0] + 5, p[1] + 5, 1), false);
            assertNull(coords.pin());
            // Hud.move sets a position outside the editor so Reset has something to clear.
            Hud.move("coords", 200, 100);
            Host.click("Reset");
            assertNull(coords.pin());

            Hud.move("coords", 300, 100);
            Host.click("Done");
            // Done saves in the background, so the test polls config.json until its hud section
            // holds coords with an anchor; a read or parse error counts as not yet.
            until(() -> {
                try {
                    var hud = com.google.gson.JsonParser.parseString(Files.readString(Config.dir().resolve("config.json")))
                        .getAsJsonObject().getAsJsonObject("hud");
                    return hud != null && hud.has("coords") && hud.getAsJsonObject("coords").has("anchor");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            coords.unpin();
            // The unpinned layout is marked dirty so it gets saved again for later tests.
            Config.markDirty();
            Modules.get(ClickGuiModule.class).animations.set(true);
            mc.method_1507(null);
        }
    }

    @Test
    void theWaypointManagerAddsHereAndRecoloursRenamesHidesAndDeletes() {
        var mc = Host.start();
        Waypoints wp = Waypoints.get();
        int n = wp.list().size();
        run(wp, "Open manager");
        assertInstanceOf(WaypointScreen.class, mc.field_1755);
        try {
            Host.say(":type Camp");
            Host.click("Add here");
            assertEquals(n + 1, wp.list().size());
            var w = wp.list().get(n);
            assertEquals("Camp", w.name);
            // Add here takes the player's position, which in the start's world is 8, -60, 8.
            assertEquals(List.of(8, -60, 8), List.of(w.x, w.y, w.z));

            int colour = w.color;
            var name = drawn("Camp");
            // The colour square sits 14 UI units left of the name; name.x() is already in window
            // coordinates, so the offset is scaled as well.
            Host.say(":click " + (name.x() - 14 * Ui.scale()) + " " + (name.y() + 3)); // the colour square
            assertNotEquals(colour, w.color);
            Host.click("Camp");
            assertTrue(Host.screenText().contains("Rename"), Host.screenText().toString()); // the field holds the name to edit
            // One backspace leaves Cam, and typing Base then gives CamBase.
            Host.say(":key BACKSPACE");
            Host.say(":type Base");
            Host.click("Rename");
            assertEquals("CamBase", w.name);
            Host.click("hide");
            assertTrue(!w.visible && Host.screenText().contains("show"));
            Host.click("delete");
            assertEquals(n, wp.list().size());
        } finally {
            mc.method_1507(null);
        }
    }

    @Test
    void theFindLogListsFindsNewestFirstAndARowClickCopiesItsCoordinates() {
        var mc = Host.start();
        FindLogModule log = Modules.get(FindLogModule.class);
        // betaForTest marks the module for this test and is undone in finally with null as its
        // last argument.
        Modules.betaForTest(log, true, true);
        log.setEnabled(true);
        // The log is cleared first so "2 finds" counts only the two marks below.
        FindLog.clear(); // this session's earlier finds
        try {
            FindEvents.marked("Stash", "4 chests", 40.5, -61, -20.2); // as the finders report a mark
            FindEvents.marked("Base", "72%", 100, -60, 200);
            run(log, "Open log");
            List<String> text = Host.screenText();
            assertTrue(text.containsAll(List.of("Find Log", "2 finds", "Base", "x 100 y -60 z 200", "Stash", "4 chests")), text.toString());
            assertTrue(drawn("Base").y() < drawn("Stash").y(), "newest first");
            Host.click("Stash");
            // The copied coordinates are rounded down: 40.5 becomes 40 and -20.2 becomes -21.
            assertEquals("40 -61 -21", mc.field_1774.method_1460());
            assertEquals("Copied 40 -61 -21", Toasts.last("Find Log"));
        } finally {
            mc.method_1507(null);
            FindLog.clear();
            log.setEnabled(false);
            Modules.betaForTest(log, true, null);
        }
    }

    @Test
    void feedbackTakesUpTo1000CharactersAndShowsTheResult() throws Exception {
        var mc = Host.start();
        // Clearing Presence.PROPERTY leaves feedback no service to reach, so Send ends with the
        // offline message; the old value is put back in finally.
        String service = System.clearProperty(Presence.PROPERTY);
        Modules.get(ClickGuiModule.class).animations.set(false);
        ClickGui.showSettings();
        Host.say(":key RIGHT_SHIFT");
        try {
            Host.click("Run"); // Send feedback
            var screen = assertInstanceOf(FeedbackScreen.class, mc.field_1755);
            Host.say(":type It works");
            // The counter counts typed characters: "It works" is 8.
            assertTrue(Host.screenText().contains("8 / 1000"));
            // 1200 characters are put in field_1774 and pasted with Ctrl+V; the field keeps 1000
            // of them.
            mc.field_1774.method_1455("x".repeat(1200));
            screen.method_25404(new class_11908(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_MOD_CONTROL)); // Ctrl+V
            assertTrue(Host.screenText().contains("1000 / 1000"));
            Host.click("Send");
            until(() -> Host.screenText().stream().anyMatch(t -> t.startsWith("Offline: could not reach the service")));
            Host.click("Cancel");
            assertInstanceOf(ClickGui.class, mc.field_1755);
        } finally {
            if (service != null) System.setProperty(Presence.PROPERTY, service);
            Modules.get(ClickGuiModule.class).animations.set(true);
            ClickGui.expand(null);
            mc.method_1507(null);
        }
    }

    /** Draws the wheel with the cursor on slice i of n (or, for -1, in the middle), as a frame with the mouse there does. */
    private static void hover(WheelScreen wheel, int i, int n) {
        // Slice i's angle is i/n of a full turn, measured clockwise from straight up; r = 130 puts
        // the cursor on the ring and r = 0 at the centre. For i = 3 of 6 the angle is 180°, so x
        // stays at the centre and y is 130 below it.
        double a = Math.toRadians(i * 360.0 / n), r = i < 0 ? 0 : 130, s = Ui.scale();
        // The point is scaled to window units and passed to method_25394, so hovering is decided
        // while the wheel draws.
        wheel.method_25394(new class_332(Host.start()), (int) ((Ui.W() / 2 + Math.sin(a) * r) * s),
            (int) ((Ui.H() / 2 - Math.cos(a) * r) * s), 1f);
    }

    @Test
    void theWheelOpensAFolderOnADwellBacksOutAndARealeasedToggleSliceTogglesItsModule() throws Exception {
        var mc = Host.start();
        BaseFinder bf = Modules.get(BaseFinder.class);
        boolean was = bf.isEnabled();
        bf.setEnabled(true); // the wheel is one of its parts, on by default
        var esp = Modules.byName("Storage ESP");
        boolean espWas = esp.isEnabled();
        try {
            // Holding G through one tick opens WheelScreen.
            class_3675.set(GLFW.GLFW_KEY_G, true);
            Main.ticks(1);
            var wheel = assertInstanceOf(WheelScreen.class, mc.field_1755);
            assertTrue(Host.screenText().containsAll(List.of("DONUT", "Buy", "Open  >", "Storage ESP", "Toggle Storage ESP")));
            hover(wheel, 0, 6); // "Buy", a folder
            // Two hovers 300 ms apart count as a dwell on the Buy folder, which then shows its
            // contents.
            Thread.sleep(300);
            hover(wheel, 0, 6);
            assertTrue(Host.screenText().containsAll(List.of("BUY", "Totems", "Rockets")), Host.screenText().toString());
            hover(wheel, -1, 6);
            wheel.method_25402(at(Ui.W() / 2, Ui.H() / 2, 0), false); // the empty middle goes back
            assertTrue(Host.screenText().contains("DONUT"));

            hover(wheel, 3, 6); // "Storage ESP"
            // Releasing G with the cursor on Storage ESP closes the wheel and toggles that module.
            class_3675.set(GLFW.GLFW_KEY_G, false);
            Main.ticks(1);
            assertNull(mc.field_1755);
            assertNotEquals(espWas, esp.isEnabled());
        } finally {
            // G is released again in finally so a failure cannot leave it held for later tests.
            class_3675.set(GLFW.GLFW_KEY_G, false);
            Main.ticks(1);
            esp.setEnabled(espWas);
            bf.setEnabled(was);
            mc.method_1507(null);
        }
    }

    @Test
    void theWheelEditorAddsMovesAndDeletesActionsAndApplySavesTheWheel() throws Exception {
        var mc = Host.start();
        DonutWheel wheel = Modules.get(DonutWheel.class);
        // copyRoot keeps the wheel as it was, for the size check and for setRoot in finally.
        var before = wheel.copyRoot();
        BaseFinder bf = Modules.get(BaseFinder.class);
        boolean was = bf.isEnabled();
        bf.setEnabled(true);
        // G is released and ticked first so the next press is a new one that opens the wheel.
        class_3675.set(GLFW.GLFW_KEY_G, false);
        Main.ticks(1);
        class_3675.set(GLFW.GLFW_KEY_G, true); // holding the wheel key
        Main.ticks(1);
        Host.say(":key E"); // E in the wheel opens the editor
        class_3675.set(GLFW.GLFW_KEY_G, false);
        assertInstanceOf(WheelEditScreen.class, mc.field_1755);
        try {
            // Adds an action that runs spawn, moves it up one place, then adds a folder and
            // deletes it before applying.
            Host.click("+ Action");
            Host.say(":type spawn");
            Host.click("Move up");
            Host.click("Done");
            Host.click("+ Folder");
            Host.click("Delete");
            Host.click("Apply changes");
            var kids = wheel.root().kids;
            // The wheel ends with one more child than before: the action stays and the folder is
            // gone.
            assertEquals(before.kids.size() + 1, kids.size());
            // Moving up placed the action just before the last child, at size - 2, and it is
            // stored with a leading slash.
            assertEquals("/spawn", kids.get(kids.size() - 2).action);
            assertTrue(kids.stream().noneMatch(k -> k.name.equals("Folder")));
            // Apply writes wheel.json in the background, so the test waits until the file contains
            // /spawn.
            until(() -> {
                try {
                    return Files.readString(Config.dir().resolve("wheel.json")).contains("/spawn");
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        } finally {
            wheel.setRoot(before);
            bf.setEnabled(was);
            mc.method_1507(null);
        }
    }
}
