// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A player's abilities. */
public class class_1656 {
    public boolean field_7478, field_7479, field_7480;
}
