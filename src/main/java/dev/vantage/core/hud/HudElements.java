package dev.vantage.core.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.vantage.core.Config;
import dev.vantage.core.Modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The registry of movable HUD panels.
 */
public final class HudElements {

    /**
     * Insertion order keeps the listing and the saved section in declaration order.
     */
    private static final Map<String, HudElement> ALL = new LinkedHashMap<>();

    /** Saved entries for panels not declared this run, written back unchanged on save. */
    private static final Map<String, JsonElement> UNKNOWN = new LinkedHashMap<>();

    private HudElements() {}

    // ---- declaring ------------------------------------------------------------------------------

    /**
     * A panel of no module: the core's own.
     */
    public static HudElement declare(String id, String title, String corner) {
        // Declaring an id again returns the first element; the later title and corner are ignored.
        return ALL.computeIfAbsent(id, k -> new HudElement(id, title, corner));
    }

    /** A panel owned by a module, reported as on only while that module is enabled. */
    public static HudElement declare(String id, String title, String corner,
                                     Class<? extends dev.vantage.core.Module> module) {
        // The owner is replaced on each declaration of the id, so the last module given wins.
        return declare(id, title, corner).ownedBy(() -> {
            dev.vantage.core.Module m = Modules.get(module);
            // A module that is not registered makes the panel count as off.
            return m != null && m.isEnabled();
        });
    }

    public static HudElement get(String id) { return ALL.get(id); }
    public static boolean isKnown(String id) { return ALL.containsKey(id); }
    public static List<HudElement> all() { return new ArrayList<>(ALL.values()); }
    public static List<String> ids() { return new ArrayList<>(ALL.keySet()); }

    /** The display name, falling back to the id for something nobody declared this run. */
    public static String title(String id) {
        HudElement e = ALL.get(id);
        return e == null ? id : e.title();
    }

    // ---- commanding -----------------------------------------------------------------------------

    public static boolean setHidden(String id, boolean hidden) {
        HudElement e = ALL.get(id);
        if (e == null) return false;
        // The config is only marked dirty when the flag really changes.
        if (e.hidden() != hidden) {
            e.setHidden(hidden);
            dev.vantage.core.Config.markDirty();
        }
        return true;
    }

    /** Called when a frame is done drawing any and all panels. */
    public static void endFrame() {
        for (HudElement e : ALL.values()) e.endFrame();
    }

    /** Drop every pin, stack corner and old position; hidden flags are left as they are. */
    public static void unpinAll() {
        for (HudElement e : ALL.values()) e.unpin();
    }

    /** Stack a panel in the anchor's corner, or pin it at the anchor with a small margin. */
    public static boolean moveTo(String id, Anchor anchor) {
        HudElement e = ALL.get(id);
        if (e == null) return false;
        if (anchor.corner() != null) e.stackIn(anchor.corner());
        else e.pinTo(new HudLayout.Pin(anchor, anchor.col == 1 ? 0 : 6, anchor.row == 1 ? 0 : 6));
        dev.vantage.core.Config.markDirty();
        return true;
    }

    public static boolean reset(String id) {
        HudElement e = ALL.get(id);
        if (e == null) return false;
        e.reset();
        dev.vantage.core.Config.markDirty();
        return true;
    }

    public static void resetAll() {
        for (HudElement e : ALL.values()) e.reset();
        dev.vantage.core.Config.markDirty();
    }

    // ---- persisting -----------------------------------------------------------------------------

    /** Returns what had to be repaired or could not be used. */
    public static List<String> load(JsonObject section) {
        UNKNOWN.clear();
        // Every panel is reset first, so a panel missing from the section goes back to its default
        // and is shown.
        for (HudElement e : ALL.values()) e.reset();
        return read(section, ALL::get, UNKNOWN);
    }

    public static JsonObject save() { return write(ALL.values(), UNKNOWN); }

