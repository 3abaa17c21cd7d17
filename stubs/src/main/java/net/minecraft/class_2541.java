// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2541 extends class_2248 {
    public static final class_2746 field_11706 = class_2746.of("north");
    public static final class_2746 field_11702 = class_2746.of("east");
    public static final class_2746 field_11699 = class_2746.of("south");
    public static final class_2746 field_11696 = class_2746.of("west");

    public class_2541(String id) { super(id); }
}
