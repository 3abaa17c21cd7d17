/*
 * Opens the friends, block picker, about and changelog screens, either from the ClickGui menu or
 * by pressing a ClickGuiModule button through Hook.press, then checks what they draw and what they
 * change in Friends or a module's setting. menu() turns animations off and asserts the menu
 * opened, and animateAgain() turns them back on after every test. The friends and block-picker
 * tests end by removing what they added and closing their screens with Esc.
 */
package dev.vantage.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.Feedback;
import dev.vantage.core.Friends;
import dev.vantage.core.Modules;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.finder.PaletteScan;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_2703;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The four screens the menu's buttons open: friends, block picker, about, changelog. */
class ScreensTest {

    /** Opens the menu without its fades, so a frame shows everything at once. */
    private static void menu() {
        Modules.get(ClickGuiModule.class).animations.set(false);
        Host.say(":key RIGHT_SHIFT");
        // Fails early if the key did not open ClickGui, so later clicks are not aimed at some
        // other screen.
        assertInstanceOf(ClickGui.class, Host.start().field_1755);
    }

    @AfterEach
    void animateAgain() {
        Modules.get(ClickGuiModule.class).animations.set(true);
    }

    /** Runs the ClickGUI module's button with that name, as its Run button does. */
    private static void run(String button) {
        Hook.press(Modules.get(ClickGuiModule.class), button);
    }

    @Test
    void friendsAreAddedByNameAndFromTheTabListAndRemoved() {
        var mc = Host.start();
        menu();
        Host.click("Friends");
        assertInstanceOf(FriendsScreen.class, mc.field_1755);

        // A name containing a space is refused with a message and never added.
        Host.say(":type a b");
        Host.say(":key ENTER");
        assertTrue(Host.screenText().contains("That's not a player name"));
        assertFalse(Friends.is("a b"));

        // Three backspaces erase "a b" before the valid name is typed.
        for (int i = 0; i < 3; i++) Host.say(":key BACKSPACE");
        Host.say(":type Alice_1");
        Host.say(":key ENTER");
        assertTrue(Friends.is("Alice_1"));
        assertTrue(Host.screenText().contains("Alice_1"));

        UUID bob = UUID.randomUUID();
        // A class_2703 carrying Bob_22's profile under a fresh UUID is handed to method_11113, so
        // the friends screen offers him as an entry to click.
        mc.method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136, class_2703.class_5893.field_29138),
            List.of(new class_2703.class_2705(bob, new GameProfile(bob, "Bob_22"), true, class_1934.field_9215))));
        Host.click("Bob_22");
        assertTrue(Friends.is("Bob_22"));
        // The UUID from that entry is stored with the name.
        assertEquals(bob, Friends.idOf("Bob_22"));
        assertFalse(Host.screenText().contains("Player")); // yourself is never offered

        // Whichever friend comes first in the list is the one the first remove button drops.
        String first = Friends.list().get(0);
        Host.click("remove");
        assertFalse(Friends.is(first));

        // The first Esc goes back to ClickGui and the second closes it.
        Host.say(":key ESCAPE");
        assertInstanceOf(ClickGui.class, mc.field_1755);
        Host.say(":key ESCAPE");
        // Toggling removes the test's friends, and only runs for names still present.
        for (String f : List.of("Alice_1", "Bob_22")) if (Friends.is(f)) Friends.toggle(f);
    }

    @Test
    void theBlockPickerTogglesBlocksInTheList() {
        var mc = Host.start();
        PaletteScan scan = Modules.get(PaletteScan.class);
        // Expanding PaletteScan's page first makes its blocks button show when the menu opens.
        ClickGui.expand(scan);
        menu();
        int n = scan.blocks.get().size();
        // The button's label is the list size followed by " blocks", so three chosen blocks read
        // "3 blocks".
        Host.click(n + " blocks");
        assertInstanceOf(BlockPickerScreen.class, mc.field_1755);
        assertTrue(Host.screenText().contains("diamond_ore")); // chosen ones first

        // Typing filters the picker so slime_block is on screen to click; each click on it toggles
        // it in scan.blocks.
        Host.say(":type slime");
        Host.click("slime_block");
        assertTrue(scan.blocks.get().contains("slime_block"));
        // The chosen count rises from n to n + 1 after the first click.
        assertTrue(Host.screenText().contains((n + 1) + " chosen"));
        Host.click("slime_block");
        assertFalse(scan.blocks.get().contains("slime_block"));

        Host.say(":key ESCAPE"); // clears the search
        Host.say(":key ESCAPE");
        assertInstanceOf(ClickGui.class, mc.field_1755);
        Host.say(":key ESCAPE"); // leaves Palette Scan's page
        Host.say(":key ESCAPE");
    }

    @Test
    void aboutShowsTheVersionTheJarAndTheConfigFolder() {
        var mc = Host.start();
        run("About this build (beta)");
        assertInstanceOf(AboutScreen.class, mc.field_1755);
        assertEquals("1.0.0", Feedback.vantageVersion());
        List<String> text = Host.screenText();
        assertTrue(text.contains("1.0.0"), text.toString());
        assertTrue(text.contains("none (running from a development tree)"), text.toString());
        assertTrue(text.stream().anyMatch(t -> t.startsWith("/") && Config.dir().toAbsolutePath().toString()
            .startsWith(t.replace("…", ""))), text.toString());
        Host.click("OK");
        assertFalse(mc.field_1755 instanceof AboutScreen);
    }

    @Test
    void theChangelogShowsTheBundledFileWrapped() {
        var mc = Host.start();
        run("What's new (beta)");
        assertInstanceOf(ChangelogScreen.class, mc.field_1755);
        List<String> text = Host.screenText();
        assertTrue(text.contains("In this build"), text.toString());
        assertTrue(text.stream().anyMatch(t -> t.startsWith("- Base Finder")), text.toString());
        // long entries go on over several lines
        assertTrue(text.stream().anyMatch(t -> t.startsWith("  ")), text.toString());
        Host.say(":key ESCAPE");
    }
}
