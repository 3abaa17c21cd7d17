// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1294 {
    /**
     * Left null here, where the game holds a registered effect.
     */
    public static class_6880<class_1291> field_5919;
}
