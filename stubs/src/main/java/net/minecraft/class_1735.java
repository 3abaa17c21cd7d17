// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** One container slot. */
public class class_1735 {
    private class_1799 stack = class_1799.EMPTY;

    /**
     * Always the empty stack, as nothing here sets it; the game's slot reads its inventory.
     */
    public class_1799 method_7677() { return stack; }
}
