// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Fluid tags. */
public class class_3486 {
    public static final class_6862<class_3611> field_15517 = new class_6862<>("water", "water", "flowing_water");
}
