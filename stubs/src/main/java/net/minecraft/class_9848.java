// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_9848 {
    public static int method_61318(float a0, float a1, float a2, float a3) { return 0; }
    public static int method_61319(float a0, int a1, int a2) { return 0; }
    public static int method_61320(int a0) { return 0; }
    public static int method_61324(int a0, int a1, int a2, int a3) { return 0; }
    public static int method_61327(int a0) { return 0; }
    public static int method_61329(int a0) { return 0; }
    public static int method_61330(int a0, int a1) { return 0; }
    public static int method_61331(int a0) { return 0; }
    public static int method_61334(int a0) { return 0; }
}
