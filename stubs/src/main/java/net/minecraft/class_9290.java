// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_9290 {
    public java.util.List<class_2561> comp_2400() { return null; }
}
