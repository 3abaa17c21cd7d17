// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_7574 {
    public void method_46552(class_310 a0, class_437 a1, Runnable a2, boolean a3) {}
}
