// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Shared block state properties. */
public class class_2741 {
    public static final class_2754<class_2350> field_12525 = class_2754.of("facing", class_2350.class);
    /** Host side: a fluid block's level: 0 a source, 1 to 7 flowing, 8 and up falling. */
    public static final class_2758 LEVEL = class_2758.of("level", 0, 15);
}
