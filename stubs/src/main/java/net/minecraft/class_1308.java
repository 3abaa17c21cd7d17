// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1308 extends class_1309 {
    public class_1308(class_1299<?> type, class_1937 world) { super(type, world); }
    public boolean method_5987() { return false; }
    public void method_7217(boolean a0) {}
}
