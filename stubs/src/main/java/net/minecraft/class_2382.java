// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An integer x, y, z. */
public class class_2382 {
    protected int x, y, z;

    public class_2382(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int method_10263() { return x; }

    public int method_10264() { return y; }

    public int method_10260() { return z; }

    public double method_10262(class_2382 o) { return method_19770(new class_243(o.x, o.y, o.z)); }

    public double method_19770(class_2374 p) {
        double dx = x - p.method_10216(), dy = y - p.method_10214(), dz = z - p.method_10215();
        return dx * dx + dy * dy + dz * dz;
    }

    public int method_19455(class_2382 o) { return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z); }

    public String method_23854() { return x + ", " + y + ", " + z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
