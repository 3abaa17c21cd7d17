// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 16x16x16 values, indexed y, z, x, with a palette: every value ever stored stays listed, as the game's
 * palette keeps an entry after the last block of it is overwritten.
 */
public class class_2841<T> {
    private final Object[] data = new Object[4096];
    private final Set<Object> palette = new LinkedHashSet<>();

    public class_2841(T fill) { Arrays.fill(data, fill); palette.add(fill); }

    private class_2841(Object[] from, Set<Object> listed) { System.arraycopy(from, 0, data, 0, data.length); palette.addAll(listed); }

    static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) data[index(x, y, z)]; }

    public void set(int x, int y, int z, T v) { data[index(x, y, z)] = v; palette.add(v); }

    /** Whether any palette entry passes the test, held in a cell or not. */
    @SuppressWarnings("unchecked")
    public boolean method_19526(Predicate<T> test) {
        for (Object o : palette) if (test.test((T) o)) return true;
        return false;
    }

    /** Host side: whether any cell holds a value that passes the test. */
    @SuppressWarnings("unchecked")
    public boolean holds(Predicate<T> test) {
        for (Object o : counts().keySet()) if (test.test((T) o)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public void method_21732(class_4464<T> counter) {
        counts().forEach((v, n) -> counter.accept((T) v, n));
    }

    private Map<Object, Integer> counts() {
        Map<Object, Integer> m = new LinkedHashMap<>();
        for (Object o : data) m.merge(o, 1, Integer::sum);
        return m;
    }

    class_2841<T> copy() { return new class_2841<>(data, palette); }

    public interface class_4464<T> { void accept(T value, int count); }
}
