// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An attribute value. */
public class class_1324 {
    private double base;

    public void method_6192(double v) { base = v; }

    public double method_6201() { return base; }
}
