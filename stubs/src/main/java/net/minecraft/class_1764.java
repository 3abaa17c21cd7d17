// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1764 extends class_1792 {
    /**
     * Always false here; the game reports whether the stack holds loaded projectiles.
     */
    public static boolean method_7781(class_1799 a0) { return false; }
}
