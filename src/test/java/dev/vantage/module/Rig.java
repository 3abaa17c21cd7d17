/*
 * Lets module tests act as the user and the server through the running client reached by
 * Host.start(). They type chat lines or apply packets, advance one step, and get back only the
 * chat lines that step added. They switch a Base Finder toggle on through chat and put it back on
 * close. They build or resend chunk packets and unload chunks while notifying the chunk listeners.
 * They also run one module's 3D render into a fresh R3 and report how many quads it added.
 */
package dev.vantage.module;

import dev.vantage.Host;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.render.RenderStyle;
import dev.vantage.setting.BoolSetting;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.class_1923;
import net.minecraft.class_2596;
import net.minecraft.class_2672;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_6603;
import net.minecraft.class_6606;
import net.minecraft.client.main.Main;

/** What the module tests do as the user and the server: lines typed, Base Finder parts, chunks resent, a frame drawn. */
public final class Rig {
    private Rig() {}

    /** Types every line, then runs one step (20 ticks and a frame); returns the chat lines they added. */
    public static List<String> say(String... lines) {
        // Each line goes in through Main.input before the single step, so all of them are handled
        // within one step's worth of ticks.
        return step(() -> { for (String l : lines) Main.input(l); });
    }

    /** Applies the packets as the client does, then runs one step; returns the chat lines they added. */
    public static List<String> send(class_2596<?>... packets) {
        return step(() -> { for (var p : packets) Main.send(p); });
    }

    private static List<String> step(Runnable what) {
        var chat = Host.start().field_1705.method_1743().lines();
        int before = chat.size();
        what.run();
        Main.step();
        List<String> out = new ArrayList<>();
        for (int i = before; i < chat.size(); i++) out.add(chat.get(i).getString());
        return out;
    }


    /** The first chat line containing the text, or fails with all of them. */
    public static String line(List<String> chat, String text) {
        // The earliest matching line wins when several contain the text; the error message lists
        // every line so a failure shows what the chat did get.
        for (String l : chat) if (l.contains(text)) return l;
        throw new AssertionError("no chat line with '" + text + "' in " + chat);
    }


    /** A Base Finder part switched on as a user does: Base Finder on, then the part's toggle on its page. */
    public static Part part(String toggle) {
        return new Part(toggle);
    }

    /** A switched-on part; {@link #chat} holds what the chat got while it came on and ran a step; close puts both back. */
    public static final class Part implements AutoCloseable {
        private final String toggle;
        /**
         * The states of Base Finder and the toggle are recorded before anything changes, so close
         * can restore exactly what was there.
         */
        private final boolean ownerWas, was;
        public final List<String> chat = new ArrayList<>();

        private Part(String toggle) {
            BaseFinder bf = Modules.get(BaseFinder.class);
            // The toggle is found by setting id; an unknown id throws from orElseThrow, and the
            // cast requires the setting to be a BoolSetting.
            BoolSetting t = (BoolSetting) bf.settings.stream().filter(s -> s.id().equals(toggle)).findFirst().orElseThrow();
            this.toggle = toggle;
            ownerWas = bf.isEnabled();
            was = t.on();
            // ".toggle" flips Base Finder, so it is sent only when Base Finder was off; otherwise
            // it would turn the module off.
            if (!ownerWas) chat.addAll(say(".toggle base-finder"));
            chat.addAll(say(".set base-finder " + toggle + " on"));
            // An empty say() runs one more step with the part already on, so the chat collected
            // includes what the part wrote while running.
            chat.addAll(say());
        }

        @Override public void close() {
            // The toggle is restored first. Base Finder is toggled back off only if the
            // constructor turned it on.
            say(".set base-finder " + toggle + (was ? " on" : " off"));
            if (!ownerWas) say(".toggle base-finder");
        }
    }

    /** The chunk as the client holds it, sent again by the server (as when it comes back into view). */
    public static class_2672 again(int cx, int cz) {
        class_2818 c = Host.start().field_1687.method_2935().method_21730(cx, cz);
        class_6603 data = new class_6603();
        // Every value of the chunk's method_12214 map is copied into data, so the resent packet
        // carries them along with the chunk.
        for (var be : c.method_12214().values()) data.add(be.method_11016(), be.method_11017());
        return new class_2672(cx, cz, c, data, class_6606.empty());
    }

    /** Sends the chunk again as the client holds it. */
    public static void resend(int cx, int cz) {
        Main.send(again(cx, cz));
    }

    /** A chunk the server sends that the flat world does not have: empty but for what the test sets. */
    public static class_2818 chunk(int cx, int cz) {
        // The chunk is created against the client world at that position; this call does not place
        // it in the world.
        return new class_2818(Host.start().field_1687, new class_1923(cx, cz));
    }

    /** A chunk of stone up to Y 127. */
    public static class_2818 stone(int cx, int cz) {
        class_2818 c = chunk(cx, cz);
        var st = net.minecraft.class_2246.field_10340.method_9564();
        // The fill covers Y −64 through 127 in all 16 by 16 columns. The block x is the chunk x
        // times 16 plus the offset, so cx = 2 fills x 32 to 47.
        for (int y = -64; y < 128; y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) c.set(new net.minecraft.class_2338(cx * 16 + x, y, cz * 16 + z), st);
        return c;
    }

    /** The server unloads a chunk: the client drops it and tells the listeners, as the game does. */
    public static void unload(int cx, int cz) {
        class_310 mc = Host.start();
        // remove returns null when the client held no such chunk, and then no listener is told.
        class_2818 c = mc.field_1687.method_2935().remove(cx, cz);
        if (c != null) for (var l : ClientChunkEvents.CHUNK_UNLOAD.listeners()) l.onChunkUnload(mc.field_1687, c);
    }

    /** The quads one frame of the module adds, as the Render3D dispatch calls it; -1 when it drew only lines or labels. */
    public static int draw(Module m) {
        class_310 mc = Host.start();
        RenderStyle style = EspStyle.snapshot();
        style.reveal = false; // no fade-in, so the first frame has its fills
        R3 r = new R3(mc.field_1773.method_19418(), 1f, style);
        // The module is handed to r before its render call, as the dispatch does, so what it draws
        // is recorded on this R3.
        r.from(m);
        m.onRender3D(r);
        // Zero quads with something drawn gives −1; zero quads with nothing drawn gives 0;
        // otherwise the result is the quad count.
        return r.quadCount() == 0 && !r.empty() ? -1 : r.quadCount();
    }
}
