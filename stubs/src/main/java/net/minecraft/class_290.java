// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Vertex formats. */
public final class class_290 {
    public static final class_293 field_1576 = new class_293();
}
