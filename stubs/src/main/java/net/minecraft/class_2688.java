// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2688 {
    /**
     * Always null here; the game returns the value or throws.
     */
    public Comparable method_11654(class_2769 a0) { return null; }
    public boolean method_28498(class_2769 a0) { return false; }
}
