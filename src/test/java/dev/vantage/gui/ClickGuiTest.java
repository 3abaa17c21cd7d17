/*
 * Drives the in-game menu through Host commands and Main's list of texts drawn in the last frame,
 * finding things to click by their exact text. Each test changes live modules, binds, favourites
 * or saved configs and puts them back in finally. The @AfterEach method closes the screen,
 * switches animations back on and resets the menu to Finder, so the next test opens the same way.
 */
package dev.vantage.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Category;
import dev.vantage.core.ConfigShare;
import dev.vantage.core.Favourites;
import dev.vantage.core.Modules;
import dev.vantage.core.Profiles;
import dev.vantage.core.Ui;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.HudModule;
import dev.vantage.module.cosmetic.CustomFov;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.finder.Waypoints;
import dev.vantage.module.render.Radar;

import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The ClickGUI: its sidebar, the module cards, a module's page, the power switch and the configs page. */
class ClickGuiTest {

    /** Opens the menu on its key, without its fades (they follow the real clock). */
    private static ClickGui menu() throws InterruptedException {
        // With fades off, every frame draws the menu at its final place, so text positions are
        // stable.
        Modules.get(ClickGuiModule.class).animations.set(false);
        Host.say(":key RIGHT_SHIFT");
        Thread.sleep(160); // keys typed right after opening are ignored
        // field_1755 is the screen on display; assertInstanceOf both checks that it is the menu
        // and returns it cast.
        return assertInstanceOf(ClickGui.class, Host.start().field_1755);
    }

    @AfterEach
    void close() {
        // Passing null to method_1507 closes whatever screen is open.
        Host.start().method_1507(null);
        Modules.get(ClickGuiModule.class).animations.set(true);
        ClickGui.show(Category.FINDER); // the next menu opens on its first list again
    }

    private static class_332.Drawn drawn(String text) {
        // One frame is drawn first, so the search sees the current state, and the first exact
        // match wins.
        Main.frame();
        return Main.lastScreen().stream().filter(d -> d.text().equals(text)).findFirst()
            .orElseThrow(() -> new AssertionError("no '" + text + "' on screen: " + Host.screenText()));
    }

    /** A click with that mouse button (0 left, 1 right, 2 middle) on a drawn text. */
    private static void click(class_332.Drawn d, int button) {
        // The 2,3 offset lands inside the text's box. The tick afterwards lets the click's effects
        // run before the test asserts.
        Host.start().field_1755.method_25402(new class_11909(d.x() + 2, d.y() + 3, button), false);
        Host.say(":tick 1");
    }

    /** A click on one of the menu's named spots (kept in UI units). */
    private static void clickSpot(ClickGui gui, Object key) {
        // spot gives UI units; multiplying by Ui.scale() gives screen pixels. At scale 2, a spot
        // at 40,20 becomes a click at 80,40.
        float[] at = gui.spot(key);
        float s = Ui.scale();
        Host.say(":click " + at[0] * s + " " + at[1] * s);
    }

    @Test
    void theMenuListsCategoriesAndGeneralEntriesAndSearches() throws Exception {
        var mc = Host.start();
        menu();
        List<String> side = Host.screenText();
        assertTrue(side.containsAll(List.of("Vantage", "Client on", "MODULES", "Active", "Finder", "Render", "Cosmetic", "Donut",
            "Client", "GENERAL", "Settings", "Keybinds", "Configs", "Friends", "Waypoints", "HUD layout")), side.toString());

        Host.click("Render");
        assertTrue(Host.screenText().contains("Render"));
        Host.click("Keybinds");
        List<String> keys = Host.screenText();
        // The keybind list ends with a count line ending in " keys", checked by suffix since the
        // number can vary.
        assertTrue(keys.contains("Keybinds") && keys.contains("ClickGUI") && keys.stream().anyMatch(t -> t.endsWith(" keys")), keys.toString());

        Host.say(":type radar");
        List<String> found = Host.screenText();
        assertTrue(found.contains("Search") && found.contains("Radar") && found.stream().anyMatch(t -> t.endsWith(" found")), found.toString());
        Host.say(":key ESCAPE"); // clears the search first
        assertFalse(Host.screenText().contains("Search"));

        Host.click("Waypoints");
        assertInstanceOf(WaypointScreen.class, mc.field_1755);
        Host.say(":key ESCAPE");
        Host.click("HUD layout");
        assertInstanceOf(HudEditScreen.class, mc.field_1755);
        // Closed here because the HUD editor, not the menu, is open.
        mc.method_1507(null);
    }

