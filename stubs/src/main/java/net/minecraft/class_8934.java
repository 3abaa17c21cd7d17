// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8934 {
    public class_2338 method_11016() { return null; }
}
