// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1074 {
    public static String method_4662(String a0, Object[] a1) { return null; }
}
