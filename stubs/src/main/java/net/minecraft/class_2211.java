// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2211 extends class_2248 {
    public static final class_2758 field_9916 = class_2758.of("stage", 0, 1);

    public class_2211(String id) { super(id); }
}
