// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5244 {
    public static class_2561 field_24335;
    public static class_2561 method_71951(boolean a0) { return null; }
}
