// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_12076 {
    public float field_63091;
    public float field_63093;
    public float field_63094;
    public int field_63097;
    public float field_64465;
    public float field_64466;
}
