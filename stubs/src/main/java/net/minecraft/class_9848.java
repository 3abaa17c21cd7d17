// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** ARGB colour packing: channels are 0..255, alpha in the top byte. */
public class class_9848 {
    public static int method_61318(float a, float r, float g, float b) {
        // Each channel is rounded here, so 0.5 gives 128; the game floors, giving 127.
        return method_61324(Math.round(a * 255f), Math.round(r * 255f), Math.round(g * 255f), Math.round(b * 255f));
    }
    public static int method_61319(float t, int from, int to) {
        return method_61324(lerp(t, method_61320(from), method_61320(to)), lerp(t, method_61327(from), method_61327(to)),
                lerp(t, method_61329(from), method_61329(to)), lerp(t, method_61331(from), method_61331(to)));
    }
    private static int lerp(float t, int a, int b) { return a + Math.round(t * (b - a)); }
    public static int method_61320(int c) { return c >>> 24; }
    public static int method_61324(int a, int r, int g, int b) {
        return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }
    public static int method_61327(int c) { return c >> 16 & 255; }
    public static int method_61329(int c) { return c >> 8 & 255; }
    public static int method_61330(int alpha, int c) { return (alpha & 255) << 24 | c & 0xFFFFFF; }
    public static int method_61331(int c) { return c & 255; }
    public static int method_61334(int c) { return c | 0xFF000000; }
}
