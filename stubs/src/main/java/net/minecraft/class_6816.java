// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_6816 {
    public static class_5321 field_36046;
    public static class_5321 field_36069;
    public static class_5321 field_36070;
}
