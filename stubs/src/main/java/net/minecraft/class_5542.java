// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5542 extends class_2248 {
    public static final class_2754<class_2350> field_27087 = class_2741.field_12525;

    public class_5542(String id) { super(id); }
}
