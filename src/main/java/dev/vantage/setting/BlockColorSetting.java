/*
 * Keeps two per-block stores: an immutable map from block id to ARGB colour, which is the
 * setting's value, and a separate set of switched-off ids. Colour edits go through set, while
 * toggleOff and reset replace fields directly and only mark the config dirty. save and parse carry
 * both stores in one JSON object.
 */
package dev.vantage.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.vantage.core.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Persisted per-block colour overrides and on/off flags, set in-game
 * from the block picker. Not user-visible in the editor.
 */
public class BlockColorSetting extends Setting<Map<String, Integer>> {
    /**
     * All entries have full alpha, matching cycle's opaque comparison.
     */
    public static final int[] PALETTE = {
        0xFF4AEDD9, 0xFF17DD62, 0xFFFFD84A, 0xFFE0A040, 0xFFE77C56,
        0xFFFF4A4A, 0xFFFF7FC8, 0xFF9A3CFF, 0xFF3F6BE8, 0xFFB8C0C8,
        0xFFFFFFFF, 0xFF8CD7A0,
    };

    // Blocks switched off: they stay remembered apart from the colours.
    private volatile Set<String> off = Set.of();

    public BlockColorSetting() {
        super("Block colors", "Colour and on/off per block (set in the block picker)", Map.of());
        visibleIf(() -> false); // managed from the picker
    }

    public int colorOr0(String id) {
        Integer c = value.get(id);
        return c == null ? 0 : c;
    }

    public boolean off(String id) {
        return off.contains(id);
    }

    public Set<String> offSet() {
        return off;
    }

    public void setColor(String id, int argb) {
        // The map is never changed in place; a new immutable copy replaces it.
        Map<String, Integer> m = new HashMap<>(value);
        m.put(id, argb);
        set(Map.copyOf(m));
    }

    public void clearColor(String id) {
        if (!value.containsKey(id)) return;
        Map<String, Integer> m = new HashMap<>(value);
        m.remove(id);
        set(Map.copyOf(m));
    }

    /** Advance a block's display colour through the palette; past the last one it is cleared. */
    public void cycle(String id, int current) {
        int i = -1;
        for (int k = 0; k < PALETTE.length; k++) {
            // Matching forces alpha to 0xFF, so 0x004AEDD9 finds index 0. No match leaves i at -1,
            // and i + 1 then picks the first entry.
            if (PALETTE[k] == (current | 0xFF000000)) i = k;
        }
        // Past the last entry the override is removed rather than wrapping round.
        if (i == PALETTE.length - 1) {
            clearColor(id);
        } else {
            setColor(id, PALETTE[i + 1]);
        }
    }

    public void toggleOff(String id) {
        Set<String> s = new HashSet<>(off);
        if (!s.remove(id)) s.add(id);
        off = Set.copyOf(s);
        Config.markDirty();
    }

    @Override
    public JsonElement save() {
        JsonObject o = new JsonObject();
        JsonObject c = new JsonObject();
        // %08X writes all 32 bits, so the negative int 0xFF4AEDD9 saves as #FF4AEDD9.
        value.forEach((k, v) -> c.addProperty(k, String.format("#%08X", v)));
        o.add("colors", c);
        JsonArray a = new JsonArray();
        off.stream().sorted().forEach(a::add);
        o.add("off", a);
        return o;
    }

    @Override
    protected Map<String, Integer> parse(JsonElement e) {
        if (!e.isJsonObject()) throw new Invalid("expected block colours");
        JsonObject o = e.getAsJsonObject();
        Map<String, Integer> m = new HashMap<>();
        if (o.has("colors") && o.get("colors").isJsonObject()) {
            for (var en : o.getAsJsonObject("colors").entrySet()) {
                try {
                    // Parsed as a long because FF4AEDD9 exceeds the int range; the cast keeps the
                    // low 32 bits, and each bad entry is skipped on its own.
                    m.put(en.getKey(), (int) Long.parseLong(en.getValue().getAsString().replace("#", ""), 16));
                } catch (RuntimeException ignored) { /* skip bad entry */ }
            }
        }
        Set<String> s = new HashSet<>();
        if (o.has("off") && o.get("off").isJsonArray()) {
            o.getAsJsonArray("off").forEach(x -> s.add(x.getAsString()));
        }
        // The off set is replaced here, during parsing, before the base class validates the
        // returned map.
        off = Set.copyOf(s);
        return Map.copyOf(m);
    }

    @Override
    public void reset() {
        value = Map.of();
        off = Set.of();
        Config.markDirty();
    }
}
