package dev.vantage.core;

import dev.vantage.module.client.HudModule;

import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5250;

public final class Chat {
    /** A gray info line. */
    public static void info(String text) {
        send(class_2561.method_43470(text).method_27692(class_124.field_1080));
    }

    public static void send(class_2561 body) {
        class_310 mc = class_310.method_1551();
        // Messages are dropped while field_1724 is null.
        if (mc.field_1724 == null) return;
        // Every line gets the "[Vantage] " prefix in the accent colour.
        class_5250 line = class_2561.method_43470("[Vantage] ").method_54663(Theme.accent()).method_10852(body);
        mc.field_1705.method_1743().method_1812(line);
    }

    /** Chat line plus a ping sound when the HUD module's ping option is on. */
    public static void alert(class_2561 body, float pitch) {
        send(body);
        // The line is always sent. Only the sound depends on the option.
        if (!Modules.get(HudModule.class).pingSound.on()) return;
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4758(class_3417.field_14627, pitch));
    }

    /** Coordinates as text, passed through the streamer veil. */
    public static String coords(int x, int y, int z) { return Streamer.coords(x + " " + y + " " + z); }

    private Chat() {}
}
