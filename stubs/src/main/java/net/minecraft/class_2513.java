// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2513 extends class_2248 {
    public static final class_2758 field_11584 = class_2758.of("age", 0, 7);

    public class_2513(String id) { super(id); }
}
