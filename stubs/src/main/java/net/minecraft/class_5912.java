// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5912 {
    /**
     * Null here, where the game returns an Optional.
     */
    public java.util.Optional method_14486(class_2960 a0) { return null; }
}
