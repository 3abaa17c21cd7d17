// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_433 extends class_437 {
    public class_433(boolean a0) {}
    protected class_433() {}
    public boolean method_53558() { return false; }
}
