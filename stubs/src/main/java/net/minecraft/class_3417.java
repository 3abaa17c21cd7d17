// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The sounds the mod names. */
public class class_3417 {
    public static final class_3414 field_14627 = new class_3414(class_2960.method_60656("entity.experience_orb.pickup"));
}
