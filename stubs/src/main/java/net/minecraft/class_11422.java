// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Dialog keys. */
public final class class_11422 {
    public static final class_5321<class_11419> field_60626 = class_5321.of("server_links");
    public static final class_5321<class_11419> field_60627 = class_5321.of("custom_options");
}
