// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A registry kept in insertion order. */
public class class_7922<T> implements class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();

    /** Host side: adds a value under minecraft:id. */
    public <V extends T> V register(String id, V value) {
        // An id given twice replaces the earlier value here without error, and the old value keeps
        // its id in ids; the game's registry throws on a duplicate key.
        class_2960 key = class_2960.method_12829(id);
        byId.put(key, value);
        ids.put(value, key);
        return value;
    }

    @Override
    public class_2960 method_10221(T value) { return ids.get(value); }

    @Override
    public Optional<T> method_17966(class_2960 id) { return Optional.ofNullable(byId.get(id)); }

    @Override
    public T method_29107(class_5321<T> key) { return byId.get(key.method_29177()); }

    @Override
    public Optional<class_6885.class_6888<T>> method_46733(class_6862<T> tag) {
        List<class_6880<T>> in = new ArrayList<>();
        for (T v : byId.values()) if (tag.contains(method_10221(v))) in.add(new class_6880.class_6883<>(v));
        return in.isEmpty() ? Optional.empty() : Optional.of(new class_6885.class_6888<>(in));
    }

    @Override
    public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key) {
        return method_17966(key.method_29177()).map(class_6880.class_6883::new);
    }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
