// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_7115 extends class_2248 {
    public static final class_2758 field_37588 = class_2758.of("age", 0, 4);
    public static final class_2746 field_37591 = class_2746.of("hanging");

    public class_7115(String id) { super(id); }
}
