// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1109 implements class_1113 {
    public static class_1109 method_4758(class_3414 a0, float a1) { return null; }
}
