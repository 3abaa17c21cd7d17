// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2488 extends class_2248 {
    public static final class_2758 field_11518 = class_2758.of("layers", 1, 8);

    public class_2488(String id) { super(id); }
}
