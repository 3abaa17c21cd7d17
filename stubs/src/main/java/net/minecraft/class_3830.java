// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_3830 extends class_2248 {
    public static final class_2758 field_17000 = class_2758.of("age", 0, 3);

    public class_3830(String id) { super(id); }
}
