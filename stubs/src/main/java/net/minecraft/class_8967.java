// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public enum class_8967 {
    field_47383, field_47384;
    /**
     * Null here; the game gives each state's name.
     */
    public String method_15434() { return null; }
}
