// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_6677 {
    public class_6677(long a0) {}
    protected class_6677() {}
}
