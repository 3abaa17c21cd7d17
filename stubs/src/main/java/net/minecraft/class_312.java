// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The mouse. */
public class class_312 {
    public double field_1789, field_1787;

    public void method_1598(long window, double horizontal, double vertical) {}

    public void method_1606(double time) {}

    public void method_1612() {}
}
