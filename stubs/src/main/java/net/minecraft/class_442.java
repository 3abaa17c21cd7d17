// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442(boolean a0) {}
    public class_442() {}
}
