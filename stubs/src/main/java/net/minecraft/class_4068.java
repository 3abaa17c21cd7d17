// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4068 {
    public void method_25394(class_332 a0, int a1, int a2, float a3) {}
}
