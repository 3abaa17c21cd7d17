// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A player's inventory: 36 slots and the selected hotbar slot. */
public class class_1661 {
    private final class_1799[] slots = new class_1799[36];
    private int selected;

    /**
     * Index 36 or above throws here, where the game's inventory also answers for its armor and
     * offhand slots.
     */
    public class_1799 method_5438(int i) { return slots[i] == null ? class_1799.EMPTY : slots[i]; }

    /** Host side: puts a stack in a slot. */
    public void set(int i, class_1799 s) { slots[i] = s; }

    public int method_67532() { return selected; }

    public void method_61496(int i) { selected = i; }
}
