// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1753 extends class_1792 {
    /**
     * Always 0 here, whatever the use time; the game turns that time into a draw fraction.
     */
    public static float method_7722(int a0) { return 0; }
}