    /**
     * Read a {@code "hud"} section into the elements {@code find} resolves.
     *
     * @param unknown filled with every entry whose name {@code find} cannot resolve
     * @return one entry for each panel whose saved place could not be used.
     */
    public static List<String> read(JsonObject section, Function<String, HudElement> find,
                                    Map<String, JsonElement> unknown) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> en : section.entrySet()) {
            HudElement e = find.apply(en.getKey());
            if (e == null) {
                unknown.put(en.getKey(), en.getValue());
                continue;
            }
            String bad = apply(e, en.getValue());
            if (bad != null) {
                problems.add("HUD element " + e.title() + ": its saved place was not usable (" + bad + "), the default is used.");
            }
        }
        return problems;
    }

    /** @return what was bad, or null when it was all usable. */
    private static String apply(HudElement e, JsonElement value) {
        if (!(value instanceof JsonObject o)) return "not an object";

        // Every field is checked before anything is applied to the element.
        boolean hidden = false;
        HudLayout.Pin pin = null;
        float[] abs = null;

        if (o.has("hidden")) {
            if (!(o.get("hidden") instanceof JsonPrimitive p) || !p.isBoolean()) return "hidden is not true or false";
            hidden = p.getAsBoolean();
        }

        // A panel that stacks in a corner with the others, saved by the anchor key ("top-left").
        String corner = null;
        if (o.has("corner")) {
            Anchor c = o.get("corner") instanceof JsonPrimitive p && p.isString() ? Anchor.byKey(p.getAsString()) : null;
            // Only the four corner keys are accepted here; "top" is an anchor but not a corner.
            // The key is stored as the corner name, "top-left" as "Top Left".
            if (c == null || c.corner() == null) return "unknown corner " + o.get("corner");
            corner = c.corner();
        }

        // A panel pinned to an anchor with an offset.
        if (o.has("anchor")) {
            Anchor a = o.get("anchor") instanceof JsonPrimitive p && p.isString() ? Anchor.byKey(p.getAsString()) : null;
            if (a == null) return "unknown anchor " + o.get("anchor");
            // A missing offset is 0, but one that is present and not a number rejects the whole
            // entry.
            Float dx = o.has("dx") ? number(o.get("dx")) : Float.valueOf(0f);
            Float dy = o.has("dy") ? number(o.get("dy")) : Float.valueOf(0f);
            if (dx == null || dy == null) return "the offset is not a number";
            pin = new HudLayout.Pin(a, dx, dy);

        // The old format: absolute coordinates, turned into a pin once the panel is drawn.
        } else if (o.has("x") || o.has("y")) {
            // If only one of x and y is present, the other is null and the entry is rejected.
            Float x = number(o.get("x")), y = number(o.get("y"));
            if (x == null || y == null) return "the position is not a number";
            abs = new float[]{x, y};
        }

        // Precedence is anchor, then old position, then corner. A bad corner rejects the entry
        // even when the anchor is good.
        e.setHidden(hidden);
        if (pin != null) e.pinTo(pin);
        else if (abs != null) e.pinAbsolute(abs[0], abs[1]);
        else if (corner != null) e.stackIn(corner);
        else e.unpin();
        return null;
    }

    /** A finite number no larger than 100000 in size, or null. */
    private static Float number(JsonElement v) {
        if (!(v instanceof JsonPrimitive p) || !p.isNumber()) return null;
        double d = p.getAsDouble();
        // Anything larger than 100000 in size, NaN or infinite counts as unusable.
        return Double.isNaN(d) || Double.isInfinite(d) || Math.abs(d) > 100000 ? null : (float) d;
    }

    /** Rounded to two decimals, written as an integer when it is whole. */
    private static Number clean(float v) {
        // 12.345 becomes 12.35, and 40.0 is written as 40.
        float r = Math.round(v * 100f) / 100f;
        return r == Math.rint(r) ? (Number) (int) r : r;
    }

    /** Builds the {@code hud} section from the elements and the unknown entries to preserve.
     *
     * @param unknown entries from {@link #read} that were put aside
     */
    public static JsonObject write(Collection<HudElement> elements, Map<String, JsonElement> unknown) {
        JsonObject out = new JsonObject();
        for (HudElement e : elements) {
            // Omitted entries load as the default, since load() resets every panel first.
            if (!e.moved() && !e.hidden()) continue; // defaults are not persisted

            JsonObject o = new JsonObject();
            if (e.pin() != null) {
                o.addProperty("anchor", e.pin().anchor().key);
                o.addProperty("dx", clean(e.pin().dx()));
                o.addProperty("dy", clean(e.pin().dy()));
            } else if (e.absolute() != null) {
                o.addProperty("x", clean(e.absolute()[0]));
                o.addProperty("y", clean(e.absolute()[1]));
            } else if (e.stackCorner() != null) {
                o.addProperty("corner", Anchor.byCorner(e.stackCorner()).key);
            }
            // Only true is written; read() treats a missing flag as false.
            if (e.hidden()) o.addProperty("hidden", true);
            out.add(e.id(), o);
        }

        // Entries of panels not declared this run are kept, unless a declared panel already wrote that id.
        for (Map.Entry<String, JsonElement> u : unknown.entrySet()) {
            // An id in both maps keeps the declared panel's entry.
            if (!out.has(u.getKey())) out.add(u.getKey(), u.getValue());
        }
        return out;
    }

    /**
     * Moves HUD panels saved in the old {@code panels} object as plain {@code [x, y]} coordinates
     * into the {@code hud} section.
     *
     * @return one entry for each old position that could not be used.
     */
    public static List<String> migratePanels(JsonObject root, Predicate<String> isHud) {
        List<String> problems = new ArrayList<>();
        if (!(root.get("panels") instanceof JsonObject panels)) return problems;

        // The ids are collected first, so the panels object is not changed while it is being
        // iterated.
        List<String> moved = new ArrayList<>();
        for (Map.Entry<String, JsonElement> en : panels.entrySet()) {
            if (isHud.test(en.getKey())) moved.add(en.getKey());
        }

        for (String id : moved) {
            // The old entry is removed even when its position is unusable; only a problem is
            // reported.
            JsonElement v = panels.remove(id);

            Float x = null, y = null;
            // Only the first two elements are read; any more are ignored.
            if (v instanceof JsonArray a && a.size() >= 2) { x = number(a.get(0)); y = number(a.get(1)); }
            if (x == null || y == null) {
                problems.add("HUD element " + id + ": its old saved position was not usable, the default is used.");
                continue;
            }

            // The hud section is only created once a usable position exists. A hud value that is
            // not an object is replaced by an empty one.
            JsonObject hud = root.get("hud") instanceof JsonObject h ? h : new JsonObject();
            root.add("hud", hud);
            JsonObject entry = hud.get(id) instanceof JsonObject o ? o : null;
            if (entry == null && hud.has(id)) continue; // an entry that is not an object is left alone
            if (entry == null) hud.add(id, entry = new JsonObject());

            // A placement already in the hud section wins over the old position.
            if (entry.has("anchor") || entry.has("x") || entry.has("y")) continue;
            entry.addProperty("x", clean(x));
            entry.addProperty("y", clean(y));
        }
        return problems;
    }

    /**
     * Exports every panel that has a pin or an unconverted position as rounded {@code [x, y]}
     * coordinates on a screen of the given size.
     */
    public static JsonObject exportAbsolute(Collection<HudElement> elements, float screenW, float screenH) {
        JsonObject out = new JsonObject();
        for (HudElement e : elements) {
            // Pinned panels give their computed spot, unconverted ones their stored position;
            // stacked and default panels are skipped.
            float[] at = e.pin() != null ? e.position(screenW, screenH) : e.absolute();
            if (at == null) continue;
            JsonArray a = new JsonArray();
            a.add(Math.round(at[0]));
            a.add(Math.round(at[1]));
            out.add(e.id(), a);
        }
        return out;
    }

    public static JsonObject exportAbsolute(float screenW, float screenH) {
        return exportAbsolute(ALL.values(), screenW, screenH);
    }

    /**
     * Imports {@code [x, y]} coordinates as absolute positions of the panels {@code find}
     * resolves. Entries that name no panel are handed back.
     */
    public static JsonObject acceptAbsolute(JsonObject panels, Function<String, HudElement> find) {
        JsonObject rest = new JsonObject();
        for (Map.Entry<String, JsonElement> en : panels.entrySet()) {
            HudElement e = find.apply(en.getKey());
            if (e == null) { rest.add(en.getKey(), en.getValue()); continue; }
            // A known panel with a malformed value is dropped silently and is not handed back.
            if (!(en.getValue() instanceof JsonArray a) || a.size() < 2) continue;

            Float x = number(a.get(0)), y = number(a.get(1));
            if (x != null && y != null) e.pinAbsolute(x, y);
        }
        return rest;
    }

    public static JsonObject acceptAbsolute(JsonObject panels) {
        return acceptAbsolute(panels, ALL::get);
    }
}
