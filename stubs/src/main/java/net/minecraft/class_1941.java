// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1941 {
    /**
     * Always false here, for any box; the game checks the box against collision shapes.
     */
    public boolean method_18026(class_238 a0) { return false; }
}
