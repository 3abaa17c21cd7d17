// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_6489 {
    public String comp_4025() { return null; }
    public int comp_4027() { return 0; }
    public boolean comp_4031() { return false; }
}
