// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8021 {
    /**
     * Always 0 here; the game gives the widget's height and y.
     */
    public int method_25364() { return 0; }
    public int method_46427() { return 0; }
}
