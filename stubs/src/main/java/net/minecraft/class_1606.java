// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1606 extends class_1308 {
    public class_1606(class_1299<?> type, class_1937 world) { super(type, world); }
}
