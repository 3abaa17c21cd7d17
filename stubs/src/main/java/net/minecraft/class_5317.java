// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** World preset keys. */
public final class class_5317 {
    public static final class_5321<class_7145> field_25050 = class_5321.of("normal");
    public static final class_5321<class_7145> field_25054 = class_5321.of("flat");
}
