// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A chunk section position (x, y, z in sections). */
public class class_4076 extends class_2382 {
    private class_4076(int x, int y, int z) { super(x, y, z); }

    public static class_4076 method_18676(int x, int y, int z) { return new class_4076(x, y, z); }

    public static class_4076 method_18682(class_2338 p) {
        return new class_4076(p.method_10263() >> 4, p.method_10264() >> 4, p.method_10260() >> 4);
    }

    public static int method_18675(int block) { return block >> 4; }

    public static int method_18688(int section) { return section << 4; }

    public static int method_32205(int section, int offset) { return (section << 4) + offset; }

    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int method_18686(long l) { return (int) (l >> 42); }

    public static int method_18689(long l) { return (int) (l << 44 >> 44); }

    public static int method_18690(long l) { return (int) (l << 22 >> 42); }

    public int method_18674() { return x; }

    public int method_18683() { return y; }

    public int method_18687() { return z; }
}
