// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2282 extends class_2248 {
    public static final class_2758 field_10779 = class_2758.of("age", 0, 2);

    public class_2282(String id) { super(id); }
}
