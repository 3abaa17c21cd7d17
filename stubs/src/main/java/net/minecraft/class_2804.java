// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** 4096 light levels of 0..15, indexed y, z, x, two to a byte as the game packs them: 2048 bytes, low nibble first. */
public class class_2804 {
    private final byte[] data;

    public class_2804() { this(new byte[2048]); }

    public class_2804(byte[] data) { this.data = data; }

    public int method_12139(int x, int y, int z) {
        int i = class_2841.index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    /** Host side: sets one level. */
    public void set(int x, int y, int z, int v) {
        int i = class_2841.index(x, y, z), shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (v & 15) << shift);
    }

    public class_2804 method_12144() { return new class_2804(data.clone()); }

    /**
     * Always false, since bytes always exist here, while the game's returns true before any are
     * allocated.
     */
    public boolean method_12146() { return false; }
}
