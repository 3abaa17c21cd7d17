// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String label, int width, int height, boolean depth) { super(width, height); }
}
