// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A typed character. */
public record class_11905(int comp_4793, int modifiers) {
    public String method_74226() { return Character.toString(comp_4793); }

    /**
     * Unlike the game, the section sign (167) is not rejected here.
     */
    public boolean method_74227() { return comp_4793 >= 32 && comp_4793 != 127; }
}
