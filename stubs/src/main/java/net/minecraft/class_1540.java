// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1540 extends class_1297 {
    public class_1540(class_1299<?> type, class_1937 world) { super(type, world); }
    /**
     * Always null here, where the game gives the falling block's state.
     */
    public class_2680 method_6962() { return null; }
}
