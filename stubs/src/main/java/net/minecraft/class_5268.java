// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5268 {
    public String method_150() { return null; }
}
