// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Dialog tags. */
public final class class_11455 {
    public static final class_6862<class_11419> field_60663 = new class_6862<>("pause_screen_additions");
}
