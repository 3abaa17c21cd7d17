// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2397 extends class_2248 {
    public static final class_2758 field_11199 = class_2758.of("distance", 1, 7);
    public static final class_2746 field_11200 = class_2746.of("persistent");

    public class_2397(String id) { super(id); }
}
