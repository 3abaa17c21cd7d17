// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2333 extends class_2248 {
    public static final class_2746 field_10958 = class_2746.of("eye");

    public class_2333(String id) { super(id); }
}
