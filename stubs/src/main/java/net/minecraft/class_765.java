// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_765 {
    /**
     * Empty here, where the game's method does work.
     */
    public void method_3313(float a0) {}
}
