package dev.vantage.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.core.command.Args;
import dev.vantage.core.command.Command;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.Relog;
import dev.vantage.module.donut.Macro;
import dev.vantage.module.donut.RtpLoop;
import dev.vantage.module.render.Freecam;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.Setting;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Named config profiles: one JSON file per profile in the "profiles" folder of
 * the config directory. A profile is a snapshot of which modules are on and
 * their stored settings, meant to be loaded and switched between. Momentary
 * modules (RTP loop, macro, freecam, relog) keep their on/off state out of it.
 *
 * <p>The Click GUI module is global and left out of profiles, as are the HUD's
 * panel size and the corner settings.
 *
 * <p>Saves are atomic (write to a temp file, move over the real one), so an
 * interrupted save can only leave the previous, still readable profile.
 */
public final class Profiles {

    /**
     * Static holder only; all state below is process-wide and not guarded for concurrent use.
     */
    private Profiles() {}

    public static final int MAX_NAME = 32;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Settings per module name that stay out of profiles: the HUD's panel size is global. */
    private static final Map<String, Set<String>> GLOBAL_SETTINGS = Map.of(
        "HUD", Set.of("Panel size")
    );

    /** Windows reserved device names: a profile file called one could not be opened there. */
    private static final Set<String> RESERVED = Set.of("con", "prn", "aux", "nul",
        "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
        "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /** One profile as shown: folder file name, display name, active modules, timestamp, whether it could be read. */
    public record Info(String key, String name, int on, List<String> preview, long saved, boolean broken, String extras) {}

    /** Outcome of a profile action; the message is ready to show in chat or a toast. */
    public record Result(boolean ok, String msg) {}

    // active profile tracking: name and fingerprint are kept in config.json via state()/restore()
    private static String active = "";
    /**
     * Fingerprint of the snapshot taken when the active profile was set; edited() compares against
     * it.
     */
    private static long baseline;
    /**
     * Last Config.changes() value seen by edited(); -1 never matches, so the next edited() call
     * recomputes.
     */
    private static int seenChanges = -1;
    private static boolean editedNow;

    // cached summaries, rebuilt when a file changes on disk
    private record Cached(long mtime, long size, Info info) {}
    /**
     * Keyed by file stem; an entry is re-read only when that file's modification time or size
     * differs.
     */
    private static final Map<String, Cached> FILES = new HashMap<>();
    private static final Set<String> WARNED = new HashSet<>();
    private static List<Info> list = List.of();
    private static long listedAt;
    private static boolean stale = true;

    public static Path dir() {
        return Config.dir().resolve("profiles");
    }

    /** A display name reduced to letters, digits, spaces, - and _, length-clamped; may be empty. */
    public static String clean(String raw) {
        if (raw == null) return "";
        // Disallowed characters go first, then whitespace runs collapse, e.g. "  My  Cfg!! "
        // becomes "My Cfg".
        String s = raw.replaceAll("[^A-Za-z0-9 _-]", "").replaceAll("\\s+", " ").trim();
        // Trimming after the cut means a name whose 32nd character is a space comes out shorter
        // than 32.
        if (s.length() > MAX_NAME) s = s.substring(0, MAX_NAME).trim();
        return s;
    }

    /** The folder file name for a display name: lowercased, Windows device names escaped. */
    public static String key(String name) {
        String k = clean(name).toLowerCase(Locale.ROOT);
        // Example: "CON" cleans to "con", which is reserved, so the key is "_con". An empty clean
        // name gives an empty key.
        return RESERVED.contains(k) ? "_" + k : k;
    }

    private static Path file(String key) {
        return dir().resolve(key + ".json");
    }

    // ---- field lists -------------------------------------------------------

    private static boolean global(Module m) {
        return m instanceof ClickGuiModule;
    }

    /** True for a setting that stays out of profiles: a listed global one or a corner choice. */
    public static boolean globalSetting(Module m, Setting<?> st) {
        if (GLOBAL_SETTINGS.getOrDefault(m.name, Set.of()).contains(st.name)) return true;
        // Corner settings are recognized by their mode list equalling Hud.CORNERS, not by name, so
        // any module's corner choice is excluded.
        return st instanceof ModeSetting ms && ms.modes.equals(List.of(Hud.CORNERS));
    }

    /** A thing to do, not a thing that stays on: a profile leaves its on-ness alone. */
    private static boolean momentary(Module m) {
        return m instanceof RtpLoop || m instanceof Macro || m instanceof Freecam || m instanceof Relog;
    }

    // ---- active + edited ---------------------------------------------------

    /** The profile loaded and not yet switched away from, or "". */
    public static String active() { return active; }

    public static boolean isActive(Info i) {
        // Matches either the file key or the display name, since the active name is stored as the
        // display name.
        return !active.isEmpty() && (i.key().equalsIgnoreCase(key(active)) || i.name().equalsIgnoreCase(active));
    }

    /** True when the loaded profile has been changed since it was loaded. */
    public static boolean edited() {
        if (active.isEmpty()) return false;
        int c = Config.changes();
        // snapshot() walks every module and setting, so the fingerprint is recomputed only when
        // the config change counter has moved.
        if (c != seenChanges) { seenChanges = c; editedNow = fingerprint() != baseline; }
        return editedNow;
    }

    /** Forget the loaded profile: every change after this stands on its own. */
    public static void forget() {
        if (active.isEmpty()) return;
        active = "";
        Config.markDirty();
    }

    private static void setActive(String name) {
        // changes() is read after markDirty(), so the counter stored below matches the baseline
        // just taken.
        Config.markDirty();
        active = name;
        baseline = fingerprint();
        seenChanges = Config.changes();
        editedNow = false;
    }

    // ---- snapshot / apply --------------------------------------------------

    /**
     * The on-switches and stored settings that make a profile. While modules are
     * paused, the paused list stands in for the enabled state, so saving keeps
     * what unpausing would bring back.
     */
    public static JsonObject snapshot() {
        JsonObject mods = new JsonObject();
        boolean paused = Modules.paused();
        for (Module m : Modules.all()) {
            if (global(m)) continue;
            JsonObject o = new JsonObject();
            // Only top-level, non-momentary modules record "enabled"; momentary ones get no key,
            // so apply() leaves their state as it is.
            if (m.owner == null && !momentary(m)) {
                o.addProperty("enabled", paused ? Modules.pausedList().contains(m.name) : m.isEnabled());
            } else if (m.keepsStandalone && m.owner != null && Modules.betaUnlocked()) {
                // a part that can stand alone records its own switch from the owner's part state
                for (Module.Part p : m.owner.parts) if (p.module() == m) {
                    o.addProperty("enabled", p.state() != Module.Part.State.OFF);
                }
            }
            JsonObject s = new JsonObject();
            for (Setting<?> st : m.settings) {
                if (globalSetting(m, st) || !st.stored()) continue;
                JsonElement v = st.save();
                // Null and JSON-null values are left out rather than stored.
                if (v != null && !v.isJsonNull()) s.add(st.name, v);
            }
            o.add("settings", s);
            mods.add(m.name, o);
        }
        return mods;
    }

    /** FNV-1a over the snapshot string: a cheap change fingerprint. */
    private static long fingerprint() {
        String s = snapshot().toString();
        // 64-bit FNV-1a offset basis and prime; multiplication overflow wraps, as the hash
        // intends. Characters are UTF-16 units, not bytes.
        long h = 0xcbf29ce484222325L;
        // Equal hashes are taken to mean unchanged; a collision would hide an edit.
        for (int i = 0; i < s.length(); i++) { h ^= s.charAt(i); h *= 0x100000001b3L; }
        return h;
    }

    /**
     * Apply a module tree of the snapshot shape (as from a profile file or a
     * shared config). Unknown modules and settings are skipped without harm.
     * Returns the number of entries skipped.
     */
    public static int apply(JsonObject mods) {
        int skipped = 0;
        Map<Module, JsonObject> found = new LinkedHashMap<>();
        Map<Module, Boolean> want = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : mods.entrySet()) {
            Module m = Modules.byName(e.getKey());
            // a locked module name is skipped quietly, without counting as skipped
            if (m == null && Modules.lockedName(e.getKey())) continue;
            // A non-object entry for a known module is also counted as skipped.
            if (m == null || !e.getValue().isJsonObject()) { skipped++; continue; }
            // the global Click GUI module is never taken from a profile
            if (global(m)) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            found.put(m, o);
            JsonElement en = o.get("enabled");
            // Mirrors snapshot(): parts and momentary modules never get a wanted state here, even
            // if the file has one.
            if (m.owner == null && !momentary(m) && en != null && en.isJsonPrimitive()) want.put(m, en.getAsBoolean());
        }
        if (Modules.betaUnlocked()) Config.migratePart(mods);
        // While paused, the wanted on/off set goes into the paused list instead
        // of switching modules; otherwise modules wanted off are switched off
        // before the settings pass and modules wanted on after it.
        boolean paused = Modules.paused();
        // Switching off first and on after the settings pass means a module that is turned on
        // starts with its loaded settings.
        if (!paused) {
            for (Map.Entry<Module, Boolean> w : want.entrySet()) {
                if (!w.getValue()) w.getKey().setEnabled(false);
            }
        }
        for (Map.Entry<Module, JsonObject> f : found.entrySet()) {
            Module m = f.getKey();
            JsonElement se = f.getValue().get("settings");
            if (se == null || !se.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> e : se.getAsJsonObject().entrySet()) {
                Setting<?> st = null;
                // setting names repeat across modules, so only this module's own settings count
                for (Setting<?> s : m.settings) if (s.name.equals(e.getKey())) { st = s; break; }
                if (st != null && globalSetting(m, st)) continue;
                // A name that is listed as global for this module is ignored without counting it
                // as skipped.
                if (st == null) { if (!GLOBAL_SETTINGS.getOrDefault(m.name, Set.of()).contains(e.getKey())) skipped++; continue; }
                // one bad entry must not stop the rest: skip it and count it
                try {
                    put(st, e.getValue());
                } catch (Throwable t) {
                    skipped++;
                    Vantage.LOG.warn("Profile: {} > {} not loaded: {}", m.name, st.name, t.toString());
                }
            }
        }
        if (paused) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (Module m : Modules.all()) {
                if (m.owner != null || global(m)) continue;
                Boolean w = want.get(m);
                // A module named in the profile follows the profile; any other keeps its current
                // paused-list membership.
                if (w != null ? w : Modules.pausedList().contains(m.name)) names.add(m.name);
            }
            Modules.loadPaused(names);
        } else {
            for (Map.Entry<Module, Boolean> w : want.entrySet()) if (w.getValue()) w.getKey().setEnabled(true);
        }
        for (Module m : Modules.all()) if (!m.parts.isEmpty()) m.syncParts(); // live parts follow the switches just set
        Config.markDirty();
        return skipped;
    }

    /** Load one setting's stored value; a refused value throws, a changed one is committed through set(). */
    private static <T> void put(Setting<T> s, JsonElement e) {
        // Captured before tryLoad() so the previous value can be put back.
        JsonElement old = s.save();
        T before = s.get();
        // a refused value never becomes the live one
        String refused = s.tryLoad(e);
        if (refused != null) throw new IllegalArgumentException(refused);
        T after = s.get();
        if (Objects.equals(before, after)) return; // identical: nothing to do
        // restore the old value, then commit the new one with set()
        s.load(old);
        s.set(after);
    }

    // ---- cached list -------------------------------------------------------

    /** All profiles on disk, sorted by name; re-reads only what changed. */
    public static List<Info> list() {
        long now = System.currentTimeMillis();
        // Results are reused for up to one second unless changed() marked them stale.
        if (!stale && now - listedAt < 1_000L) return list;
        stale = false;
        listedAt = now;
        List<Info> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Path d = dir();
        if (Files.isDirectory(d)) {
            try (Stream<Path> files = Files.list(d)) {
                for (Path p : files.toList()) {
                    String fn = p.getFileName().toString();
                    if (!fn.endsWith(".json") || !Files.isRegularFile(p)) continue;
                    // 5 is the length of ".json"; a file named just ".json" leaves an empty stem
                    // and is skipped.
                    String stem = fn.substring(0, fn.length() - 5); // key is the file name itself
                    if (stem.isEmpty()) continue;
                    seen.add(stem);
                    long mt = Files.getLastModifiedTime(p).toMillis();
                    long size = Files.size(p);
                    Cached c = FILES.get(stem);
                    if (c == null || c.mtime != mt || c.size != size) { c = new Cached(mt, size, read(stem, p, mt)); FILES.put(stem, c); }
                    out.add(c.info);
                }
            } catch (Exception e) {
                Vantage.LOG.warn("Could not list config profiles", e);
            }
        }
        // Entries not seen in this pass are dropped, so the cache never outlives its file. After a
        // listing failure that can drop entries whose files still exist; they are re-read next
        // time.
        FILES.keySet().retainAll(seen); // drop entries whose file is gone
        // Lowercased name first, then key, so two profiles with the same display name keep a fixed
        // order.
        out.sort(Comparator.comparing((Info i) -> i.name().toLowerCase(Locale.ROOT)).thenComparing(Info::key));
        list = List.copyOf(out);
        return list;
    }

    public static int count() { return list().size(); }

    /** Whatever the next list() call reads is wrong: something was written, renamed or removed. */
    private static void changed() { stale = true; }

    /** Summarize one profile file. Read failure leaves a flagged entry instead of vanishing: a config never silently disappears. */
    private static Info read(String stem, Path p, long mtime) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            JsonElement n = root.get("name");
            // Name fallback: cleaned stored name, then cleaned stem, then the raw stem, so the
            // name is never empty for a non-empty stem.
            String name = (n != null && n.isJsonPrimitive()) ? clean(n.getAsString()) : "";
            if (name.isEmpty()) name = clean(stem);
            if (name.isEmpty()) name = stem;
            JsonElement sv = root.get("saved");
            // A missing or non-numeric "saved" falls back to the file's modification time.
            long saved = (sv != null && sv.isJsonPrimitive() && sv.getAsJsonPrimitive().isNumber()) ? sv.getAsLong() : mtime;
            int on = 0;
            List<String> preview = new ArrayList<>();
            JsonElement me = root.get("modules");
            if (me != null && me.isJsonObject()) {
                JsonObject mods = me.getAsJsonObject();
                for (Module m : Modules.all()) {
                    // Same rule as snapshot(): only top-level, non-global, non-momentary modules
                    // are counted as on.
                    if (m.owner != null || global(m) || momentary(m)) continue;
                    if (!(mods.get(m.name) instanceof JsonObject o)) continue;
                    JsonElement en = o.get("enabled");
                    if (en != null && en.isJsonPrimitive() && en.getAsBoolean()) {
                        on++;
                        // Preview holds at most five names, in Modules.all() order; "on" still
                        // counts them all.
                        if (preview.size() < 5) preview.add(m.name);
                    }
                }
            }
            // A successful read clears the flag, so a file that breaks again gets a fresh warning.
            WARNED.remove(stem);
            return new Info(stem, name, on, List.copyOf(preview), saved, false, ConfigShare.extrasOf(root));
        } catch (Exception e) {
            // Warns once per stem until the file reads again, since list() can re-read it every
            // second.
            if (WARNED.add(stem)) Vantage.LOG.warn("Config profile {} can't be read: {}", p.getFileName(), e.toString());
            return new Info(stem, stem, 0, List.of(), mtime, true, "");
        }
    }

    // ---- lookup ------------------------------------------------------------

    /** Find an existing profile: folder key or display name, both case-insensitive. */
    public static Info find(String raw) {
        if (raw == null) return null;
        String t = raw.trim(), c = clean(raw), k = key(raw);
        // Key pass runs before the name pass, so a key match wins. The trimmed raw text is also
        // tried as a key, so a typed "_con" finds the escaped file.
        for (Info i : list()) if (i.key().equalsIgnoreCase(t) || (!k.isEmpty() && i.key().equalsIgnoreCase(k))) return i;
        for (Info i : list()) if (!c.isEmpty() && i.name().equalsIgnoreCase(c)) return i;
        return null;
    }

    // ---- write paths (atomic) ----------------------------------------------

    private static void write(Path target, JsonObject root) throws IOException {
        // nothing is written while Terms.off()
        if (Terms.off()) return;
        Files.createDirectories(dir());
        // The temp file sits beside the target so the move stays in one folder and can be atomic.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(root));
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move support the replace is still done, but an interruption could
            // leave a partial file.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Save the live setup as a profile, overwriting one with the same name (its file is reused, even on a case change). */
    public static Result save(String raw) {
        String name = clean(raw);
        if (name.isEmpty()) return new Result(false, "Give the config a name: letters, digits, space, - and _");
        Info had = find(name);
        // An existing readable match keeps its own file, so renaming only by case rewrites it in
        // place. A broken match's key is not reused; the path comes from the new name.
        Path target = (had != null && !had.broken()) ? file(had.key()) : file(key(name));
        try {
            JsonObject root = new JsonObject();
            root.addProperty("name", name);
            root.addProperty("v", 1);
            root.addProperty("saved", System.currentTimeMillis());
            root.add("modules", snapshot());
            write(target, root);
        } catch (Exception e) {
            Vantage.LOG.warn("Could not save config profile {}", name, e);
            Toasts.warn("Config not saved", name + ": " + e.getClass().getSimpleName());
            return new Result(false, "Could not save " + name + " (" + e.getClass().getSimpleName() + ")");
        }
        changed();
        // Baseline is the snapshot just written, so the profile starts out unedited.
        setActive(name);
        return new Result(true, (had != null ? "Updated " : "Saved ") + name);
    }

    /** Import path: write a profile from an imported module tree plus its extra entries. */
    public static Result saveFile(String raw, JsonObject modules, JsonObject extras) {
        String name = clean(raw);
        if (name.isEmpty()) return new Result(false, "Give the config a name: letters, digits, space, - and _");
        Info had = find(name);
        Path target = (had != null && !had.broken()) ? file(had.key()) : file(key(name));
        try {
            JsonObject root = new JsonObject();
            root.addProperty("name", name);
            root.addProperty("v", 1);
            root.addProperty("saved", System.currentTimeMillis());
            // Imported profiles are marked and, unlike save(), do not become the active profile.
            root.addProperty("imported", true);
            root.add("modules", modules);
            for (var e : extras.entrySet()) root.add(e.getKey(), e.getValue()); // keep the whole tree
            write(target, root);
        } catch (Exception e) {
            Vantage.LOG.warn("Could not save imported config {}", name, e);
            return new Result(false, "Could not save " + name + " (" + e.getClass().getSimpleName() + ")");
        }
        changed();
        return new Result(true, (had != null ? "Updated " : "Saved ") + name);
    }

    // ---- mutations ---------------------------------------------------------

    /** Load a profile into the live setup. */
    public static Result load(String raw) {
        Info i = find(raw);
        if (i == null) return new Result(false, clean(raw).isEmpty() ? "Which config? Type its name" : "No config called " + clean(raw));
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(file(i.key()))).getAsJsonObject();
            // a profile written by an older version is upgraded first
            for (String done : Migrations.upgrade(root)) Vantage.LOG.info("Config profile {} brought up to date: {}", i.key(), done);
        } catch (Exception e) {
            Vantage.LOG.warn("Config profile {} can't be read", i.key(), e);
            Toasts.warn("Config not loaded", i.name() + " can't be read (" + e.getClass().getSimpleName() + ")");
            // Forces the next list() to re-read the file and show it as broken.
            changed();
            return new Result(false, i.name() + " can't be read, nothing changed");
        }
        JsonElement me = root.get("modules");
        if (me == null || !me.isJsonObject()) {
            Toasts.warn("Config not loaded", i.name() + " holds no modules");
            return new Result(false, i.name() + " holds no modules, nothing changed");
        }
        int skipped;
        try {
            skipped = apply(me.getAsJsonObject());
        } catch (Throwable t) {
            Vantage.LOG.error("Loading config profile {} failed", i.name(), t);
            Toasts.warn("Config only partly loaded", i.name() + ": " + t.getClass().getSimpleName());
            // A partial load still becomes active, with its baseline taken from whatever did
            // apply.
            setActive(i.name());
            Config.save(); // the modules that DID apply stay applied: persist them
            return new Result(false, i.name() + " only partly loaded");
        }
        // extra entries are applied before the single save below
        java.util.List<String> extra = ConfigShare.applyExtras(root);
        setActive(i.name());
        Config.save();
        // Counts top-level, non-global modules; momentary ones that are on are included.
        long on = Modules.all().stream().filter(m -> m.owner == null && !global(m) && m.isEnabled()).count();
        if (Modules.paused()) on = Modules.pausedList().size(); // what unpausing will bring back
        Toasts.ok("Loaded " + i.name(), on + " modules on" + (skipped > 0 ? ", " + skipped + " old entries skipped" : "")
                + (extra.isEmpty() ? "" : ", also " + String.join(", ", extra)));
        return new Result(true, "Loaded " + i.name() + (skipped > 0 ? " (" + skipped + " old entries skipped)" : "")
                + (extra.isEmpty() ? "" : " + " + String.join(", ", extra)));
    }

    /** Remove a profile file. Deleting the active one keeps the live setup and forgets the loaded name. */
    public static Result delete(String raw) {
        Info i = find(raw);
        if (i == null) return new Result(false, "No config called " + clean(raw));
        try {
            Files.deleteIfExists(file(i.key()));
        } catch (Exception e) {
            Vantage.LOG.warn("Could not delete config profile {}", i.key(), e);
            return new Result(false, "Could not delete " + i.name() + " (" + e.getClass().getSimpleName() + ")");
        }
        // The live setup stays as it is; only the link to the deleted profile is dropped.
        if (isActive(i)) forget();
        changed();
        return new Result(true, "Deleted " + i.name());
    }

    /** Rename is write + remove: new content before old file gone, so a crash can only leave a duplicate. */
    public static Result rename(String from, String to) {
        Info i = find(from);
        if (i == null) return new Result(false, "No config called " + clean(from));
        String name = clean(to);
        if (name.isEmpty()) return new Result(false, "Give it a name: letters, digits, space, - and _");
        if (i.broken()) return new Result(false, i.name() + " can't be read, so it can't be renamed");
        String nk = key(name);
        // Same key means only the display name changes, so the file is rewritten in place and
        // nothing is deleted.
        boolean same = nk.equalsIgnoreCase(i.key());
        Info other = find(name);
        // A name that resolves to the profile being renamed is not a clash.
        if (!same && other != null && other != i) return new Result(false, "There is already a config called " + other.name());
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file(i.key()))).getAsJsonObject();
            root.addProperty("name", name);
            write(same ? file(i.key()) : file(nk), root);
            // Old file is removed only after the new one is written; a failure between leaves
            // both.
            if (!same) Files.deleteIfExists(file(i.key()));
        } catch (Exception e) {
            Vantage.LOG.warn("Could not rename config profile {}", i.key(), e);
            changed();
            return new Result(false, "Could not rename " + i.name() + " (" + e.getClass().getSimpleName() + ")");
        }
        // The baseline is kept: renaming does not change module content.
        if (isActive(i)) { active = name; Config.markDirty(); }
        changed();
        return new Result(true, "Renamed " + i.name() + " to " + name);
    }

    // ---- config.json state ---------------------------------------------------

    /** What to remember between runs: the loaded profile and its fingerprint, or nothing. */
    static JsonObject state() {
        if (active.isEmpty()) return null;
        JsonObject o = new JsonObject();
        o.addProperty("name", active);
        o.addProperty("hash", Long.toHexString(baseline));
        return o;
    }

    static void restore(JsonElement e) {
        try {
            if (e == null || !e.isJsonObject()) return;
            JsonObject o = e.getAsJsonObject();
            // A non-primitive "name" throws in getAsString and lands in the catch, clearing the
            // active profile.
            active = o.has("name") ? clean(o.get("name").getAsString()) : "";
            // Unsigned parse matches Long.toHexString in state(); e.g. -1 is stored as
            // "ffffffffffffffff" and reads back as -1.
            baseline = o.has("hash") ? Long.parseUnsignedLong(o.get("hash").getAsString(), 16) : 0L;
            seenChanges = -1; // makes edited() recompute on its next call
        } catch (Exception ex) {
            active = "";
            Vantage.LOG.warn("Bad profile entry in config.json, ignored", ex);
        }
    }

    // ---- display helpers -----------------------------------------------------

    /** "just now" / "12 min ago" / "3 h ago" / "yesterday" / "9 days ago" / a date. */
    public static String ago(long savedMillis) {
        // Clamped at zero, so a timestamp in the future reads as "just now".
        long s = Math.max(0, (System.currentTimeMillis() - savedMillis) / 1000);
        if (s < 60) return "just now";
        if (s < 3600) return (s / 60) + " min ago";
        // Example: 7 200 s gives "2 h ago".
        if (s < 86_400) return (s / 3600) + " h ago";
        // 172 800 s is two days; 86 400 to 172 799 s reads "yesterday".
        if (s < 172_800) return "yesterday";
        // 2 592 000 s is 30 days; from then on the local calendar date is shown.
        if (s < 2_592_000) return (s / 86_400) + " days ago";
        return LocalDate.ofInstant(Instant.ofEpochMilli(savedMillis), ZoneId.systemDefault()).toString();
    }

    // ---- command API ---------------------------------------------------------

    /** .config [list|save|load|delete <name>|export|import]. Bare .config lists. */
    public static Command asCommand() {
        return Command.named("config", "Save, load, delete, export or import configs; no action lists them")
            .alias("configs")
            .arg(Args.text("action", "list, save <name>, load <name>, delete <name>, "
                    + "export [name] [keys] [hud] [theme] or import [save <name>|cancel]", List.of("list", "save", "load", "delete", "export", "import")).optional())
            .runs((a, r) -> r.info(command(a.has(0) ? (String) a.get(0) : "")));
    }

    public static String command(String args) {
        String a = args == null ? "" : args.trim();
        // Limit 2 keeps spaces in the name: "save My Config" gives verb "save" and rest "My
        // Config". Empty input gives verb "", which lists.
        String[] p = a.split("\\s+", 2);
        String verb = p[0].toLowerCase(Locale.ROOT);
        String rest = p.length > 1 ? p[1].trim() : "";
        String c = dev.vantage.core.command.CommandLine.prefix() + "config";
        switch (verb) {
            case "", "list" -> {
                // Listing always re-reads the folder instead of using the one-second reuse.
                changed();
                List<Info> l = list();
                if (l.isEmpty()) return "No configs yet. Save your current setup with " + c + " save <name>";
                StringBuilder sb = new StringBuilder(l.size() + (l.size() == 1 ? " config: " : " configs: "));
                for (int k = 0; k < l.size(); k++) {
                    Info i = l.get(k);
                    if (k > 0) sb.append(", ");
                    sb.append(i.name()).append(i.broken() ? " (broken)" : " (" + i.on() + " on)");
                }
                if (!active.isEmpty()) sb.append("  ·  active: ").append(active).append(edited() ? " (edited)" : "");
                return sb.toString();
            }
            case "save" -> { return rest.isEmpty() ? "Use " + c + " save <name>" : save(rest).msg(); }
            case "load" -> { return rest.isEmpty() ? "Use " + c + " load <name>" : load(rest).msg(); }
            case "delete", "del", "remove" -> { return rest.isEmpty() ? "Use " + c + " delete <name>" : delete(rest).msg(); }
            case "import", "export" -> { return ConfigShare.command(verb, rest); }
            default -> { return "Use " + c + ", " + c + " save|load|delete <name>, " + c + " export [name] [keys] [hud] [theme] or " + c + " import"; }
        }
    }
}