    @Test
    void aCardTogglesOnALeftClickOpensOnARightCatchesAKeyOnAMiddleAndStarsAFavourite() throws Exception {
        var mc = Host.start();
        Radar radar = Modules.get(Radar.class);
        boolean was = radar.isEnabled();
        menu();
        Host.click("Render"); // the menu opens where it was left
        Host.say(":type radar");
        try {
            // A left click flips the module; comparing with its earlier state works whether it
            // started on or off.
            click(drawn("Radar"), 0);
            assertNotEquals(was, radar.isEnabled());

            click(drawn("Radar"), 2);
            // A middle click makes the card wait for a key, and the next key pressed becomes the
            // module's bind.
            assertTrue(Host.screenText().contains("Press a key for Radar  ·  esc clears it"));
            Host.say(":key K");
            assertEquals(GLFW.GLFW_KEY_K, radar.bind);

            var name = drawn("Radar");
            // The star belongs to the card whose y is within 3 of the name, which keeps it from
            // picking another card's star.
            var star = Main.lastScreen().stream().filter(d -> d.text().equals("☆") && Math.abs(d.y() - name.y()) <= 3).findFirst().orElseThrow();
            click(star, 0);
            assertTrue(Favourites.is(radar));

            click(drawn("Radar"), 1);
            // A right click opens the module's page, which shows its description.
            assertTrue(Host.screenText().contains(radar.description), "the page shows the module's description");
        } finally {
            radar.setEnabled(was);
            radar.bind = -1;
            // toggle is only called when the star is set, so a failed earlier step does not
            // wrongly star the module.
            if (Favourites.is(radar)) Favourites.toggle(radar);
        }
    }

    @Test
    void aModulePageHasItsSwitchKeyNumberBoxAndRunButtons() throws Exception {
        CustomFov fov = Modules.get(CustomFov.class);
        // Expanding before opening makes the menu start on this module's page.
        ClickGui.expand(fov);
        var gui = menu();
        try {
            List<String> page = Host.screenText();
            assertTrue(page.containsAll(List.of("Custom FOV", "Key", "none", "Field of view", "110", "Reset to 110", "Run")), page.toString());
            clickSpot(gui, "master");
            assertTrue(fov.isEnabled());

            Host.click("110"); // the number box
            Host.say(":type 90");
            Host.say(":key ENTER");
            assertEquals(90, fov.fov.i());
            Host.click("Run");
            // After 90 was typed, Run sets the value back to 110, matching the "Reset to 110"
            // label.
            assertEquals(110, fov.fov.i());

            Host.click("none"); // the key box
            Host.say(":key J");
            assertEquals(GLFW.GLFW_KEY_J, fov.bind);
        } finally {
            fov.setEnabled(false);
            fov.bind = -1;
            fov.fov.reset();
            ClickGui.expand(null);
        }
    }

