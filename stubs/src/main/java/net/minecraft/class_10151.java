// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_10151 {
    public class_279 method_62941(class_2960 a0, java.util.Set a1) { return null; }
}
