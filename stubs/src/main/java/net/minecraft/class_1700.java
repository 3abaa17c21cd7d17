// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1700 extends class_8836 {
    public class_1700(class_1299<?> type, class_1937 world) { super(type, world); }
}
