// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The random source of chunk decoration: seeded per chunk, then per feature step. */
public class class_2919 implements class_5819 {
    private final java.util.Random r;

    public class_2919(class_6677 base) { r = base.random; }

    /** The chunk's population seed from the world seed and the chunk's block origin; the source is seeded with it. */
    public long method_12661(long worldSeed, int x, int z) {
        r.setSeed(worldSeed);
        long a = r.nextLong() | 1L, b = r.nextLong() | 1L;
        long seed = (long) x * a + (long) z * b ^ worldSeed;
        r.setSeed(seed);
        return seed;
    }

    /** Seeds the source for one feature of one generation step. */
    public void method_12664(long populationSeed, int index, int step) { r.setSeed(populationSeed + index + 10000L * step); }

    public int method_43048(int bound) { return r.nextInt(bound); }

    public float method_43057() { return r.nextFloat(); }

    public double method_43058() { return r.nextDouble(); }
}
