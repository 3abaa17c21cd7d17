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
        var chat = Host.start().field_1705.method_1743().lines();
        int before = chat.size();
        for (String l : lines) Main.input(l);
        Main.step();
        List<String> out = new ArrayList<>();
        for (int i = before; i < chat.size(); i++) out.add(chat.get(i).getString());
        return out;
    }

    /** The first chat line containing the text, or fails with all of them. */
    public static String line(List<String> chat, String text) {
        for (String l : chat) if (l.contains(text)) return l;
        throw new AssertionError("no chat line with '" + text + "' in " + chat);
    }

    /** A Base Finder part switched on as a user does: Base Finder on, then the part's toggle on its page. */
    public static AutoCloseable part(String toggle) {
        BaseFinder bf = Modules.get(BaseFinder.class);
        BoolSetting t = (BoolSetting) bf.settings.stream().filter(s -> s.id().equals(toggle)).findFirst().orElseThrow();
        boolean bfWas = bf.isEnabled(), was = t.on();
        if (!bfWas) say(".toggle base-finder");
        say(".set base-finder " + toggle + " on");
        return () -> {
            say(".set base-finder " + toggle + (was ? " on" : " off"));
            if (!bfWas) say(".toggle base-finder");
        };
    }

    /** The server sends the chunk again as the client holds it (as when it comes back into view). */
    public static void resend(int cx, int cz) {
        class_310 mc = Host.start();
        class_2818 c = mc.field_1687.method_2935().method_21730(cx, cz);
        class_6603 data = new class_6603();
        for (var be : c.method_12214().values()) data.add(be.method_11016(), be.method_11017());
        Main.send(new class_2672(cx, cz, c, data, class_6606.empty()));
    }

    /** A chunk the server sends that the flat world does not have: empty but for what the test sets. */
    public static class_2818 chunk(int cx, int cz) {
        return new class_2818(Host.start().field_1687, new class_1923(cx, cz));
    }

    /** The server unloads a chunk: the client drops it and tells the listeners, as the game does. */
    public static void unload(int cx, int cz) {
        class_310 mc = Host.start();
        class_2818 c = mc.field_1687.method_2935().remove(cx, cz);
        if (c != null) for (var l : ClientChunkEvents.CHUNK_UNLOAD.listeners()) l.onChunkUnload(mc.field_1687, c);
    }

    /** The quads one frame of the module adds, as the Render3D dispatch calls it; -1 when it drew only lines or labels. */
    public static int draw(Module m) {
        class_310 mc = Host.start();
        RenderStyle style = EspStyle.snapshot();
        style.reveal = false; // no fade-in, so the first frame has its fills
        R3 r = new R3(mc.field_1773.method_19418(), 1f, style);
        r.from(m);
        m.onRender3D(r);
        return r.quadCount() == 0 && !r.empty() ? -1 : r.quadCount();
    }
}
