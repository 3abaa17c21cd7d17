package dev.vantage.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.core.hud.HudElements;
import dev.vantage.core.io.SafeFile;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.render.StorageEsp;
import dev.vantage.setting.Setting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Saves and loads every toggle and setting to a JSON file in the "vantage"
 * folder. Writes are delayed up to a second, mashed toggles land in one save.
 */
public final class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static boolean dirty;
    private static long lastSave;
    private static boolean loading;
    private static boolean saveFailureLogged;
    /**
     * Panel positions by panel key, as {x, y, third value}. Load fills it and save writes every
     * entry back.
     */
    public static final Map<String, int[]> PANELS = new HashMap<>();
    private static final String NOTICE_SOURCE = "Settings";

    public static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("vantage");
    }

    public static void markDirty() {
        if (loading) return;
        dirty = true;
        // Counts only changes made outside a load.
        changes++;
    }

    // ---- problems the user should actually know about -----------------------
    // Points the tolerant load would otherwise drop without a sound.
    public static List<String> problems() {
        return Notices.texts(NOTICE_SOURCE);
    }

    private static void problem(String text) {
        Notices.add(NOTICE_SOURCE, text);
    }

    public static void showProblems() {
        Notices.show();
    }

    // ---- round trip preservation ---------------------------------------------
    // What this client does not understand must survive it rather than be deleted
    // silently: a config written by a newer build, or entries that belong to it.
    private static final Map<String, JsonObject> RAW_BETA = new HashMap<>();
    private static final Map<String, JsonElement> LOCKED_RAW = new HashMap<>();
    private static final Map<String, JsonElement> NEWER_RAW = new LinkedHashMap<>();

    /** Number of changes marked so far. */
    private static int changes;
    public static int changes() { return changes; }

    public static void tick() {
        // write at most once a second, so rapid toggling lands in one save
        // instead of rewriting the whole file on every click
        if (dirty && System.currentTimeMillis() - lastSave > 1000) save();
    }

    public static void load() {
        // While loading is set, markDirty does nothing, so values applied from the file neither
        // count as changes nor schedule a save of what was just read.
        loading = true;
        dirty = false;
        Notices.clear(NOTICE_SOURCE);
        try {
        Path f = dir().resolve("config.json");
        SafeFile.Read read = SafeFile.read(f, SafeFile.JSON_OBJECT);
        // damage and use of the backup are reported on the notice board
        if (read.damaged()) {
            String kept = read.badCopy() == null ? ""
                    : " The damaged file was kept as " + read.badCopy().getFileName() + ".";
            problem(read.ok()
                    ? "the settings file was damaged, so the last good copy was loaded." + kept
                    : "the settings file was damaged and there was no usable backup, so the defaults are used." + kept);
        } else if (read.fromBackup()) {
            problem("the settings file was missing, so the backup copy was loaded.");
        }
        if (!read.ok()) {
            // nothing usable was read: hold-key and start-on modules come on as on a fresh install
            for (Module m : Modules.everything()) {
                if ((m.holdKey() || m.startsOn()) && !m.locked()) m.loadEnabled(true);
            }
            // With nothing usable read, the defaults are written out on the next tick.
            dirty = true;
            return;
        }
        JsonObject root = JsonParser.parseString(read.text()).getAsJsonObject();
        int fileVersion = Migrations.versionOf(root);
        // The file is carried up to the current shape before anything reads it, so
        // everything below works in one shape. Each step says what it changed.
        for (String done : Migrations.upgrade(root)) {
            Vantage.LOG.info("Config brought up to date: {}", done);
        }
        // entries are looked up by id through the keys the file carries
        JsonObject mods = root.has("modules") && root.get("modules").isJsonObject()
                ? root.getAsJsonObject("modules") : new JsonObject();
        LOCKED_RAW.clear();
        RAW_BETA.clear();
        NEWER_RAW.clear();

        // A newer version of the client wrote this file. Whatever it holds that we
        // do not have a definition for is kept verbatim and put back on save.
        Map<String, String> fileKeys = Migrations.keysById(mods);
        // save always writes "v" as 2, so a higher number means a newer build wrote the file.
        // Entries whose id this build has no module for are kept under the key they had in the
        // file, and only those.
        if (fileVersion > Migrations.CURRENT) {
            for (Map.Entry<String, String> e : fileKeys.entrySet()) {
                if (Modules.byId(e.getKey()) == null)
                    NEWER_RAW.put(e.getValue(), mods.get(e.getValue()));
            }
            problem("the settings file was written by a newer version of the client;"
                    + " what this version does not know is kept as it is.");
        }

        for (Module m : Modules.everything()) {
            String saved = fileKeys.get(m.id);

            // locked modules only have their raw entry carried for the next save;
            // nothing is read out of it here
            if (m.locked()) {
                // Kept under the module's name, which is the key save looks it up by. The entry
                // goes back verbatim whatever this build changed.
                if (saved != null) LOCKED_RAW.put(m.name, mods.get(saved));
                continue;
            }

            // a module without a saved entry keeps its out-of-the-box default:
            // hold-key and start-on modules come on, the rest stay off
            if (saved == null) {
                if (m.holdKey() || m.startsOn()) m.loadEnabled(true);
                continue;
            }

            try {
                JsonObject o = mods.getAsJsonObject(saved);
                if (o.has("bind")) {
                    // an unreadable key must not throw and end the load
                    try {
                        m.bind = o.get("bind").getAsInt();
                    } catch (RuntimeException e) {
                        problem(m.name + ": its key could not be read and was left unset.");
                    }
                }
                if (o.has("settings") && o.get("settings").isJsonObject()) {
                    JsonObject s = o.getAsJsonObject("settings");
                    // a setting's value is found by its id
                    Map<String, String> settingKeys = Migrations.keysById(s);
                    for (Setting<?> st : m.settings) {
                        String key = settingKeys.get(st.id());
                        if (key == null) continue;
                        // one value that will not read must not cost the file around it
                        String refused = st.tryLoad(s.get(key));
                        if (refused != null) {
                            problem(m.name + " > " + st.name + ": the saved value was not usable ("
                                    + refused + "), the default is used.");
                        }
                        // values of settings not stored here are kept raw for the next save
                        if (!st.stored())
                            RAW_BETA.computeIfAbsent(m.name, k -> new JsonObject()).add(key, s.get(key));
                    }
                }
                // A standalone module only records its saved toggle here. Its running state comes
                // from migratePart and syncParts, and save writes standaloneEnabled back.
                if (m.keepsStandalone) {
                    // just remember it; the merge below decides what runs
                    if (o.has("enabled")) m.standaloneEnabled = o.get("enabled").getAsBoolean();
                } else if (o.has("enabled")) {
                    m.loadEnabled(o.get("enabled").getAsBoolean());
                }
            } catch (RuntimeException e) {
                // an entry that cannot be read costs only itself; the defaults stand
                // and the next save writes a fresh one in its place
                problem(m.name + ": its saved entry could not be read, the defaults are used.");
                Vantage.LOG.warn("Config entry of {}", m.name, e);
            }
        }

        // parts that had entries of their own are folded into the finder that carries them
        Set<String> pausedNames = new HashSet<>();
        if (root.has("pausedList"))
            for (JsonElement e : root.getAsJsonArray("pausedList")) pausedNames.add(e.getAsString());
        // This runs after the per-module loop, so the part toggles it sets win over what that loop
        // read.
        migratePart(mods, pausedNames);

        // files older than version 2 move the old default storage look to the new one
        if (fileVersion < 2) {
            StorageEsp st = Modules.get(StorageEsp.class);
            // Only the exact old default (Both, alpha 50) is moved; a look the user chose is left
            // alone.
            if (st != null && st.mode.is("Both") && st.fillAlpha.i() == 50) {
                st.mode.set("Outline");
                st.fillAlpha.set(20.0);
            }
            // Set directly because markDirty is blocked while loading. This makes sure the
            // upgraded shape is written once.
            dirty = true;
        }
        // an old "Base Hunt" entry carries its bind over to the finder and turns on
        // the amethyst target
        if (mods.has("Base Hunt")) {
            BaseFinder bf = Modules.get(BaseFinder.class);
            int old = mods.getAsJsonObject("Base Hunt").get("bind").getAsInt();
            // A bind of -1 is not carried over, so the finder keeps its own key.
            if (old != -1) bf.bind = old;
            bf.amethyst.set(true);
        }
        // modules listed as paused in the file come back paused
        if (root.has("pausedList")) {
            List<String> names = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("pausedList")) names.add(e.getAsString());
            Modules.loadPaused(names);
        }
        if (root.has("profile")) Profiles.restore(root.get("profile"));
        Favourites.load(root.get("favs"));
        // panel entries are migrated before the HUD itself is loaded
        for (String bad : HudElements.migratePanels(root, HudElements::isKnown)) problem(bad);
        if (root.get("hud") instanceof JsonObject hud)
            for (String bad : HudElements.load(hud)) problem(bad);
        // same for panel positions: one bad pair must not take the list with it
        if (root.get("panels") instanceof JsonObject panels) {
            for (Map.Entry<String, JsonElement> e : panels.entrySet()) {
                // [x, y] with an optional third value, kept in the shape it was saved in
                try {
                    JsonArray a = e.getValue().getAsJsonArray();
                    // Example: [10, 20] is stored as {10, 20}, and [10, 20, 3] as {10, 20, 3}.
                    PANELS.put(e.getKey(), a.size() > 2 ? new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(),
                            a.get(2).getAsInt()} : new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()});
                } catch (RuntimeException ex) {
                    problem("the saved position of the panel " + e.getKey()
                            + " could not be read, the default is used.");
                }
            }
        }
        } catch (Exception e) {
            problem("part of the settings file could not be read; what was read before that point is kept.");
            Vantage.LOG.warn("Config load stopped early", e);
        } finally {
            // however the load ended, the parts are synced and loading is over
            for (var m : Modules.all()) m.syncParts();
            loading = false;
        }
    }

    /** Carries the saved state of standalone part entries onto the finder's parts. */
    public static void migratePart(JsonObject mods) {
        migratePart(mods, Set.of());
    }

    /**
     * Carries the saved state of standalone part entries onto the finder's parts,
     * counting modules in the paused list as on. A part's hand only comes on when
     * the finder itself was not on.
     */
    public static void migratePart(JsonObject mods, Set<String> paused) {
        BaseFinder bf = Modules.get(BaseFinder.class);
        for (Module.Part p : bf.parts) {
            Module m = p.module();
            if (!m.keepsStandalone || !mods.has(m.name)) continue;
            // the part was on: its saved toggle, or listed as paused
            boolean wasOn = (mods.getAsJsonObject(m.name).has("enabled")
                    && mods.getAsJsonObject(m.name).get("enabled").getAsBoolean())
                    || paused.contains(m.name);
            JsonObject bfJson = mods.has(bf.name) ? mods.getAsJsonObject(bf.name) : null;
            JsonObject bfSettings = bfJson != null && bfJson.has("settings")
                    ? bfJson.getAsJsonObject("settings") : null;
            // A finder whose settings already have the hand's key was saved in the new shape, so
            // the old part entry is ignored.
            if (bfSettings != null && bfSettings.has(p.hand().name)) continue; // already carries
            // if the finder was on as well, the part's hand stays off
            boolean bfOn = (bfJson != null && bfJson.has("enabled") && bfJson.get("enabled").getAsBoolean())
                    || paused.contains(bf.name);
            p.toggle().set(wasOn);
            // Example: the part was on and the finder off, so the toggle and the hand both come
            // on. With both on, the toggle comes on and the hand stays off.
            p.hand().set(wasOn && !bfOn);
        }
    }

    /** Test hook: clears the raw values kept for settings not stored here. */
    public static void rawBetaClearForTest() { RAW_BETA.clear(); }

    /** Test hook: carries a raw value for the given module, as a newer save would. */
    public static void rawBetaPutForTest(String module, String key, JsonElement value) {
        RAW_BETA.computeIfAbsent(module, k -> new JsonObject()).add(key, value);
    }

    public static void save() {
        // Returns without touching dirty, so a pending change stays queued and tick tries again.
        if (Terms.off()) return;
        // dirty is cleared and lastSave stamped before the write. A failed write sets dirty back,
        // and the lastSave stamp makes tick wait another second before trying again.
        dirty = false;
        lastSave = System.currentTimeMillis();
        try {
            JsonObject root = new JsonObject();
            JsonObject mods = new JsonObject();
            for (Module m : Modules.everything()) {
                String moduleKey = Migrations.saveKey(m.name, m.id);
                // locked modules carry only what was found for them when the file was read
                if (m.locked()) {
                    JsonElement raw = LOCKED_RAW.get(m.name);
                    if (raw != null) mods.add(moduleKey, raw);
                    continue;
                }
                JsonObject o = new JsonObject();
                // standalone parts save their own state; the rest save what Panic lets persist
                o.addProperty("enabled", m.keepsStandalone ? m.standaloneEnabled : Panic.persisted(m));
                o.addProperty("bind", m.bind);
                JsonObject s = new JsonObject();
                for (Setting<?> st : m.settings) {
                    if (!st.stored()) continue;
                    JsonElement v = st.save();
                    // A setting that saves as JSON null is left out, so the next load keeps its
                    // default.
                    if (!v.isJsonNull())
                        s.add(Migrations.saveKey(st.name, st.id()), v);
                }
                // raw values are only added where no live value was written, so a
                // live change is never shadowed by the old file
                JsonObject keep = RAW_BETA.get(m.name);
                if (keep != null) {
                    for (Map.Entry<String, JsonElement> kv : keep.entrySet())
                        if (!s.has(kv.getKey())) s.add(kv.getKey(), kv.getValue());
                }
                o.add("settings", s);
                mods.add(moduleKey, o);
            }
            // entries written by a newer client go back as they were read
            NEWER_RAW.forEach((k, v) -> {
                // A known module written under the same key takes precedence over the kept newer
                // entry.
                if (!mods.has(k)) mods.add(k, v);
            });
            root.addProperty("v", Migrations.CURRENT);
            root.add("modules", mods);
            // paused modules are saved as a list
            if (Modules.paused()) {
                JsonArray list = new JsonArray();
                for (String n : Modules.pausedList()) list.add(n);
                root.add("pausedList", list);
            }
            JsonObject panels = new JsonObject();
            PANELS.forEach((k, v) -> {
                JsonArray a = new JsonArray();
                for (int x : v) a.add(x);
                panels.add(k, a);
            });
            root.add("panels", panels);
            JsonObject hud = HudElements.save();
            if (hud.size() > 0) root.add("hud", hud);
            if (Favourites.count() > 0) root.add("favs", Favourites.save());
            JsonObject profile = Profiles.state();
            if (profile != null) root.add("profile", profile);
            SafeFile.write(dir().resolve("config.json"), GSON.toJson(root), SafeFile.JSON_OBJECT);
            // Cleared after a good write, so the next failure is logged again.
            saveFailureLogged = false;
        } catch (Exception e) {
            dirty = true; // do not pretend it was written
            // the retry after this runs every second, so only the first failure is
            // worth a line; every one after it would fill the log without saying more
            if (!saveFailureLogged)
                Vantage.LOG.warn("Could not save config.json (tried again every second until it works)", e);
            saveFailureLogged = true;
        }
    }

    /** Key of the current server or singleplayer world, safe for use in file names. */
    public static String serverKey() {
        class_310 mc = class_310.method_1551();
        class_642 sd = mc.method_1558();
        String k;
        if (sd != null) k = sd.field_3761;
        else if (mc.method_1576() != null) k = "sp-" + mc.method_1576().method_27728().method_150();
        else k = "unknown";
        // Every character outside letters, digits, dot, underscore and dash becomes an underscore.
        // Example: "my server:1" becomes "my_server_1".
        return k.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private Config() {}
}
