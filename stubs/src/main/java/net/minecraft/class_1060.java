// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1060 {
    public void method_4615(class_2960 a0) {}
    public void method_4616(class_2960 a0, class_1044 a1) {}
}
