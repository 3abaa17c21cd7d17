// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1533 extends class_1297 {
    public class_1533(class_1299<?> type, class_1937 world) { super(type, world); }
    /**
     * Always null here, where the game gives the framed stack, empty when the frame is bare.
     */
    public class_1799 method_6940() { return null; }
}
