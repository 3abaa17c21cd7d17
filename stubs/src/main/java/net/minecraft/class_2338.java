// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A block position; packs into a long as x 26 bits (high), z 26 bits, y 12 bits (low). */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) { super(x, y, z); }

    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public static int method_10061(long l) { return (int) (l >> 38); }

    public static int method_10071(long l) { return (int) (l << 52 >> 52); }

    public static int method_10083(long l) { return (int) (l << 26 >> 38); }

    public static class_2338 method_10092(long l) { return new class_2338(method_10061(l), method_10071(l), method_10083(l)); }

    public static long method_10096(long l, int dx, int dy, int dz) {
        return method_10064(method_10061(l) + dx, method_10071(l) + dy, method_10083(l) + dz);
    }

    public long method_10063() { return method_10064(x, y, z); }

    public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }

    public class_2338 method_10062() { return new class_2338(x, y, z); }

    public class_2338 method_10084() { return method_10086(1); }

    public class_2338 method_10086(int n) { return new class_2338(x, y + n, z); }

    public class_2338 method_10074() { return method_10087(1); }

    public class_2338 method_10087(int n) { return new class_2338(x, y - n, z); }

    public class_2338 method_10093(class_2350 d) {
        return new class_2338(x + d.method_10148(), y + d.method_10164(), z + d.method_10165());
    }

    public class_243 method_46558() { return new class_243(x + 0.5, y + 0.5, z + 0.5); }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static class_2338 method_49638(class_2374 p) { return method_49637(p.method_10216(), p.method_10214(), p.method_10215()); }

    /**
     * Builds a list of separate positions, x fastest, then z, then y; the game's iterator reuses
     * one mutable position, x fastest, then y, then z, so results kept there must be copied.
     */
    public static Iterable<class_2338> method_10094(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<class_2338> out = new ArrayList<>();
        for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) out.add(new class_2338(x, y, z));
        return out;
    }

    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        return method_10094(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
            Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }

        public class_2339(int x, int y, int z) { super(x, y, z); }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_25505(class_2382 p, class_2350 d) {
            return method_10103(p.x + d.method_10148(), p.y + d.method_10164(), p.z + d.method_10165());
        }
    }
}
