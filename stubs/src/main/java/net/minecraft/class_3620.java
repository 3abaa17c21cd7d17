// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public final class class_3620 {
    static final class_3620 NONE = new class_3620(0);
    public final int field_16011;

    private class_3620(int color) { field_16011 = color; }
}
