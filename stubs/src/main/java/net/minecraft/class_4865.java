// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A plant that grows from its tip, aging as it goes. */
public abstract class class_4865 extends class_2248 {
    public static final class_2758 field_22509 = class_2758.of("age", 0, 25);

    protected class_4865(String id) { super(id); }
}
