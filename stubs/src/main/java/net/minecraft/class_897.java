// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_897 {
    /**
     * Empty: the render state takes nothing from the entity here.
     */
    public void method_62354(class_1297 a0, class_10017 a1, float a2) {}
    public class_2561 method_62426(class_1297 a0) { return null; }
}
