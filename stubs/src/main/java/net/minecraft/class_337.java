// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_337 {
    public void method_1796(class_332 a0) {}
}
