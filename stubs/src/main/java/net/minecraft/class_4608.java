// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4608 {
    public class_1043 field_21013;
    public static int field_21444;
}
