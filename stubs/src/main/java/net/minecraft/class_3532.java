// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public final class class_3532 {
    public static double method_15338(double d) {
        double w = d % 360;
        if (w >= 180) w -= 360;
        if (w < -180) w += 360;
        return w;
    }

    public static float method_15393(float f) { return (float) method_15338(f); }

    public static int method_15340(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }

    public static double method_15350(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    public static float method_15363(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    public static float method_15355(float f) { return (float) Math.sqrt(f); }

    public static int method_15357(double d) { return (int) Math.floor(d); }

    public static int method_15386(float f) { return (int) Math.ceil(f); }

    public static float method_15374(float f) { return (float) Math.sin(f); }

    public static float method_15388(float from, float to, float step) {
        float delta = method_15393(to - from);
        return from + Math.max(-step, Math.min(step, delta));
    }

    public static double method_16436(double t, double a, double b) { return a + t * (b - a); }

    public static float method_16439(float t, float a, float b) { return a + t * (b - a); }
}
