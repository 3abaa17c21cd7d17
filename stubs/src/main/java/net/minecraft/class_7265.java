// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_7265 {
    public boolean method_31481() { return false; }
    public class_238 method_5829() { return null; }
}
