// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_922 extends class_897 {
    /**
     * Always 0 here; the game packs an overlay from hurt state and progress.
     */
    public static int method_23622(class_10042 a0, float a1) { return 0; }
}
