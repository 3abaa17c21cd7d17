// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Chat formatting codes. */
public enum class_124 {
    field_1065('6', 0xFFAA00), field_1080('7', 0xAAAAAA), field_1060('a', 0x55FF55), field_1061('c', 0xFF5555),
    field_1076('d', 0xFF55FF), field_1054('e', 0xFFFF55);

    private final char code;
    private final int color;

    class_124(char code, int color) { this.code = code; this.color = color; }

    int color() { return color; }

    public static String method_539(String s) { return s == null ? null : s.replaceAll("(?i)\u00a7[0-9a-fk-or]", ""); }

    @Override
    public String toString() { return "\u00a7" + code; }
}
