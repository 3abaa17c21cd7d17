package dev.vantage.core;

import com.google.gson.JsonObject;

import dev.vantage.module.client.ClickGuiModule;

import java.util.List;
import java.util.Set;

/**
 * Mode profiles: hunting, stash runs, quiet. These change the live menu state
 * without writing a saved config.
 */
public final class Presets {

    private Presets() {}

    /**
     * @param on       modules switched on; every other finder module is switched OFF
     * @param scanners part toggles switched ON by the preset
     * @param off      modules that are not finders but are written as switched off
     */
    public record Preset(String key, String name, String blurb,
                         Set<String> on, Set<String> scanners, Set<String> off) {}

    /**
     * These parts are written as off in every preset unless the preset lists them among its
     * scanners.
     */
    private static final Set<String> WALL = Set.of(
            "Storage ESP", "Block ESP", "Entity ESP", "Item ESP", "Hole ESP", "Search");

    public static final List<Preset> ALL = List.of(
            new Preset("hunting", "Base hunting",
                    "Base Finder with its scanners and ESPs, Sound Detector, waypoints",
                    Set.of("Base Finder", "Sound Detector", "Waypoints", "ESP Style"),
                    Set.of("Stash Finder", "Base ESP", "Activated Spawners", "Light Scan",
                            "Deep Leaks", "Trail Finder", "Shard Watch", "Storage ESP"),
                    Set.of()),
            new Preset("stash", "Stash runs",
                    "Stash Finder, Storage ESP and trails: the short list for walking to "
                            + "chests",
                    Set.of("Base Finder", "Waypoints", "ESP Style"),
                    Set.of("Stash Finder", "Storage ESP", "Trail Finder", "Base ESP"),
                    Set.of()),
            new Preset("quiet", "Quiet",
                    "Only low-profile display helpers: radar and waypoints, nothing that "
                            + "draws through walls",
                    Set.of("Radar", "Waypoints", "ESP Style"),
                    Set.of(),
                    Set.of("Xray")));

    public static List<Preset> list() { return ALL; }

    public static Preset find(String key) {
        // Null for an unknown key; apply() turns that into a failed result.
        for (Preset p : list()) if (p.key().equals(key)) return p;
        return null;
    }

    public static JsonObject build(Preset p) {
        JsonObject mods = new JsonObject();
        for (Module m : Modules.all()) {
            // Child modules (those with an owner) and ClickGUI itself never get an entry, so a
            // preset cannot change them.
            if (m.owner != null || m instanceof ClickGuiModule) continue;
            // Only finders and the modules the preset names get an entry.
            if (m.category != Category.FINDER && !p.on().contains(m.name)
                    && !p.off().contains(m.name)) continue;
            JsonObject o = new JsonObject();
            // Only modules named in on are enabled; finders that are not named and modules named
            // in off are written as disabled.
            o.addProperty("enabled", p.on().contains(m.name));
            if (!m.parts.isEmpty()) {
                JsonObject s = new JsonObject();
                for (Module.Part part : m.parts) {
                    String n = part.toggle().name;
                    // Listed scanners and every part of a module the preset switches on
                    // are turned on; this wins over the off rule below.
                    if (p.scanners().contains(n) || p.on().contains(part.module().name)) {
                        s.addProperty(n, true);
                    // Other parts of finder modules, and through-wall displays, are turned off;
                    // anything else is left as it is.
                    } else if (part.module().category == Category.FINDER || WALL.contains(n)) {
                        s.addProperty(n, false);
                    }
                }
                o.add("settings", s);
            }
            mods.add(m.name, o);
        }
        return mods;
    }

    /** Applies the preset to LIVE state only. The saved config stays untouched. */
    public static Profiles.Result apply(String key) {
        Preset p = find(key);
        if (p == null) return new Profiles.Result(false, "No such preset");
        // Profiles.apply returns how many entries it skipped; the count only shows up in the
        // result message.
        int skipped = Profiles.apply(build(p));
        // Clear the hand toggle of every part that is off, and of every part of the
        // preset's own modules; parts left on in other modules keep theirs.
        for (Module m : Modules.all())
            for (Module.Part part : m.parts)
                if (part.toggle().on() && !p.on().contains(part.module().name)) continue;
                else part.hand().set(false);
        // Counts top-level modules only, matching the entries build() writes.
        long on = Modules.all().stream().filter(m -> m.owner == null && m.isEnabled()).count();
        Toasts.ok("Preset " + p.name(), on + " modules on (not saved as a config)");
        return new Profiles.Result(true, "Applied " + p.name()
                + (skipped > 0 ? " (" + skipped + " skipped)" : "") + ", nothing saved");
    }
}
