// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_703 {
    public void method_3077(int a0) {}
    public void method_34753(double a0, double a1, double a2) {}
}
