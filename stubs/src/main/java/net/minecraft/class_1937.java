// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A world: chunks, entities, scoreboard. */
public class class_1937 implements class_1922, class_5539 {
    public static final class_5321<class_1937> field_25179 = class_5321.of("overworld");
    /**
     * Seeded with 0, so runs repeat; the game's world random is not fixed.
     */
    public final class_5819 field_9229 = class_5819.create(0);
    protected final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final class_2802 chunks;
    private final class_269 scoreboard = new class_269();
    private final class_3568 light = new class_3568(this);
    protected long time;

    protected class_1937(class_2802 chunks) { this.chunks = chunks; }

    public class_2802 method_8398() { return chunks; }

    @Override
    public class_2680 method_8320(class_2338 p) {
        class_2818 c = chunks.method_21730(p.method_10263() >> 4, p.method_10260() >> 4);
        return c == null ? class_2246.field_10124.method_9564() : c.method_8320(p);
    }

    @Override
    public class_2586 method_8321(class_2338 p) {
        class_2818 c = chunks.method_21730(p.method_10263() >> 4, p.method_10260() >> 4);
        return c == null ? null : c.method_8321(p);
    }

    public boolean method_8393(int cx, int cz) { return chunks.method_12123(cx, cz); }

    public int method_8624(class_2902.class_2903 type, int x, int z) {
        class_2818 c = chunks.method_21730(x >> 4, z >> 4);
        return c == null ? method_31607() : c.method_12005(type, x, z);
    }

    public int method_8314(class_1944 type, class_2338 p) { return light.level(type, p); }

    public class_3568 method_22336() { return light; }

    /**
     * Plains at every position, where the game looks up the biome actually there.
     */
    public class_6880<class_1959> method_23753(class_2338 p) { return class_1959.PLAINS; }

    public class_1297 method_8469(int id) { return entities.get(id); }

    /**
     * Always the overworld here, key and type alike; the game's worlds differ by dimension.
     */
    public class_5321<class_1937> method_27983() { return field_25179; }

    public class_2874 method_8597() { return class_2874.OVERWORLD; }

    public class_269 method_8428() { return scoreboard; }

    public long method_75260() { return time; }

    /** Host side: the world clock moves on. */
    public void tick() { time++; }

    public void method_8466(class_2394 particle, boolean force, boolean always, double x, double y, double z, double vx, double vy, double vz) {}

    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {}
}
