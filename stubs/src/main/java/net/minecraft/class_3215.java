// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_3215 extends class_2802 {
    public class_2794 method_12129() { return null; }
}
