// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2794 {
    public class_1966 method_12098() { return null; }
}
