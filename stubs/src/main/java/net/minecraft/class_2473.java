// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2473 extends class_2248 {
    public class_2473(String id) { super(id); }
}
