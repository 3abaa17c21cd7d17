// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A 16x16 column of sections. */
public abstract class class_2791 implements class_1922, class_5539 {
    protected final class_1923 pos;
    protected final class_2826[] sections = new class_2826[24];
    protected final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();

    protected class_2791(class_1923 pos) {
        this.pos = pos;
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826();
    }

    public class_1923 method_12004() { return pos; }

    public class_2826[] method_12006() { return sections; }

    public Map<class_2338, class_2586> method_12214() { return blockEntities; }

    @Override
    public class_2680 method_8320(class_2338 p) {
        int i = method_31602(p.method_10264());
        if (i < 0 || i >= sections.length) return class_2246.field_10124.method_9564();
        return sections[i].method_12254(p.method_10263() & 15, p.method_10264() & 15, p.method_10260() & 15);
    }

    @Override
    public class_2586 method_8321(class_2338 p) { return blockEntities.get(p); }

    /** Host side: sets a block and keeps the block entity map in step. */
    public void set(class_2338 p, class_2680 s) {
        int i = method_31602(p.method_10264());
        if (i < 0 || i >= sections.length) return;
        sections[i].set(p.method_10263() & 15, p.method_10264() & 15, p.method_10260() & 15, s);
        class_2338 key = p.method_10062();
        class_2586 be = class_2591.create(key, s);
        if (be == null) blockEntities.remove(key);
        else blockEntities.put(key, be);
    }

    /**
     * Ignores the heightmap type and scans down for the first block that is not air on every call,
     * where the game reads its stored heightmap of that type.
     */
    public int method_12005(class_2902.class_2903 type, int x, int z) {
        for (int y = method_31600(); y >= method_31607(); y--)
            if (!method_8320(new class_2338(x, y, z)).method_26215()) return y + 1;
        return method_31607();
    }
}
