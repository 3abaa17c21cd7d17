// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The loaded chunks of a world, by packed chunk position. */
public class class_2802 {
    protected final Map<Long, class_2818> chunks = new LinkedHashMap<>();

    public class_2818 method_21730(int x, int z) { return chunks.get(class_1923.method_8331(x, z)); }

    public class_2818 method_12126(int x, int z, boolean create) { return method_21730(x, z); }

    /**
     * Ignores status and create: a chunk not held gives null, where the game's server side makes
     * it when create is true.
     */
    public class_2791 method_12121(int x, int z, class_2806 status, boolean create) { return method_21730(x, z); }

    public boolean method_12123(int x, int z) { return chunks.containsKey(class_1923.method_8331(x, z)); }

    public int method_14151() { return chunks.size(); }

    /** Host side: a chunk arrives or leaves. */
    public void put(class_2818 c) { chunks.put(c.method_12004().method_8324(), c); }

    public class_2818 remove(int x, int z) { return chunks.remove(class_1923.method_8331(x, z)); }

    public Iterable<class_2818> loaded() { return chunks.values(); }
}
