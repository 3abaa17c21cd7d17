// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2421 extends class_2248 {
    public static final class_2758 field_11306 = class_2758.of("age", 0, 3);

    public class_2421(String id) { super(id); }
}
