// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A text style: colour and bold. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false);
    private final Integer color;
    private final boolean bold;

    private class_2583(Integer color, boolean bold) { this.color = color; this.bold = bold; }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold); }

    /**
     * Null turns into false here; the game keeps null to mean unset.
     */
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b != null && b); }

    public Integer color() { return color; }

    public boolean bold() { return bold; }
}
