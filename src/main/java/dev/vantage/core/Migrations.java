package dev.vantage.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Save migrations: renames applied to saved module settings. Every step is
 * applied, in order, to every save, whatever its version stamp says.
 */
public final class Migrations {

    /** The version written into new saves. */
    public static final int CURRENT = 2;

    private Migrations() {}

    private record Step(String what, Consumer<JsonObject> change) {}

    /** The renames applied to saves, in order. */
    private static final List<Step> RENAMES = List.of(
            new Step("Seed Coal became Seed Ores (2026-11-09)",
                    root -> renameModule(root, "Seed Coal", "Seed Ores")));

    /** Current name of every module that was renamed, keyed by its old display name. */
    private static final Map<String, String> OLD_NAMES = Map.of("Seed Coal", "Seed Ores");

    // ── module renames ──

    /** The name a module goes by today, whatever a save may still call it. */
    public static String currentName(String name) {
        // A null name gives an empty string; any name without a rename entry comes back unchanged,
        // so only "Seed Coal" is mapped, to "Seed Ores".
        return name == null ? "" : OLD_NAMES.getOrDefault(name, name);
    }

    /** The version a save was written at, or 1 when it has none or it cannot be read. */
    public static int versionOf(JsonObject root) {
        try {
            // A stamp that is not a number (a string, an object, an array) throws from getAsInt
            // and is also treated as version 1.
            return root.has("v") ? root.get("v").getAsInt() : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** Applies every step to this save; returns the descriptions of the steps that changed it, for the log. */
    public static List<String> upgrade(JsonObject root) {
        List<String> done = new ArrayList<>();
        for (Step s : RENAMES) {
            // A change is detected by comparing the whole save as text before and after the step,
            // so a step that finds nothing to rename is left out of the log.
            String before = root.toString();
            s.change.accept(root);
            if (!before.equals(root.toString())) done.add(s.what);
        }
        return done;
    }

    /** Rekeys one module in a save: its settings follow it to the new name, unless the new name already has an entry. */
    static void renameModule(JsonObject root, String oldName, String newName) {
        if (!root.has("modules") || !root.get("modules").isJsonObject()) return;
        JsonObject mods = root.getAsJsonObject("modules");
        // Matching goes by id, so a save that keyed the module by its id or by another spelling of
        // the name is still found.
        String oldKey = keyFor(mods, Ids.of(oldName));
        if (oldKey == null) return;
        // The old entry is removed even when the new name already has settings; in that case the
        // newer settings are kept and the old ones are dropped.
        JsonElement entry = mods.remove(oldKey);
        if (keyFor(mods, Ids.of(newName)) == null) mods.add(newName, entry);
    }

    // ── JSON key matching ──

    /**
     * The key a save file used for a module: the id itself, or any key that
     * resolves to the id. Null when the module saved nothing.
     */
    public static String keyFor(JsonObject o, String id) {
        // An exact key is checked first; only then is every key resolved and compared, one by one.
        if (o.has(id)) return id;
        for (String k : o.keySet()) if (id.equals(idOf(k))) return k;
        return null;
    }

    /** Every key of the object, indexed by the id it resolves to; the first key wins. */
    public static Map<String, String> keysById(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        // When two keys resolve to one id, putIfAbsent keeps the one that comes first in the
        // object's key order.
        for (String k : o.keySet()) m.putIfAbsent(idOf(k), k);
        return m;
    }

    /** The id a key resolves to, or the key itself when it is no valid name. */
    public static String idOf(String key) {
        // A key that is not a valid name resolves to itself, so it only matches an id spelled
        // exactly like it.
        try { return Ids.of(key); } catch (IllegalArgumentException e) { return key; }
    }

    /**
     * The key to write for an entry: the name when it resolves to this id,
     * otherwise the id.
     */
    public static String saveKey(String name, String id) {
        // The readable name is kept as the key only when it resolves back to this id, so a load
        // through keyFor finds the entry again.
        return id.equals(idOf(name)) ? name : id;
    }
}
