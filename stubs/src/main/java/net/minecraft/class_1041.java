// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The game window: 854x480 pixels at GUI scale 2. */
public class class_1041 {
    /**
     * These never change here, unlike the game, where they follow the real window.
     */
    private int width = 854, height = 480;
    private double scale = 2;

    public int method_4489() { return width; }

    public int method_4506() { return height; }

    public double method_4495() { return scale; }

    public int scaledWidth() { return (int) Math.ceil(width / scale); }

    public int scaledHeight() { return (int) Math.ceil(height / scale); }

    public long method_4490() { return 1L; }
}
