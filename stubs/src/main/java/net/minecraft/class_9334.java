// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Data component types. */
public final class class_9334 {
    public static final class_9331<class_2561> field_49622 = new class_9331<>();
    public static final class_9331<class_9290> field_49632 = new class_9331<>();
    public static final class_9331<Object> field_49643 = new class_9331<>();
}
