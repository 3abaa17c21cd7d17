/*
 * Packs, blends and converts ARGB colours held in ints, and formats and parses them as hex text.
 */
package dev.vantage.core.util;

import java.awt.Color;
import java.util.Locale;

import net.minecraft.class_3532;
import net.minecraft.class_9848;

public final class Colors {

    public static int withAlpha(int argb, int alpha) {
        return class_9848.method_61330(class_3532.method_15340(alpha, 0, 255), argb);
    }

    public static int fade(int argb, float t) {
        // Multiplies the channel read by method_61320 by t, with t clamped to [0,1].
        return class_9848.method_61330(
                Math.round(class_9848.method_61320(argb) * class_3532.method_15363(t, 0f, 1f)), argb);
    }

    public static int opaque(int argb) {
        return class_9848.method_61334(argb);
    }

    public static int mix(int a, int b, float t) {
        // Clamps t, then interpolates all four channels with rounding. For example, chan(0, 255,
        // 0.5) gives round(127.5) = 128.
        float f = class_3532.method_15363(t, 0f, 1f);
        return class_9848.method_61324(
                chan(class_9848.method_61320(a), class_9848.method_61320(b), f),
                chan(class_9848.method_61327(a), class_9848.method_61327(b), f),
                chan(class_9848.method_61329(a), class_9848.method_61329(b), f),
                chan(class_9848.method_61331(a), class_9848.method_61331(b), f));
    }

    public static int mix(int a, int b, double t) {
        return mix(a, b, (float) t);
    }

    private static int chan(int p, int q, float f) {
        return Math.round(p + (q - p) * f);
    }

    public static int scale(int argb, float k) {
        // A negative k counts as 0, and results are capped at 255. The method_61320 channel passes
        // through unscaled.
        float f = Math.max(0f, k);
        return class_9848.method_61324(class_9848.method_61320(argb),
                Math.min(255, Math.round(class_9848.method_61327(argb) * f)),
                Math.min(255, Math.round(class_9848.method_61329(argb) * f)),
                Math.min(255, Math.round(class_9848.method_61331(argb) * f)));
    }

    public static int lighten(int argb, float k) {
        // Mixing toward an opaque colour would also pull alpha toward 0xFF, so the original top
        // byte is put back. The same applies in darken.
        return (mix(argb, 0xFFFFFFFF, k) & 0x00FFFFFF) | (argb & 0xFF000000);
    }

    public static int darken(int argb, float k) {
        return (mix(argb, 0xFF000000, k) & 0x00FFFFFF) | (argb & 0xFF000000);
    }

    /**
     * Returns {h, s, v}, each in [0,1], with h 0 for greys. For r=1, g=0, b=0.5: (0-0.5)%6 = -0.5,
     * divided by 6 is -0.083, and wrapping gives 0.917.
     */
    public static float[] toHsv(int argb) {
        float r = class_9848.method_61327(argb) / 255f;
        float g = class_9848.method_61329(argb) / 255f;
        float b = class_9848.method_61331(argb) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h = 0f;
        if (d > 0f) {
            if (max == r) h = ((g - b) / d) % 6f;
            else if (max == g) h = (b - r) / d + 2f;
            else h = (r - g) / d + 4f;
            h /= 6f;
            if (h < 0f) h += 1f;
        }
        return new float[] { h, max == 0f ? 0f : d / max, max };
    }

    public static int fromHsv(float h, float s, float v, int alpha) {
        // The alpha argument becomes the top byte, and the HSBtoRGB alpha is masked off.
        return (alpha << 24) | (Color.HSBtoRGB(h, s, v) & 0x00FFFFFF);
    }

    public static String hex(int argb) {
        return String.format(Locale.ROOT, "#%08X", argb);
    }

    public static int parse(String text) {
        String h = text.startsWith("#") ? text.substring(1) : text;
        // Accepts 1 to 8 hex digits after an optional "#". Otherwise it throws
        // NumberFormatException.
        if (!h.matches("[0-9a-fA-F]{1,8}")) throw new NumberFormatException("not a colour: " + text);
        // Parsing as long, then narrowing, lets 8 digits such as FF112233 become a negative int
        // instead of failing.
        int v = (int) Long.parseLong(h, 16);
        // Only exactly 6 digits get an opaque alpha. "FFF" stays 0x00000FFF.
        return h.length() == 6 ? v | 0xFF000000 : v;
    }

    private Colors() {
    }
}
