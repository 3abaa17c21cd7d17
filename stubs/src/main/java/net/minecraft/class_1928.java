// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Game rules. */
public class class_1928 {
    /**
     * The features are ignored and no rules are kept, unlike the game's rule set.
     */
    public class_1928(class_7699 features) {}
}
