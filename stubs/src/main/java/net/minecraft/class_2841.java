// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** 16x16x16 values, indexed y, z, x. */
public class class_2841<T> {
    private final Object[] data = new Object[4096];

    public class_2841(T fill) { Arrays.fill(data, fill); }

    private class_2841(Object[] from) { System.arraycopy(from, 0, data, 0, data.length); }

    static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) data[index(x, y, z)]; }

    public void set(int x, int y, int z, T v) { data[index(x, y, z)] = v; }

    @SuppressWarnings("unchecked")
    public boolean method_19526(Predicate<T> test) {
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

    class_2841<T> copy() { return new class_2841<>(data); }

    public interface class_4464<T> { void accept(T value, int count); }
}
