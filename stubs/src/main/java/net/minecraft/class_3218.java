// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import java.util.function.Predicate;

/** A server's world: the stand-in server's flat world, each chunk made the first time it is asked for. */
public class class_3218 extends class_1937 {
    private final class_3215 chunks;

    public class_3218() { this(new class_3215()); }

    private class_3218(class_3215 chunks) {
        super(chunks);
        this.chunks = chunks;
    }

    public class_3215 method_14178() { return chunks; }

    /** Force-loading a chunk makes it. */
    public boolean method_17988(int x, int z, boolean forced) {
        // Ignores forced and always returns true. The game's adds or drops the force by the flag
        // and returns whether the set of forced chunks changed.
        chunk(x, z);
        return true;
    }

    /** The whole world is plains: found at the start when the predicate takes plains, else not found. */
    public Pair<class_2338, class_6880<class_1959>> method_42108(Predicate<class_6880<class_1959>> biome, class_2338 from,
                                                                int radius, int horizontalStep, int verticalStep) {
        return biome.test(class_1959.PLAINS) ? new Pair<>(from, class_1959.PLAINS) : null;
    }

    public void method_8497(int x, int z) { chunk(x, z); }

    /** Host side: the chunk, made flat (bedrock, two dirt, grass) the first time. */
    public class_2818 chunk(int cx, int cz) {
        class_2818 c = chunks.method_21730(cx, cz);
        if (c != null) return c;
        c = new class_2818(this, new class_1923(cx, cz));
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                c.set(new class_2338(x, -64, z), class_2246.field_9987.method_9564());
                c.set(new class_2338(x, -63, z), class_2246.field_10566.method_9564());
                c.set(new class_2338(x, -62, z), class_2246.field_10566.method_9564());
                c.set(new class_2338(x, -61, z), class_2246.field_10219.method_9564());
            }
        chunks.put(c);
        return c;
    }
}
