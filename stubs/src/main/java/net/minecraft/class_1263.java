// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1263 {
    /**
     * Always null here, where the game gives a stack, the empty one for a vacant slot.
     */
    public class_1799 method_5438(int a0) { return null; }
}
