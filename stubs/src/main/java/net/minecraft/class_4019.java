// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4019 extends class_1429 {
    public class_4019(class_1299<?> type, class_1937 world) { super(type, world); }
    public void method_18294(boolean a0) {}
}
