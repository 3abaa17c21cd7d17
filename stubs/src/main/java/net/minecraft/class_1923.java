// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A chunk position. */
public class class_1923 {
    public final int field_9181, field_9180;

    public class_1923(int x, int z) { field_9181 = x; field_9180 = z; }

    public static long method_8331(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static int method_8325(long l) { return (int) l; }

    public static int method_8332(long l) { return (int) (l >>> 32); }

    public long method_8324() { return method_8331(field_9181, field_9180); }

    public int method_8326() { return field_9181 << 4; }

    public int method_8328() { return field_9180 << 4; }

    public int method_33940() { return method_8326() + 8; }

    public int method_33942() { return method_8328() + 8; }

    @Override
    public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }

    /**
     * Hashes the packed long here, while the game mixes x and z with its own constants, so hash
     * values differ.
     */
    @Override
    public int hashCode() { return Long.hashCode(method_8324()); }

    @Override
    public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
