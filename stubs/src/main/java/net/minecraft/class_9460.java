// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_9460 {
    /**
     * Stores nothing, and the getter gives null; the game keeps a stack per slot and gives the
     * empty stack, never null.
     */
    public void method_5673(class_1304 a0, class_1799 a1) {}
    public class_1799 method_6118(class_1304 a0) { return null; }
}
