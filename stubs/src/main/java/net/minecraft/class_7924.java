// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Registry keys. */
public final class class_7924 {
    public static final class_5321<class_2378<class_6796>> field_41245 = class_5321.of("worldgen/placed_feature");
    public static final class_5321<class_2378<class_7145>> field_41250 = class_5321.of("worldgen/world_preset");
    public static final class_5321<class_2378<class_11419>> field_60818 = class_5321.of("dialog");
}
