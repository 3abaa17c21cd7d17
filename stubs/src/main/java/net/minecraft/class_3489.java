// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Item tags, with their members among the stand-in's items. */
public class class_3489 {
    public static final class_6862<class_1792> field_42611 = new class_6862<>("swords", "diamond_sword");
    public static final class_6862<class_1792> field_42612 = new class_6862<>("axes");
    public static final class_6862<class_1792> field_63257 = new class_6862<>("spears");
}
