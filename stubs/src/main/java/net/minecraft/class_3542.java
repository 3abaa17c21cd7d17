// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_3542 {
    public String method_15434() { return null; }
}
