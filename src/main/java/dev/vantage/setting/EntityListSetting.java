/*
 * Holds entity-type ids as an immutable list and keeps a resolved type set in step with it,
 * resolving once in the constructor and again from applied after each accepted set or load.
 * validate rejects the whole list if any id is null or unparseable.
 */
package dev.vantage.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** A set of entity-type ids with a cached entity-type lookup. */
public class EntityListSetting extends Setting<List<String>> {
    private volatile Set<class_1299<?>> types = Set.of();

    public EntityListSetting(String name, String description, Collection<String> def) {
        super(name, description, List.copyOf(def));
        resolve();
    }

    public boolean contains(class_1299<?> t) {
        return types.contains(t);
    }

    public Set<class_1299<?>> types() {
        return types;
    }

    public void toggle(String id) {
        List<String> l = new ArrayList<>(value);
        if (!l.remove(id)) l.add(id);
        set(List.copyOf(l));
    }

    @Override
    protected List<String> validate(List<String> v) {
        if (v == null) throw new Invalid("no list");
        for (String id : v) {
            // Only the id's form is checked: "zombie" becomes "minecraft:zombie" and passes even
            // if no such type exists, and resolve then leaves it out.
            if (id == null || class_2960.method_12829(id.contains(":") ? id : "minecraft:" + id) == null) {
                throw new Invalid("'" + id + "' is not an entity id");
            }
        }
        // Copies to an immutable list, since parse returns a mutable one.
        return List.copyOf(v);
    }

    @Override
    protected void applied() {
        resolve();
    }

    private void resolve() {
        Set<class_1299<?>> s = new HashSet<>();
        for (String id : value) {
            class_2960 rl = class_2960.method_12829(id.contains(":") ? id : "minecraft:" + id);
            // Ids absent from class_7923.field_41177 are skipped, so types can hold fewer entries
            // than the list.
            if (rl != null) class_7923.field_41177.method_17966(rl).ifPresent(s::add);
        }
        types = Set.copyOf(s);
    }

    @Override
    public JsonElement save() {
        JsonArray a = new JsonArray();
        value.forEach(a::add);
        return a;
    }

    @Override
    protected List<String> parse(JsonElement e) {
        if (!e.isJsonArray()) throw new Invalid("expected a list of entity ids");
        List<String> l = new ArrayList<>();
        e.getAsJsonArray().forEach(x -> l.add(x.getAsString()));
        return l;
    }
}
