/*
 * Boots the client once per JVM and lets tests type input and read what was drawn. start() empties
 * the game directory, boots through Main.boot(), confirms the TermsScreen when it shows, and
 * insists that a world was joined. say, screenText and click hand lines to Main.input and advance
 * with Main.step or Main.frame, then read chat or Main.lastScreen(). Every later start() returns
 * the client cached in mc.
 */
package dev.vantage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.client.main.Main;

/**
 * Starts the mod once per test run on the stand-in host, as the start does: a fresh game folder, the
 * entrypoints, the title screen, the terms confirmed on their screen, the flat world joined.
 */
public final class Host {
    /**
     * Set by the first boot that succeeds. Once it is non-null, start() skips the wipe and the
     * boot entirely.
     */
    private static class_310 mc;

    private Host() {}

    /**
     * Synchronized so that tests calling this at the same time cannot wipe the folder or boot
     * twice.
     */
    public static synchronized class_310 start() {
        if (mc != null) return mc;
        try {
            // The folder is wiped before booting, so no config or terms answer from an earlier run
            // is read. That is why the TermsScreen can appear here.
            wipe(FabricLoader.getInstance().getGameDir());
            mc = Main.boot();
        } catch (Exception e) {
            // If Main.boot() throws, mc stays null and the next start() tries the whole boot
            // again.
            throw new IllegalStateException(e);
        }
        if (mc.field_1755 instanceof dev.vantage.gui.TermsScreen) click("Confirm");
        if (mc.field_1687 == null) throw new IllegalStateException("the stand-in world was not joined");
        Main.ticks(1); // the client's next tick sees the world it joined, before any test runs
        return mc;
    }

    /** Types a line as the user would (chat, a command, or a ':' host line); returns the chat lines it added. */
    public static List<String> say(String line) {
        var chat = start().field_1705.method_1743().lines();
        int before = chat.size();
        Main.input(line);
        // Main.step() lets the client handle the line before the new chat lines are collected.
        // Replies that arrive on later ticks are not included.
        Main.step();
        List<String> out = new ArrayList<>();
        for (int i = before; i < chat.size(); i++) out.add(chat.get(i).getString());
        return out;
    }

    /** The texts the open screen (or, with none open, the HUD) drew in a fresh frame. */
    public static List<String> screenText() {
        // A frame is drawn first, so the texts returned come from the current state rather than
        // from an earlier frame.
        Main.frame();
        return Main.lastScreen().stream().map(class_332.Drawn::text).toList();
    }

    /** Clicks the middle of the first drawn text that equals the given one. */
    public static void click(String text) {
        Main.frame();
        for (var d : Main.lastScreen())
            if (d.text().equals(text)) {
                // The click lands just inside the text's drawn corner. For example, text drawn at
                // 100, 50 is clicked at 102, 53.
                Main.input(":click " + (d.x() + 2) + " " + (d.y() + 3));
                Main.step();
                return;
            }
        // The failure message lists every text on a fresh frame, so a mismatch can be read
        // straight from the error.
        throw new AssertionError("no '" + text + "' on screen: " + screenText());
    }

    private static void wipe(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> all = Files.walk(dir)) {
            // Files.walk lists a folder before its contents, so reverse order deletes children
            // first. Files.delete refuses a folder that is not empty.
            for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
