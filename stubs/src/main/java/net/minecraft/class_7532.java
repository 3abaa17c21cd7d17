// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_7532 {
    public static void method_52722(class_332 a0, class_8685 a1, int a2, int a3, int a4) {}
}
