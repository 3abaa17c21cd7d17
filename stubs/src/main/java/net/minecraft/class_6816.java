// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Keys of the ore placed features. */
public class class_6816 {
    public static final class_5321<class_6796> field_36046 = class_5321.of("ore_emerald");
    public static final class_5321<class_6796> field_36069 = class_5321.of("ore_coal_upper");
    public static final class_5321<class_6796> field_36070 = class_5321.of("ore_coal_lower");
}
