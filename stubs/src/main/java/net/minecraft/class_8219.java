// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8219 extends class_437 {
    /**
     * The parent screen is dropped here; the game's screen keeps it.
     */
    public class_8219(class_437 a0) {}
    protected class_8219() {}
}
