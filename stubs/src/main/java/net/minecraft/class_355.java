// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_355 {
    public class_2561 field_2153;
    public class_2561 field_2154;
    public class_2561 method_1918(class_640 a0) { return null; }
    public void method_1919(class_332 a0, int a1, class_269 a2, class_266 a3) {}
}
