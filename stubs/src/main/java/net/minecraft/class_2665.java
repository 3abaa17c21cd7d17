// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2665 extends class_2248 {
    public static final class_2746 field_12191 = class_2746.of("extended");

    public class_2665(String id) { super(id); }
}
