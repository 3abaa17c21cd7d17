// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1492 extends class_1429 {
    public class_1492(class_1299<?> type, class_1937 world) { super(type, world); }
    public boolean method_6703() { return false; }
}
