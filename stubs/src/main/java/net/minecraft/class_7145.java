// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_7145 {
    public class_7723 method_45546() { return null; }
}
