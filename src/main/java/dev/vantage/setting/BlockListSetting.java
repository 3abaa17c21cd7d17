/*
 * Holds block ids as an immutable list value and keeps a resolved block set in step with it.
 * resolve runs once in the constructor, because the default is assigned without the applied hook,
 * and again from applied after each accepted set or load.
 */
package dev.vantage.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** A set of block ids with a cached block lookup. */
public class BlockListSetting extends Setting<List<String>> {
    private volatile Set<class_2248> blocks = Set.of();
    /** Per-block colour/visibility store, when one is attached. */
    public BlockColorSetting colors;
    /**
     * Insertion-ordered, so presets keep the order they were added in.
     */
    public final Map<String, Predicate<String>> presets = new LinkedHashMap<>();

    public BlockListSetting withColors(BlockColorSetting c) {
        colors = c;
        return this;
    }

    /** Named selection helper. */
    public BlockListSetting preset(String name, Predicate<String> ids) {
        presets.put(name, ids);
        return this;
    }

    public BlockListSetting(String name, String description, Collection<String> def) {
        super(name, description, List.copyOf(def));
        resolve();
    }

    public boolean contains(class_2248 b) {
        return blocks.contains(b);
    }

    public Set<class_2248> blocks() {
        return blocks;
    }

    public void toggle(String id) {
        List<String> l = new ArrayList<>(value);
        // Removes the first occurrence if present and otherwise appends, so one call flips
        // membership.
        if (!l.remove(id)) l.add(id);
        set(List.copyOf(l));
    }

    @Override
    protected void applied() {
        resolve();
    }

    private void resolve() {
        Set<class_2248> s = new HashSet<>();
        for (String id : value) {
            // Ids without a namespace get "minecraft:", so "stone" becomes "minecraft:stone". Ids
            // that fail to parse or are not found in class_7923.field_41175 are left out of the
            // set, while the list keeps them.
            class_2960 rl = class_2960.method_12829(id.contains(":") ? id : "minecraft:" + id);
            if (rl != null) class_7923.field_41175.method_17966(rl).ifPresent(s::add);
        }
        blocks = Set.copyOf(s);
    }

    @Override
    public JsonElement save() {
        JsonArray a = new JsonArray();
        value.forEach(a::add);
        return a;
    }

    @Override
    protected List<String> parse(JsonElement e) {
        if (!e.isJsonArray()) throw new Invalid("expected a list of block ids");
        List<String> l = new ArrayList<>();
        e.getAsJsonArray().forEach(x -> l.add(x.getAsString()));
        return List.copyOf(l);
    }
}
