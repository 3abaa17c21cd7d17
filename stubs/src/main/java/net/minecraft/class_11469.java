// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Draws the server-links notice. */
public final class class_11469 {
    public static void method_71810(class_332 g, class_327 font) {}
}
