// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public enum class_811 {
    /**
     * No constants here; the game's enum lists each display context.
     */
    ;
    public boolean method_29998() { return false; }
}
