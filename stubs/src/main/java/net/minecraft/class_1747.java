// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1747 extends class_1792 {
    /**
     * Always null here; the game's item always names its block.
     */
    public class_2248 method_7711() { return null; }
}
