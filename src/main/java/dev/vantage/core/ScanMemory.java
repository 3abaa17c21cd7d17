package dev.vantage.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.vantage.core.store.JsonStore;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * What the world looked like the last time it was scanned, per server.
 *
 * <p>Each scanner run remembers its per-key counts; the next run reports how much
 * they changed since then.
 */
@SuppressWarnings({"checkstyle:final", "checkstyle:constantname"})
public final class ScanMemory {

    private ScanMemory() {
    }

    private static final Gson GSON = new Gson();
    /** id -> per-key count from the previous run (what changed() compares against). */
    private static Map<String, Map<String, Integer>> before = new HashMap<>();
    /** Results of the run since load, merged over `before` at each save. */
    private static final Map<String, Map<String, Integer>> NOW = new HashMap<>();
    private static String server = "";
    private static boolean dirty;
    private static long lastSave;

    private static Path file(String key) {
        return Config.dir().resolve("scans").resolve(key + ".json");
    }

    /** One file per server. */
    private static final JsonStore STORE = new JsonStore("scans",
        () -> server.isEmpty() ? null : file(server), 1,
        () -> {
            // Remember everything seen since load, over what was loaded.
            Map<String, Map<String, Integer>> all = new HashMap<>(before);
            all.putAll(NOW);
            JsonObject o = new JsonObject();
            for (Map.Entry<String, Map<String, Integer>> e : all.entrySet()) {
                JsonObject m = new JsonObject();
                for (Map.Entry<String, Integer> k : e.getValue().entrySet()) {
                    m.addProperty(k.getKey(), k.getValue());
                }
                o.add(e.getKey(), m);
            }
            return o;
        },
        (root, parsed) -> {
            Map<String, Map<String, Integer>> fromDisk = GSON.fromJson(
                root, new TypeToken<Map<String, Map<String, Integer>>>() {
                }.getType());
            before = fromDisk == null ? new HashMap<>() : fromDisk;
            NOW.clear();
        });

    private static void ensure() {
        String key = Config.serverKey();
        if (key.equals(server)) {
            return;
        }
        save();
        server = key;
        if (!STORE.load()) {
            before = new HashMap<>();
            NOW.clear();
        }
    }

    /**
     * How many ores differ between this run and the previous one for the same display
     * id: summed absolute change per key (a key that vanished counts all of its then
     * count). -1 when there's nothing to compare against (first run on this server).
     */
    public static int changed(String id, Map<String, Integer> counts) {
        ensure();
        Map<String, Integer> old = before.get(id);
        if (old == null) {
            return -1;
        }
        int n = 0;
        for (Map.Entry<String, Integer> k : counts.entrySet()) {
            n += Math.abs(k.getValue() - old.getOrDefault(k.getKey(), 0));
        }
        for (Map.Entry<String, Integer> k : old.entrySet()) {
            if (!counts.containsKey(k.getKey())) {
                n += k.getValue();
            }
        }
        return n;
    }

    /** Remember this run's count for the next run to compare against. */
    public static void remember(String id, Map<String, Integer> counts) {
        ensure();
        NOW.put(id, counts);
        dirty = true;
    }

    /** Flush pending results periodically (cheap when clean). */
    public static void tick() {
        if (dirty && System.currentTimeMillis() - lastSave > 60_000) {
            save();
        }
    }

    public static void save() {
        if (!dirty) {
            return;
        }
        if (server.isEmpty()) {
            return;
        } // nothing to key the file on yet
        dirty = false;
        lastSave = System.currentTimeMillis();
        STORE.markDirty();
    }
}
