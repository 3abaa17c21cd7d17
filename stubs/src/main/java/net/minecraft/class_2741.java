// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Shared block state properties. */
public class class_2741 {
    public static final class_2754<class_2350> field_12525 = class_2754.of("facing", class_2350.class);
}
