// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** 4096 light levels of 0..15, indexed y, z, x. */
public class class_2804 {
    private final byte[] data;

    public class_2804() { this(new byte[4096]); }

    public class_2804(byte[] data) { this.data = data; }

    public int method_12139(int x, int y, int z) { return data[class_2841.index(x, y, z)]; }

    public void set(int x, int y, int z, int v) { data[class_2841.index(x, y, z)] = (byte) v; }

    public class_2804 method_12144() { return new class_2804(data.clone()); }

    public boolean method_12146() { return false; }
}