    @Test
    void onAPageAModeCyclesASwitchRowFlipsAndAScannerPartTurnsOn() throws Exception {
        var mc = Host.start();
        HudModule hud = Modules.get(HudModule.class);
        BaseFinder bf = Modules.get(BaseFinder.class);
        var part = bf.parts.get(0);
        boolean partWas = part.toggle().on();
        ClickGui.expand(hud);
        menu();
        try {
            // The click lands on the mode's current text. Starting from "Bottom Right", which
            // finally restores, one click gives "Top Left".
            Host.click(hud.corner.get()); // a mode cycles
            assertEquals("Top Left", hud.corner.get());
            Host.click("Coords"); // a switch row flips
            assertFalse(hud.coords.on());

            ClickGui.expand(bf);
            // A new menu is shown because expand only takes effect when a menu is built.
            mc.method_1507(new ClickGui()); // shown again on the next module's page
            assertTrue(Host.screenText().contains("SCANNERS"));
            // The scanner part's name is drawn as a row on BaseFinder's page, and a click on it
            // flips the part.
            Host.click(part.toggle().name);
            assertNotEquals(partWas, part.toggle().on());
        } finally {
            hud.corner.set("Bottom Right");
            hud.coords.set(true);
            part.toggle().set(partWas);
            ClickGui.expand(null);
        }
    }

    @Test
    void thePowerSwitchHoldsRunningModulesOffAndBringsThemBack() throws Exception {
        Waypoints wp = Waypoints.get();
        boolean was = wp.isEnabled();
        wp.setEnabled(true);
        menu();
        try {
            Host.click("Client on");
            assertTrue(Modules.paused());
            // Pausing switches running modules off, and unpausing must bring back exactly those.
            assertFalse(wp.isEnabled());
            assertTrue(Host.screenText().contains("Client off"));
            Host.click("Client off");
            assertFalse(Modules.paused());
            assertTrue(wp.isEnabled());
        } finally {
            // Unpaused first, so the next line's state is not held off again.
            Modules.setPaused(false);
            wp.setEnabled(was);
        }
    }

    @Test
    void configsAreSavedLoadedRenamedExportedImportedWithCtrlVAndDeleted() throws Exception {
        var mc = Host.start();
        Radar radar = Modules.get(Radar.class);
        boolean was = radar.isEnabled();
        menu();
        Host.click("Configs");
        try {
            Host.say(":type Mine");
            Host.say(":key ENTER");
            assertNotNull(Profiles.find("Mine"));
            radar.setEnabled(!was);
            // The profile was saved with Radar at its old state, so loading it undoes the change
            // made just before.
            Host.click("Mine"); // a click loads it
            assertEquals(was, radar.isEnabled());

            Host.click("Rename");
            Host.say(":type 2");
            Host.say(":key ENTER");
            assertNotNull(Profiles.find("Mine2"));
            Host.click("Export");
            // field_1774's method_1460 reads the clipboard, which now holds the exported text.
            assertTrue(mc.field_1774.method_1460().startsWith(ConfigShare.PREFIX));

            Host.click("Delete");
            Host.click("Sure?");
            assertNull(Profiles.find("Mine2"));

            // The clipboard still holds the export of "Mine2", so pasting offers to import it
            // under that name.
            mc.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_MOD_CONTROL)); // Ctrl+V
            assertTrue(Host.screenText().contains("Import as \"Mine2\""), Host.screenText().toString());
            Host.click("Save");
            assertNotNull(Profiles.find("Mine2"));
        } finally {
            // An import still waiting is cleared so it cannot show up in a later test.
            ConfigShare.pending = null;
            Profiles.delete("Mine2");
            Profiles.delete("Mine");
            radar.setEnabled(was);
        }
    }

    @Test
    void aPresetAppliesToTheLiveSetupOnly() throws Exception {
        // The live setup is captured, so finally can undo whatever the preset switched on.
        var before = Profiles.snapshot();
        int saved = Profiles.count();
        menu();
        Host.click("Configs");
        try {
            assertTrue(Host.screenText().contains("Quiet"));
            var apply = Main.lastScreen().stream().filter(d -> d.text().equals("Apply")).toList();
            click(apply.get(apply.size() - 1), 0); // "Quiet": radar and waypoints
            assertTrue(Modules.get(Radar.class).isEnabled());
            // The profile count is unchanged, which shows the preset was applied without being
            // saved as a config.
            assertEquals(saved, Profiles.count());
        } finally {
            Profiles.apply(before);
        }
    }
}
