// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1542 extends class_1297 {
    public class_1542(class_1299<?> type, class_1937 world) { super(type, world); }
    private class_1799 stack = class_1799.EMPTY;

    public class_1799 method_6983() { return stack; }

    /** Host side: the stack it carries. */
    public void setStack(class_1799 s) { stack = s; }
}
