/*
 * Scores each loaded chunk from its block palettes, from cell-shape tests and from what it held on
 * the last visit, then merges in evidence that other finder modules report per chunk. Chunk loads,
 * chunk data and block updates queue scans through the Chunks scheduler, and each scan's result is
 * stored per chunk. Every 20 ticks, rebuild joins those scans with fresh evidence and live signals
 * into views, pings views that reach the threshold once per ledger key, and regroups views and
 * zones into sites and a focus site. The ledger is loaded for the current server key before it is
 * read and saved through a JsonStore. Drawing and queries read only the views, sites and focus
 * that rebuild replaces.
 */
package dev.vantage.module.finder;

import com.google.gson.JsonObject;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Config;
import dev.vantage.core.Friends;
import dev.vantage.core.HiddenStorage;
import dev.vantage.core.Hud;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.ScanMemory;
import dev.vantage.core.Ui;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.core.notify.Sound;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.ChunkMath;
import dev.vantage.core.util.Compass;
import dev.vantage.core.util.Dims;
import dev.vantage.module.cosmetic.FindEvents;
import dev.vantage.module.donut.BaseEsp;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_332;
import net.minecraft.class_7923;
import net.minecraft.class_9779;

/**
 * Scores every chunk you load from its blocks and from what the other finders found there, marks
 * the likely bases as squares, and pings once a square reaches the threshold. The finders it
 * bundles run as its parts.
 */
public class BaseFinder extends Module {
    /** A square needs this many points to be shown at all. */
    private static final int MIN_POINTS = 20;
    /**
     * Two minutes: rebuild drops live signals older than this, and DeepLeaks dig finds older than
     * this never become live signals.
     */
    private static final long LIVE_MS = 120_000;
    /**
     * Run lengths compared with a strict greater-than, so a kelp or dripstone run of exactly 10
     * cells, or a vine run of exactly 24, does not count as grown.
     */
    private static final int KELP_TALL = 10, DRIP_LONG = 10, VINES_LONG = 24;
    /**
     * Minimums compared with >=: tunnel steps, shaft length and patch length in cells, surface
     * dirt columns, containers for a storage line, and containers remembered before a drop can
     * count as grief. The dirt line's clue count is dirt / DIRT_MIN, so 17 bare dirt columns give
     * 2.
     */
    private static final int TUNNEL_MIN = 8, SHAFT_MIN = 8, PATCH_MIN = 4, DIRT_MIN = 8, STORAGE_MIN = 3, GRIEF_MIN = 4;
    /**
     * RANGE is the per-axis block distance from the camera within which squares and sites are
     * drawn; FOCUS is the farthest a site may be to become the focus; ZONE_RANGE is handed to
     * BaseLogic.zones.
     */
    private static final int RANGE = 1024, FOCUS = 128, ZONE_RANGE = 2;
    /**
     * GREY is given only to griefed views, and griefAt recognises them by it; LIVE marks views
     * backed by a live signal and AREA marks the views built from zones.
     */
    private static final int GREY = 0xFF8A8F9C, LIVE = 0xFF5088E6, AREA = 0xFF62D6B0;
    /** Footers that start with this describe a farm; see {@link #farmFoot}. */
    private static final String FARM_FOOT = "Farm: ";
    /** A pile of containers; BaseLogic has no kind of its own for it. */
    private static final BaseLogic.Kind STORAGE = new BaseLogic.Kind("containers", 0.40, "chests, barrels and shulkers packed together");
    /**
     * Serves both as a reason's text and as the start of the grief footer.
     */
    private static final String GONE = "containers gone since your last visit";

    /** What a site is, for the sound pings Base Finder lets through. */
    public enum Type { BASE, FARM, STORAGE, PLAYER }

    /** One line of a square's explanation: its points and how many things back it. */
    public record Reason(String text, int points, int count) {}

    /** One scored chunk. */
    public record View(int cx, int cz, int x, int y, int z, int minY, int maxY, int pct, int points, int dist,
                       String dir, String label, String conf, String foot, int color, Type type, List<Reason> reasons) {
        /**
         * Text form of the vertical spread, e.g. "Y -20..35".
         */
        public String yRange() { return "Y " + minY + ".." + maxY; }
    }

    public final BoolSetting structures = add(new BoolSetting("Structures",
            "Natural structures players touched: geodes, portals, temples, spawners, cave torches", true));
    public final BoolSetting amethyst = add(new BoolSetting("Amethyst", "Arrow and highlight to fully grown amethyst clusters", false));
    /**
     * Compared with a view's summed points, not its percent; default 60, range 20 to 200 in steps
     * of 5.
     */
    public final NumberSetting threshold = add(new NumberSetting("Ping at", "Points a square needs before it pings", 60, 20, 200, 5));
    public final BoolSetting notify = add(new BoolSetting("Chat alert", "Message + sound when a square reaches the threshold", true));
    public final BoolSetting columns = add(new BoolSetting("Columns", "A pillar over each base, seen from far away", false));
    public final BoolSetting declutter = add(new BoolSetting("Declutter",
            "One card for the nearest base; other finders' pillars and labels step aside near bases", false));

    /** What the blocks of one chunk said. */
    private record Scan(List<Reason> reasons, int y, int minY, int maxY, boolean ungrown, String foot, String grief) {}

    /** Someone seen or heard under the ground; {@code who} is null for a signal without a name. */
    private record Live(String who, int x, int y, int z, long time) {}

    /**
     * Block scans keyed by packed chunk coordinates; only scans that produced reasons are kept,
     * and unloading a chunk removes its scan.
     */
    private final Map<Long, Scan> scans = new HashMap<>();
    /**
     * At most one live signal per chunk; watchPlayers and sound evidence replace a chunk's entry,
     * while DeepLeaks digs only fill an empty one.
     */
    private final Map<Long, Live> live = new HashMap<>();
    /**
     * Same views as the list, keyed by chunk, for the block-position queries; rebuilt on every
     * rebuild.
     */
    private final Map<Long, View> byChunk = new HashMap<>();
    /**
     * views, sites and siteByChunk are swapped for new immutable objects on each rebuild rather
     * than edited in place.
     */
    private List<View> views = List.of();
    private List<BaseSites.Site> sites = List.of();
    private Map<Long, BaseSites.Site> siteByChunk = Map.of();
    private BaseSites.Site focus;
    /**
     * A one-element array so BaseSites.build can advance the site id counter and have it carry
     * over to the next rebuild.
     */
    private final int[] nextId = {1};
    private final StructureRules rules = StructureRules.create();
    /**
     * Chunks whose sound evidence already bumped the detector's fed counter, so each chunk bumps
     * it once until the next reset.
     */
    private final Set<Long> fedKeys = new HashSet<>();
    /**
     * Running totals behind scanMicros; timer counts ticks down to the next rebuild.
     */
    private long scanNanos;
    private int scanCount, timer;

    /** Ledger: what was pinged, by "dim cx cz", kept per server in bases/<server>.json. */
    private final Map<String, JsonObject> ledger = new LinkedHashMap<>();
    /**
     * Server key the ledger currently belongs to; empty means no ledger is loaded, and the path
     * supplier then returns null.
     */
    private String loadedFor = "";
    /**
     * The saver copies each ledger entry into one object under its "dim cx cz" key; the loader
     * rebuilds the map from that object.
     */
    private final JsonStore store = new JsonStore("base ledger",
            () -> loadedFor.isEmpty() ? null : Config.dir().resolve("bases").resolve(loadedFor + ".json"), 1,
            () -> { JsonObject o = new JsonObject(); ledger.forEach(o::add); return o; },
            (root, v) -> {
                // Cleared first so entries from a previously loaded server never mix into this
                // one.
                ledger.clear();
                for (var e : root.getAsJsonObject().entrySet()) ledger.put(e.getKey(), e.getValue().getAsJsonObject());
            }).pretty();

    /** Base Finder's answer to R3's declutter questions. */
    private final R3.Policy policy = new R3.Policy() {
        // Goes through the static declutter(), so Base Finder's own switch counts only while the
        // module is on.
        @Override public boolean declutterOn() { return declutter(); }
        @Override public int labelCap() { return 12; }
        @Override public double labelRange() { return 96; }
        // Block coordinates are turned into a chunk key and looked up among the chunks the current
        // sites cover.
        @Override public boolean siteNear(double x, double z) {
            return siteByChunk.containsKey(BaseSites.key(ChunkMath.chunk(x), ChunkMath.chunk(z)));
        }
        // Null when there is no focus site.
        @Override public Set<Long> focusChunks() { return focus == null ? null : focus.chunks(); }
        @Override public double columnFade() { return 48; }
    };

    /**
     * Registers under the finder category with its display name and description.
     */
    public BaseFinder() {
        super("Base Finder", "Scores every chunk you load and marks the likely bases", Category.FINDER);
    }

    /** Adds a part switched by its own toggle, named like the module so presets find it. */
    public <M extends Module> M bundle(String label, M m) {
        // The toggle reuses the part's own description and starting state, and the part is
        // returned through part(...) with its own type, so callers keep a typed handle.
        return part(add(new BoolSetting(label, m.description, m.startsOn())), m);
    }

    // ---- queries -----------------------------------------------------------

    public List<View> views() { return views; }

    /**
     * One line per view in view order, highest points first: label, percent, points, position,
     * distance and direction, the scored reasons, and the footer when there is one.
     */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (View v : views) out.add(v.label() + " " + v.pct() + "% " + v.points() + "pts at " + v.x() + " " + v.y() + " " + v.z()
                + " " + v.dist() + "m " + v.dir() + " | " + why(v.reasons()) + (v.foot() == null ? "" : " | " + v.foot()));
        return out;
    }

    /** Who is under the ground near you right now, friends left out. */
    public List<String> liveList() {
        // Unnamed signals are always listed as "signal"; named players are left out when they are
        // friends.
        List<String> out = new ArrayList<>();
        for (Live l : live.values())
            if (l.who() == null || !Friends.is(l.who())) out.add((l.who() == null ? "signal" : l.who()) + " " + l.x() + " " + l.y() + " " + l.z());
        // Natural string order, so all "signal ..." lines sort together.
        out.sort(null);
        return out;
    }

    /**
     * Counts every entry, friends included, unlike liveList.
     */
    public int liveCount() { return live.size(); }

    /**
     * Only empties live; views built from these signals stay until the next rebuild.
     */
    public void clearLive() { live.clear(); }

    /** Mean time of one chunk scan, in microseconds. */
    public long scanMicros() { return scanCount == 0 ? 0 : scanNanos / scanCount / 1000; }

    /** Chunks still waiting in the scheduler for this module. */
    public int pending() { return Chunks.pending(this); }

    /** What griefed the square at this block, or null. */
    public String griefAt(int x, int z) {
        // Block to chunk by arithmetic shift, which floors for negatives: x = -1 gives chunk -1, x
        // = 15 gives chunk 0.
        View v = byChunk.get(class_1923.method_8331(x >> 4, z >> 4));
        // Only griefed views are GREY, so the colour test picks them out and their footer holds
        // the grief text.
        return v != null && v.color() == GREY ? v.foot() : null;
    }

    /**
     * True when the chunk's view has a footer starting with the farm prefix.
     */
    public boolean farmAt(int x, int z) {
        View v = byChunk.get(class_1923.method_8331(x >> 4, z >> 4));
        return v != null && farmFoot(v.foot());
    }

    public boolean liveAt(int x, int z) { return live.containsKey(class_1923.method_8331(x >> 4, z >> 4)); }

    /** Whether a square lies at this chunk or touches it. */
    public boolean viewNear(int cx, int cz) {
        // Checks the 3 by 3 block of chunks centred on the given one.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (byChunk.containsKey(class_1923.method_8331(cx + dx, cz + dz))) return true;
        return false;
    }

    /** The nearest site, which the card and the decluttered ESPs describe; null when none is close. */
    public BaseSites.Site focusSite() { return focus; }

    /**
     * The view count, or null so nothing is shown when there are no views.
     */
    @Override public String info() { return views.isEmpty() ? null : String.valueOf(views.size()); }

    /**
     * Uses the name label class shared by modules.
     */
    @Override public int labelClass() { return LABEL_NAME; }

    // ---- statics -----------------------------------------------------------

    private static final Map<class_2248, String> PATHS = new ConcurrentHashMap<>();

    /**
     * Registry path per block, computed once and cached, since palette reads look up the same
     * blocks again and again.
     */
    private static String path(class_2248 b) { return PATHS.computeIfAbsent(b, k -> class_7923.field_41175.method_10221(k).method_12832()); }

    /** Blocks worldgen never places outside the structures StructureRules judges by claim. */
    private static final Set<String> BUILT = Set.of("hopper", "dropper", "observer", "piston", "sticky_piston", "comparator",
            "redstone_block", "crafter", "target", "ender_chest", "beacon", "respawn_anchor", "lodestone",
            "netherite_block", "diamond_block", "enchanting_table", "anvil", "chipped_anvil", "damaged_anvil", "note_block", "jukebox");
    /**
     * Read only through redstone().
     */
    private static final Set<String> REDSTONE = Set.of("redstone_wire", "repeater", "comparator", "redstone_torch",
            "redstone_wall_torch", "redstone_block", "observer", "piston", "sticky_piston", "lever", "redstone_lamp",
            "target", "daylight_detector", "tripwire_hook");
    /**
     * BLOB and FILL drive the patched-shaft test: a fill block whose four side neighbours are all
     * the same blob block.
     */
    private static final Set<String> BLOB = Set.of("granite", "diorite", "andesite", "tuff", "dirt", "gravel");
    private static final Set<String> FILL = Set.of("stone", "deepslate", "cobblestone", "cobbled_deepslate");

    /**
     * Player-placed candidates: the BUILT set, any concrete, wool or stained glass, and any block
     * some structure rule calls generated, which read() later drops where a claiming structure
     * generates it.
     */
    private static boolean player(String p) {
        return BUILT.contains(p) || p.endsWith("_concrete") || p.endsWith("_wool") || p.endsWith("stained_glass")
                || StructureRules.anyGenerated(p);
    }

    /**
     * Containers are counted apart from built blocks and feed the storage line instead.
     */
    private static boolean storage(String p) {
        return p.equals("chest") || p.equals("trapped_chest") || p.equals("barrel") || p.endsWith("shulker_box");
    }

    /** An End chunk with purpur in it: an End city, whose chests and shulkers are no base. */
    public static boolean endCity(class_2818 chunk) {
        // Chunks outside the End return false without reading any palette.
        if (!Dims.END.equals(Dims.id(chunk.method_12200()))) return false;
        // A one-element array lets the palette callback raise the flag.
        boolean[] hit = new boolean[1];
        for (class_2826 s : chunk.method_12006())
            if (!s.method_38292()) s.method_12265().method_19526(st -> hit[0] |= path(st.method_26204()).startsWith("purpur"));
        return hit[0];
    }

    /**
     * Membership in REDSTONE by registry path.
     */
    public static boolean redstone(class_2248 b) { return REDSTONE.contains(path(b)); }

    /** Base Finder's own Declutter while it is on, else the ESP style's. */
    public static boolean declutter() {
        // Falls back to the ESP style's setting when Base Finder is missing or off.
        BaseFinder bf = Modules.get(BaseFinder.class);
        return bf != null && bf.on() ? bf.declutter.on() : EspStyle.declutter();
    }

    /** Whether the Sound Detector runs as Base Finder's part and feeds it. */
    public static boolean soundDetectorFeeds() {
        BaseFinder bf = Modules.get(BaseFinder.class);
        SoundDetector sd = Modules.get(SoundDetector.class);
        // The detector must be registered, on, and owned by this Base Finder instance, which
        // itself must be on.
        return bf != null && bf.on() && sd != null && sd.owner == bf && sd.on();
    }

    /** While Base Finder takes the sounds, its chat switch decides, and farm noise alone never pings. */
    public static boolean soundPingOk(Type t) {
        // When the detector does not feed Base Finder every type passes; when it does, a ping
        // needs Chat alert on and a type other than FARM.
        return !soundDetectorFeeds() || Modules.get(BaseFinder.class).notify.on() && t != Type.FARM;
    }

    public static Type typeOfSound(String title) {
        // First match wins, so a title naming both a hidden player and storage counts as PLAYER.
        if (title.contains("hidden player") || title.contains("someone building")) return Type.PLAYER;
        if (title.contains("storage") || title.contains("sorting")) return Type.STORAGE;
        if (title.contains("farm") || title.contains("pen") || title.contains("villager")) return Type.FARM;
        return Type.BASE;
    }

    public static Type typeOfGroup(SoundDetector.Group g) {
        // Maps each detector group to a site type; the switch names every group it handles.
        return switch (g) {
            case STEPS, PLAYER -> Type.PLAYER;
            case STORAGE -> Type.STORAGE;
            case FARM -> Type.FARM;
            case BUILD, GATHER, CRAFT, BASE -> Type.BASE;
        };
    }

    /** True for the footer of a farm. */
    public static boolean farmFoot(String foot) { return foot != null && foot.startsWith(FARM_FOOT); }

    /** Points of n clues of a kind, as BaseLogic weighs them: the kind's odds, approached but never reached. */
    private static int points(BaseLogic.Kind k, int n) { return (int) Math.round(k.odds() * (1 - Math.pow(0.5, n)) * 100); }

    /** Percent from the points of each line, as independent chances of being wrong; capped at 95. */
    private static int pct(List<Reason> rs) {
        // Each line's points are clamped to 0..95 and read as a chance; two lines of 40 and 30
        // leave a miss of 0.6 × 0.7 = 0.42, giving 58%.
        double miss = 1;
        for (Reason r : rs) miss *= 1 - Math.min(95, Math.max(0, r.points())) / 100.0;
        // The 0.95 cap holds however many lines pile up.
        return (int) Math.round(Math.min(0.95, 1 - miss) * 100);
    }

    /**
     * With STORAGE's odds of 0.40 and 3 containers: 0.40 × (1 − 0.125) × 100 = 35 points; a single
     * clue gives half the odds, 20.
     */
    private static Reason reason(BaseLogic.Kind k, int n) { return new Reason(k.name() + ": " + k.why(), points(k, n), n); }

    /**
     * The text's kind comes from BaseLogic.kindOf, so text passed here must be text that lookup
     * recognises.
     */
    private static Reason reason(String text, int n) { return new Reason(text, points(BaseLogic.kindOf(text), n), n); }

    /**
     * Kinds whose "Name:" prefix kindFor matches, which covers lines built by reason(Kind, n) and
     * the Stash Finder storage line.
     */
    private static final List<BaseLogic.Kind> KINDS = List.of(BaseLogic.BUILT, BaseLogic.TOUCHED, BaseLogic.HIDDEN_STORAGE,
            BaseLogic.HIDDEN_LIGHT, BaseLogic.HIDDEN_ACTIVITY, BaseLogic.HIDDEN_ENTITY, BaseLogic.MINER, BaseLogic.SKY,
            BaseLogic.SIMULATED, STORAGE);

    /** The kind a reason counts as in zones, or null for lines no zone weighs. */
    private static BaseLogic.Kind kindFor(String text) {
        // Order of tests: BaseLogic's own lookup, then the "heard: " prefix of sound evidence,
        // then the name prefixes in KINDS.
        BaseLogic.Kind k = BaseLogic.kindOf(text);
        if (k != null) return k;
        if (text.startsWith("heard: ")) return BaseLogic.HEARD;
        for (BaseLogic.Kind c : KINDS) if (text.startsWith(c.name() + ":")) return c;
        return null;
    }

    /**
     * Joins lines as "+40 kelp growing underground; +12 hand-dug tunnel", in the order given.
     */
    private static String why(List<Reason> rs) {
        StringBuilder b = new StringBuilder();
        for (Reason r : rs) b.append(b.isEmpty() ? "" : "; ").append('+').append(r.points()).append(' ').append(r.text());
        return b.toString();
    }

    // ---- lifecycle ---------------------------------------------------------

    @Override
    protected void onEnable() {
        // The policy is set even with no world loaded, so R3 asks this module while it is on.
        R3.setPolicy(policy);
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // A square of chunks one wider than the view distance on each side: distance 12 gives r =
        // 13 and 27 × 27 = 729 chunks, each passing enqueue's own generation check.
        int r = mc.field_1690.method_38521() + 1;
        class_1923 pc = mc.field_1724.method_31476();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) enqueue(pc.field_9181 + x, pc.field_9180 + z);
    }

    @Override
    protected void onDisable() {
        // Clearing the policy returns R3's declutter questions to whoever answers without this
        // module.
        R3.setPolicy(null);
        reset();
    }

    @Override public void onJoinWorld() { reset(); }
    /**
     * Forgetting the server key makes the next tick's ledger() load the ledger for whatever server
     * comes next.
     */
    @Override public void onLeaveWorld() { reset(); loadedFor = ""; }
    @Override public void onDimensionChange() { reset(); }

    /**
     * Leaves the ledger, its server key and the rebuild timer untouched.
     */
    private void reset() {
        scans.clear(); live.clear(); byChunk.clear(); fedKeys.clear(); rules.clear();
        views = List.of(); sites = List.of(); siteByChunk = Map.of(); focus = null;
    }

    /**
     * Chunk loads, chunk data and block updates all queue the affected chunk again, so its scan
     * follows its current blocks.
     */
    @Override public void onChunkLoad(class_2818 chunk) { enqueue(chunk.method_12004().field_9181, chunk.method_12004().field_9180); }

    @Override public void onChunkData(class_2818 chunk) { enqueue(chunk.method_12004().field_9181, chunk.method_12004().field_9180); }

    @Override public void onBlockUpdate(class_2338 pos, class_2680 state) { enqueue(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    /**
     * Only the scan goes; a view already built for the chunk lasts until the next rebuild.
     */
    @Override public void onChunkUnload(int cx, int cz) { scans.remove(class_1923.method_8331(cx, cz)); }

    /** Writes the ledger now; runs as the client stops. */
    public void flushOnExit() {
        // With no ledger loaded there is nothing to save; marking dirty makes the flush write even
        // if nothing changed since the last save.
        if (loadedFor.isEmpty()) return;
        store.markDirty();
        store.flush();
    }

    /**
     * Loads only when the server key changes; a failed load leaves an empty ledger for that key.
     */
    private void ledger() {
        String key = Config.serverKey();
        if (key.equals(loadedFor)) return;
        loadedFor = key;
        if (!store.load()) ledger.clear();
    }

    @Override
    public void onTick() {
        // No rebuild without a world and a player, since rebuild and watchPlayers read both.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        ledger();
        // Live players are watched every tick, while the heavier rebuild waits for the timer.
        watchPlayers();
        // timer starts at 0, so the first tick with a world rebuilds, then every 20 ticks.
        if (--timer > 0) return;
        timer = 20;
        rebuild();
    }

    // ---- scanning ----------------------------------------------------------

    /** Queues a chunk; a chunk already waiting is not queued twice. */
    private void enqueue(int cx, int cz) {
        // Nothing is queued for a chunk whose scheduler generation is below 1.
        if (Chunks.generation(cx, cz) < 1) return;
        // The chunk is looked up again when the task runs, without loading it, so a chunk gone by
        // then is skipped; the task reports done either way.
        Chunks.submit(this, "scan", cx, cz, budget -> {
            if (mc.field_1687 != null && mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false)
                    instanceof class_2818 c) scan(c);
            return true;
        });
    }

    private void scan(class_2818 chunk) {
        // Timing covers every scan, End cities included.
        long t0 = System.nanoTime();
        long key = class_1923.method_8331(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        // An End city chunk, or one whose blocks give no reason, removes any earlier scan for that
        // chunk.
        Scan s = endCity(chunk) ? null : read(chunk);
        if (s == null) scans.remove(key); else scans.put(key, s);
        scanNanos += System.nanoTime() - t0;
        scanCount++;
    }

    /** Reads a chunk's cells; positions are local to the chunk, Y is the block Y. */
    private record Cells(class_2826[] secs, int bottom) {
        /**
         * Sections count up from the chunk's bottom section: with bottom -4, y = -64 gives index
         * 0. Any cell outside the chunk's columns or sections is null.
         */
        class_2680 at(int x, int y, int z) {
            int i = (y >> 4) - bottom;
            return i < 0 || i >= secs.length || x < 0 || x > 15 || z < 0 || z > 15 ? null : secs[i].method_12254(x, y & 15, z);
        }
        /**
         * An empty string outside the chunk, so name tests simply fail there.
         */
        String path(int x, int y, int z) { class_2680 s = at(x, y, z); return s == null ? "" : BaseFinder.path(s.method_26204()); }
        boolean air(int x, int y, int z) { class_2680 s = at(x, y, z); return s != null && s.method_26215(); }
        /**
         * Cells outside the chunk are neither air nor solid, so shape tests never pass against a
         * wall that lies in a neighbouring chunk.
         */
        boolean solid(int x, int y, int z) { class_2680 s = at(x, y, z); return s != null && !s.method_26215() && s.method_26227().method_15769(); }
    }

    private interface Cell { boolean test(int x, int y, int z); }

    /** Vertical runs of matching cells between y0 and y1, as {x, z, bottom y, length}. */
    private static List<int[]> runs(int y0, int y1, Cell in) {
        List<int[]> out = new ArrayList<>();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int start = 0, len = 0;
            for (int y = y0; y <= y1 + 1; y++) {
                if (y <= y1 && in.test(x, y, z)) { if (len++ == 0) start = y; }
                else if (len > 0) { out.add(new int[]{x, z, start, len}); len = 0; }
            }
        }
        return out;
    }

    /** Lowest and highest block Y of the sections whose palette holds a matching block, or null. */
    private static int[] span(List<Map<String, Integer>> per, int bottom, Predicate<String> p) {
        int[] s = null;
        for (int i = 0; i < per.size(); i++)
            if (per.get(i).keySet().stream().anyMatch(p)) {
                int y0 = (bottom + i) << 4;
                if (s == null) s = new int[]{y0, y0 + 15}; else s[1] = y0 + 15;
            }
        return s;
    }

    /** Sums Y values and their spread. */
    private static final class Ys {
        /**
         * A weighted sum whose mean is sum / n; min and max ignore the weights.
         */
        double sum; int n, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        void add(int y, int w) { sum += (double) y * w; n += w; min = Math.min(min, y); max = Math.max(max, y); }
    }

    /** The reasons the blocks of one chunk give, or null when they give none. */
    private Scan read(class_2818 chunk) {
        int cx = chunk.method_12004().field_9181, cz = chunk.method_12004().field_9180;
        long key = class_1923.method_8331(cx, cz);
        class_2826[] secs = chunk.method_12006();
        int bottom = chunk.method_32891();
        String dim = Dims.id(chunk.method_12200());
        boolean nether = Dims.isNether(dim);
        Cells c = new Cells(secs, bottom);
        // block counts by registry path, per section, read from the palettes
        List<Map<String, Integer>> per = new ArrayList<>(secs.length);
        Map<String, Integer> all = new HashMap<>();
        for (class_2826 s : secs) {
            Map<String, Integer> m = new HashMap<>();
            if (!s.method_38292()) s.method_12265().method_21732((st, n) -> m.merge(path(st.method_26204()), n, Integer::sum));
            m.forEach((p, n) -> all.merge(p, n, Integer::sum));
            per.add(m);
        }

        // structures: markers and their blocks, so generated blocks near a marker don't count
        for (StructureRules.Kind k : StructureRules.Kind.values()) {
            // Per structure kind, only sections in Y bands placeOk allows are read: whether a
            // marker is present, whether any of the kind's blocks are, whether deepslate variants
            // it generates appear, and how much sculk.
            boolean mark = false, has = false, cityStone = false;
            int sculk = 0;
            for (int i = 0; i < secs.length; i++) {
                if (!StructureRules.placeOk(k, (bottom + i) << 4, nether)) continue;
                for (var e : per.get(i).entrySet()) {
                    String p = e.getKey();
                    mark |= StructureRules.marker(k, p);
                    has |= StructureRules.build(k, p) || StructureRules.generated(k, p);
                    cityStone |= p.contains("deepslate_") && StructureRules.generated(k, p);
                    if (StructureRules.sculk(p)) sculk += e.getValue();
                }
            }
            // For cities the marker verdict is replaced by cityMarkerChunk, which weighs the
            // marker, the sculk count and the city stone together.
            if (k == StructureRules.Kind.CITY) mark = StructureRules.cityMarkerChunk(mark, sculk, cityStone);
            // Each chunk key rules.update hands back is queued again, so chunks affected by this
            // chunk's result get rescanned.
            for (long n : rules.update(k, key, mark, has)) enqueue(StructureRules.chunkX(n), StructureRules.chunkZ(n));
        }
        List<StructureRules.Kind> claims = rules.claims(key);

        List<Reason> rs = new ArrayList<>();
        Ys ys = new Ys();
        Map<String, Integer> counts = new TreeMap<>();
        Set<String> notCounted = new LinkedHashSet<>();
        int built = 0, containers = 0;
        // Counts player-placed blocks and containers per section, skipping blocks that a structure
        // claiming this chunk generates.
        for (int i = 0; i < secs.length; i++) {
            int here = 0;
            for (var e : per.get(i).entrySet()) {
                String p = e.getKey();
                boolean box = storage(p);
                if (!box && !player(p)) continue;
                StructureRules.Kind by = null;
                // With several claims, the last one in the list that generates the block names it
                // in the footer.
                for (StructureRules.Kind k : claims) if (StructureRules.generated(k, p)) by = k;
                if (by != null) { notCounted.add(by.notCounted + " (" + by.name + ")"); continue; }
                if (box) containers += e.getValue(); else built += e.getValue();
                counts.merge(p, e.getValue(), Integer::sum);
                here += e.getValue();
            }
            // Each section contributes its middle Y weighted by its counted blocks: 10 blocks in
            // the section spanning 16..31 add 24 ten times.
            if (here > 0) ys.add(((bottom + i) << 4) + 8, here);
        }
        if (built > 0) rs.add(reason(BaseLogic.BUILT, built));
        if (containers >= STORAGE_MIN) rs.add(reason(STORAGE, containers));

        // grown: things that only grow while a player keeps the chunk loaded
        int grownBefore = rs.size();
        int clusters = all.getOrDefault("amethyst_cluster", 0), budding = all.getOrDefault("budding_amethyst", 0);
        // Needs budding blocks, at least 6 clusters, and clusters at least half the budding count:
        // 4 budding with 6 clusters pass, 20 budding with 8 clusters fail since 16 < 20.
        if (budding > 0 && clusters >= 6 && clusters * 2 >= budding) rs.add(reason("amethyst grown out", clusters));
        int[] sp = span(per, bottom, p -> p.startsWith("kelp"));
        if (sp != null) {
            int tall = 0, roofed = 0;
            // For each kelp run, climbs through water above its top; a solid cell that is not ice
            // makes it kelp under a roof, and that roof Y joins the spread.
            for (int[] r : runs(sp[0], sp[1], (x, y, z) -> c.path(x, y, z).startsWith("kelp"))) {
                if (r[3] > KELP_TALL) tall++;
                int y = r[2] + r[3];
                while (c.path(r[0], y, r[1]).equals("water")) y++;
                String roof = c.path(r[0], y, r[1]);
                if (c.solid(r[0], y, r[1]) && !roof.contains("ice")) { roofed++; ys.add(y, 1); }
            }
            if (roofed > 0) rs.add(reason("kelp growing underground", roofed));
            if (tall > 0) rs.add(reason("kelp grown past worldgen height", tall));
        }
        sp = span(per, bottom, p -> p.equals("pointed_dripstone"));
        if (sp != null) {
            int n = 0;
            // Counts dripstone runs longer than DRIP_LONG.
            for (int[] r : runs(sp[0], sp[1], (x, y, z) -> c.path(x, y, z).equals("pointed_dripstone"))) if (r[3] > DRIP_LONG) n++;
            if (n > 0) rs.add(reason("dripstone grown past worldgen length", n));
        }
        Predicate<String> vine = p -> p.startsWith("cave_vines") || p.startsWith("weeping_vines") || p.startsWith("twisting_vines");
        sp = span(per, bottom, vine);
        if (sp != null) {
            int n = 0;
            // Counts vine runs longer than VINES_LONG.
            for (int[] r : runs(sp[0], sp[1], (x, y, z) -> vine.test(c.path(x, y, z)))) if (r[3] > VINES_LONG) n++;
            if (n > 0) rs.add(reason("cave and nether vines grown long", n));
        }
        // Kelp or budding amethyst present but no growth line added marks the chunk ungrown for
        // the zone logic.
        boolean ungrown = rs.size() == grownBefore && (all.containsKey("kelp") || budding > 0);

        // the surface and the rock under it
        int[][] top = new int[16][16];
        // Reads the heightmap value for every column; low keeps the lowest one for the underground
        // band and the Y fallback.
        int dirt = 0, grass = 0, low = Integer.MAX_VALUE;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            top[x][z] = chunk.method_12005(class_2902.class_2903.field_13197, x, z);
            low = Math.min(low, top[x][z]);
            String p = c.path(x, top[x][z], z);
            if (p.equals("dirt")) dirt++;
            else if (p.equals("grass_block")) grass++;
        }
        // Overworld only, with at least 8 bare dirt columns and at least as much grass.
        if (Dims.isOverworld(dim) && dirt >= DIRT_MIN && grass >= dirt) rs.add(reason("bare dirt, grass hasn't grown back", dirt / DIRT_MIN));
        // The underground band runs from the chunk's bottom block to 4 below the lowest surface,
        // clamped to the chunk's top block.
        int y0 = bottom << 4, y1 = Math.min(low - 4, ((bottom + secs.length) << 4) - 1);
        int shafts = 0, tunnels = 0, patched = 0;
        // A shaft is a vertical air run walled by solid cells on all four sides for at least
        // SHAFT_MIN cells.
        for (int[] r : runs(y0, y1, (x, y, z) -> c.air(x, y, z) && c.solid(x - 1, y, z) && c.solid(x + 1, y, z)
                && c.solid(x, y, z - 1) && c.solid(x, y, z + 1)))
            if (r[3] >= SHAFT_MIN) { shafts++; ys.add(r[2], 1); }
        // Each layer is read in rows along x (axis 0) and along z (axis 1); the walls sit on the
        // other axis, at both the lower and upper air cells.
        for (int y = y0; y <= y1; y++) for (int a = 0; a < 16; a++) for (int axis = 0; axis < 2; axis++) {
            int len = 0;
            // b reaches 16, one past the row, so a tunnel running to the chunk edge is still
            // counted.
            for (int b = 0; b <= 16; b++) {
                int x = axis == 0 ? b : a, z = axis == 0 ? a : b, wx = axis, wz = 1 - axis;
                // two air cells high, floor and ceiling, both walls: one step of a dug tunnel
                boolean step = b < 16 && c.air(x, y, z) && c.air(x, y + 1, z) && c.solid(x, y - 1, z) && c.solid(x, y + 2, z)
                        && c.solid(x - wx, y, z - wz) && c.solid(x + wx, y, z + wz)
                        && c.solid(x - wx, y + 1, z - wz) && c.solid(x + wx, y + 1, z + wz);
                if (step) len++;
                else { if (len >= TUNNEL_MIN) { tunnels++; ys.add(y, 1); } len = 0; }
            }
        }
        // Only Y ranges whose sections hold blob blocks are searched, clipped to the underground
        // band.
        int[] blob = span(per, bottom, BLOB::contains);
        if (blob != null) {
            for (int[] r : runs(Math.max(y0, blob[0]), Math.min(y1, blob[1]), (x, y, z) -> {
                if (!FILL.contains(c.path(x, y, z))) return false;
                String b = c.path(x - 1, y, z);
                return BLOB.contains(b) && b.equals(c.path(x + 1, y, z)) && b.equals(c.path(x, y, z - 1)) && b.equals(c.path(x, y, z + 1));
            })) if (r[3] >= PATCH_MIN) { patched++; ys.add(r[2], 1); }
        }
        if (tunnels > 0) rs.add(reason("hand-dug tunnel", tunnels));
        if (shafts > 0) rs.add(reason("hand-dug shaft", shafts));
        if (patched > 0) rs.add(reason("patched shaft", patched));

        // against the last visit: a leading "+" marks a change, a storage room that emptied is griefed
        String id = "base " + dim + " " + cx + " " + cz;
        // Counts compared with what ScanMemory remembered for this chunk; the count of changes
        // becomes one line worth CHANGED's single-clue points.
        int changed = ScanMemory.changed(id, counts);
        if (changed > 0) rs.add(new Reason("+" + changed + " player blocks changed since your last visit", points(BaseLogic.CHANGED, 1), changed));
        // Stored only when there is something to store, so a chunk with no player blocks does not
        // overwrite an earlier memory.
        if (!counts.isEmpty() || changed > 0) ScanMemory.remember(id, counts);
        // What ScanMemory reports for the storage key against an empty map is used as the
        // container count remembered from before.
        int before = ScanMemory.changed(id + " storage", Map.of());
        // Grief needs at least 4 remembered and fewer than half now: 10 before and 4 now gives 8 <
        // 10 and "(10 → 4)"; 5 now gives 10, no grief.
        String grief = before >= GRIEF_MIN && containers * 2 < before ? GONE + " (" + before + " → " + containers + ")" : null;
        if (grief != null) rs.add(new Reason(GONE, points(BaseLogic.BUILT, 1), before - containers));
        // Remembered when either count is non-zero, so a room that emptied stores 0 for the next
        // visit.
        if (containers > 0 || before > 0) ScanMemory.remember(id + " storage", Map.of("containers", containers));

        // A chunk with no lines keeps no scan.
        if (rs.isEmpty()) return null;
        // The mean of weighted evidence Ys, or the lowest surface when nothing recorded a Y; min
        // and max then fall back to that same Y.
        int y = ys.n == 0 ? low : (int) Math.round(ys.sum / ys.n);
        return new Scan(rs, y, ys.n == 0 ? y : ys.min, ys.n == 0 ? y : ys.max, ungrown,
                notCounted.isEmpty() ? null : "not counted: " + String.join(", ", notCounted), grief);
    }

    // ---- scoring -----------------------------------------------------------

    /** Evidence from the other finders for chunks, with where it was found. */
    private static final class Extra {
        /**
         * Per chunk: reasons from the other finders, a position for each chunk, and farm sound
         * titles.
         */
        final Map<Long, List<Reason>> reasons = new HashMap<>();
        final Map<Long, int[]> at = new HashMap<>();
        final Map<Long, String> farm = new HashMap<>();

        /**
         * The first position recorded for a chunk is kept; later ones are ignored.
         */
        void add(long k, Reason r, int x, int y, int z) {
            reasons.computeIfAbsent(k, q -> new ArrayList<>()).add(r);
            at.putIfAbsent(k, new int[]{x, y, z});
        }

        /** Counts one find of a kind in its chunk; {@link #tally} turns the counts into reasons. */
        void mark(int x, int y, int z, Map<Long, Integer> count) {
            // Counts by the chunk holding the block position.
            count.merge(class_1923.method_8331(x >> 4, z >> 4), 1, Integer::sum);
            at.putIfAbsent(class_1923.method_8331(x >> 4, z >> 4), new int[]{x, y, z});
        }

        /**
         * One reason per chunk for its whole count, so five finds of a kind give one line with n =
         * 5.
         */
        void tally(Map<Long, Integer> t, BaseLogic.Kind kind) {
            t.forEach((k, n) -> reasons.computeIfAbsent(k, q -> new ArrayList<>()).add(reason(kind, n)));
        }
    }

    /**
     * True for a module that exists and is on.
     */
    private static boolean running(Module m) { return m != null && m.on(); }

    /** Reads the other finders' findings, per chunk. */
    private Extra gather(long now) {
        // Each source is read only while its module runs.
        Extra ex = new Extra();
        SoundDetector sd = Modules.get(SoundDetector.class);
        if (running(sd)) sd.evidence(now).forEach((k, e) -> {
            // An untitled sound uses its first line's first element as text; titled ones read
            // "heard: " plus the title.
            String text = e.title.isEmpty() ? (String) e.lines.get(0)[0] : "heard: " + e.title;
            ex.add(k, new Reason(text, e.points, e.lines.size()), e.x, e.y, e.z);
            if (typeOfSound(e.title) == Type.FARM) ex.farm.put(k, e.title);
            // A hidden player sound becomes an unnamed live signal stamped now, so it stays fresh
            // while the detector keeps reporting it.
            if (e.title.contains("hidden player")) live.put(k, new Live(null, e.x, e.y, e.z, now));
            if (fedKeys.add(k)) sd.fed++;
        });
        SkyFingerprint sky = Modules.get(SkyFingerprint.class);
        if (running(sky)) for (SkyFingerprint.Hit h : sky.hits())
            if (h.base()) ex.add(class_1923.method_8331(h.cx(), h.cz()), reason(BaseLogic.SKY, 1), (h.cx() << 4) + 8, 0, (h.cz() << 4) + 8);
        SimulationRing ring = Modules.get(SimulationRing.class);
        if (running(ring)) for (SimulationRing.Hit h : ring.hits())
            ex.add(class_1923.method_8331(h.cx(), h.cz()), reason(BaseLogic.SIMULATED, 1), (h.cx() << 4) + 8, mc.field_1724.method_31478(), (h.cz() << 4) + 8);
        Map<Long, Integer> activity = new HashMap<>(), entities = new HashMap<>(), miners = new HashMap<>();
        DeepLeaks deep = Modules.get(DeepLeaks.class);
        if (running(deep)) for (DeepLeaks.Find f : deep.finds()) {
            int x = f.pos().method_10263(), y = f.pos().method_10264(), z = f.pos().method_10260();
            // Dig finds count as miners, entity finds as hidden entities, and any other kind as
            // hidden activity.
            ex.mark(x, y, z, f.kind().equals("dig") ? miners : f.kind().equals("entity") ? entities : activity);
            // A recent dig becomes an unnamed live signal only when the chunk has none, so a named
            // player is not replaced.
            if (f.kind().equals("dig") && now - f.time() < LIVE_MS) live.putIfAbsent(class_1923.method_8331(x >> 4, z >> 4), new Live(null, x, y, z, f.time()));
        }
        ex.tally(activity, BaseLogic.HIDDEN_ACTIVITY);
        ex.tally(entities, BaseLogic.HIDDEN_ENTITY);
        ex.tally(miners, BaseLogic.MINER);
        Map<Long, Integer> lights = new HashMap<>(), touched = new HashMap<>(), hidden = new HashMap<>();
        LightScan ls = Modules.get(LightScan.class);
        // Only light sources not flagged natural count, at their peak position.
        if (running(ls)) for (LightScan.Find f : ls.finds())
            if (!f.natural()) ex.mark(f.peak().method_10263(), f.peak().method_10264(), f.peak().method_10260(), lights);
        ex.tally(lights, BaseLogic.HIDDEN_LIGHT);
        BaseFinder2 bf2 = Modules.get(BaseFinder2.class);
        if (running(bf2)) for (class_2338 p : bf2.touched()) ex.mark(p.method_10263(), p.method_10264(), p.method_10260(), touched);
        ex.tally(touched, BaseLogic.TOUCHED);
        for (long k : HiddenStorage.chunks()) {
            int cx = class_1923.method_8325(k), cz = class_1923.method_8332(k);
            var chunk = mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false);
            // only those with no block entity in the chunk are hidden; the rest are plain containers
            for (HiddenStorage.Hit h : HiddenStorage.in(cx, cz))
                if (!(chunk instanceof class_2818 c && c.method_8321(h.pos()) != null))
                    ex.mark(h.pos().method_10263(), h.pos().method_10264(), h.pos().method_10260(), hidden);
        }
        ex.tally(hidden, BaseLogic.HIDDEN_STORAGE);
        return ex;
    }

    /** Turns the scans and the finders' evidence into squares, pings the new ones, and rebuilds the sites. */
    private void rebuild() {
        // Expired live signals go first, so they neither add keys nor back views below.
        long now = System.currentTimeMillis();
        String dim = Dims.id(mc.field_1687);
        double meX = mc.field_1724.method_23317(), meZ = mc.field_1724.method_23321();
        live.values().removeIf(l -> now - l.time() > LIVE_MS);
        Extra ex = gather(now);
        StashFinder stash = Modules.get(StashFinder.class);
        OwedGrowth owed = Modules.get(OwedGrowth.class);
        // Owed growth flags are read only while that module runs.
        Set<Long> owedFlags = running(owed) ? owed.flagged() : Set.of();

        // Chunks with a scan, with any finder evidence, or with a live signal all get scored.
        Set<Long> keys = new HashSet<>(scans.keySet());
        keys.addAll(ex.reasons.keySet());
        keys.addAll(live.keySet());
        List<View> out = new ArrayList<>();
        List<BaseLogic.Clue> clues = new ArrayList<>();
        List<int[]> ungrown = new ArrayList<>();
        for (long k : keys) {
            int cx = class_1923.method_8325(k), cz = class_1923.method_8332(k);
            Scan s = scans.get(k);
            List<Reason> rs = new ArrayList<>();
            if (s != null) rs.addAll(s.reasons());
            rs.addAll(ex.reasons.getOrDefault(k, List.of()));
            Integer sp = running(stash) ? stash.pctAt(cx, cz) : null;
            // Stash Finder's percent counts at half its value: 70% gives 35 points.
            if (sp != null) rs.add(new Reason(STORAGE.name() + ": Stash Finder judged a stash " + sp + "%", sp / 2, 1));
            Live l = live.get(k);
            // A named player underground is worth 50 points, an unnamed signal 40.
            if (l != null) rs.add(l.who() == null ? new Reason("live player signal", 40, 1) : new Reason(l.who() + " is under the ground here", 50, 1));
            // a gap in owed growth only adds to squares something else flagged
            if (!rs.isEmpty() && owedFlags.contains(k)) rs.add(new Reason("growth caught up here: someone kept this land loaded", 15, 1));
            // Position comes from the scan (chunk centre at the scan's Y), then the live signal,
            // then the first position a finder gave.
            int[] at = s != null ? new int[]{(cx << 4) + 8, s.y(), (cz << 4) + 8} : l != null ? new int[]{l.x(), l.y(), l.z()} : ex.at.get(k);
            for (Reason r : rs) {
                // Clues are gathered before the MIN_POINTS check, so chunks too weak for a square
                // still feed the zones.
                BaseLogic.Kind kind = kindFor(r.text());
                if (kind != null) clues.add(new BaseLogic.Clue(kind, cx, cz, at[0], at[1], at[2]));
            }
            if (s != null && s.ungrown()) ungrown.add(new int[]{cx, cz});
            int points = 0;
            for (Reason r : rs) points += r.points();
            // A chunk under 20 points gets no square.
            if (points < MIN_POINTS) continue;
            // Strongest line first, which the ping and the labels show.
            rs.sort((a, b) -> b.points() - a.points());
            out.add(view(cx, cz, at, s, l, rs, points, ex.farm.get(k), meX, meZ));
        }
        // Most points first; equal points put the nearer view first.
        out.sort((a, b) -> a.points() != b.points() ? b.points() - a.points() : a.dist() - b.dist());

        // Logs a diagnostic for every square that existed before this rebuild and is gone now.
        Map<Long, View> was = new HashMap<>(byChunk);
        byChunk.clear();
        for (View v : out) byChunk.put(class_1923.method_8331(v.cx(), v.cz()), v);
        was.forEach((k, v) -> {
            if (!byChunk.containsKey(k)) LeakLog.addDiag("BFDIAG-CANCEL", v.x(), v.y(), v.z(), v.label() + " " + v.points() + "pts gone");
        });
        views = List.copyOf(out);

        // Ensures the ledger belongs to the current server before its keys are checked.
        ledger();
        for (View v : out) {
            String lk = dim + " " + v.cx() + " " + v.cz();
            // One ping per chunk per server: once the key is in the ledger the square stays
            // silent, even across sessions.
            if (v.points() < threshold.i() || ledger.containsKey(lk)) continue;
            ping(lk, v, now);
        }

        List<BaseSites.ZoneIn> zones = new ArrayList<>();
        // Zones come from all clues and ungrown chunks and become views labelled "Likely area" in
        // the area colour.
        for (BaseLogic.Zone z : BaseLogic.zones(clues, ungrown, ZONE_RANGE, true)) {
            List<Reason> rs = new ArrayList<>();
            int pts = 0;
            for (BaseLogic.Line line : z.lines()) { rs.add(new Reason(line.text(), line.points(), line.count())); pts += line.points(); }
            // Horizontal distance from the player to the zone's centre.
            int dist = (int) Math.hypot(z.x() - meX, z.z() - meZ);
            zones.add(new BaseSites.ZoneIn(new View(z.x() >> 4, z.z() >> 4, z.x(), z.y(), z.z(), z.minY(), z.maxY(), z.pct(), pts,
                    dist, Compass.name(z.x() - meX, z.z() - meZ), "Likely area", conf(z.pct()), null, AREA, Type.BASE, rs), z.range()));
        }
        BaseEsp esp = Modules.get(BaseEsp.class);
        // Previous sites and the id counter go in so BaseSites can carry sites and ids over; Base
        // ESP groups count only while it runs.
        sites = BaseSites.build(views, zones, running(esp) ? esp.groups() : List.of(), sites, nextId, meX, meZ);
        siteByChunk = BaseSites.byChunk(sites);
        BaseSites.Site near = null;
        // The nearest site that is not a zone and lies within 128 blocks; ties keep the earlier
        // site.
        for (BaseSites.Site s : sites) if (!s.zone() && s.dist() <= FOCUS && (near == null || s.dist() < near.dist())) near = s;
        focus = near;
    }

    /**
     * 75 and up is HIGH, 45 to 74 MEDIUM, lower LOW.
     */
    private static String conf(int pct) { return pct >= 75 ? "HIGH" : pct >= 45 ? "MEDIUM" : "LOW"; }

    private View view(int cx, int cz, int[] at, Scan s, Live l, List<Reason> rs, int points, String farmTitle, double meX, double meZ) {
        int pct = pct(rs);
        // A live signal overrides grief, so an occupied base is never labelled griefed.
        boolean griefed = l == null && s != null && s.grief() != null;
        // A farm sound title or a kelp-under-roof line makes the square a farm.
        boolean farm = farmTitle != null || rs.stream().anyMatch(r -> r.text().equals("kelp growing underground"));
        boolean stored = rs.stream().anyMatch(r -> r.text().startsWith(STORAGE.name()) || r.text().startsWith(BaseLogic.HIDDEN_STORAGE.name()));
        // Type precedence: live player, then farm, then storage, then plain base.
        Type type = l != null ? Type.PLAYER : farm ? Type.FARM : stored ? Type.STORAGE : Type.BASE;
        String label = griefed ? "Griefed base" : switch (type) {
            case PLAYER -> "Live base";
            case FARM -> "Farm";
            case STORAGE -> "Storage";
            case BASE -> "Base";
        };
        // Footer precedence: grief text, then farm text, then the scan's not-counted footer.
        String foot = griefed ? s.grief() : farm ? FARM_FOOT + (farmTitle != null ? farmTitle : "kelp under a roof") : s == null ? null : s.foot();
        // Only when no other footer was chosen.
        if (foot == null && DeepLeaks.anyFill(cx, cz)) foot = "the server fills the rock here; only leaks show what is below";
        // Grief, then live, then one of two colours split at 50%.
        int color = griefed ? GREY : l != null ? LIVE : pct >= 50 ? 0xFFB1D069 : 0xFFE5C05C;
        // The spread always includes the square's own Y.
        int minY = s == null ? at[1] : Math.min(s.minY(), at[1]), maxY = s == null ? at[1] : Math.max(s.maxY(), at[1]);
        double dx = at[0] - meX, dz = at[2] - meZ;
        // Distance is horizontal, rounded down to whole blocks.
        return new View(cx, cz, at[0], at[1], at[2], minY, maxY, pct, points, (int) Math.sqrt(dx * dx + dz * dz),
                Compass.name(dx, dz), label, conf(pct), foot, color, type, List.copyOf(rs));
    }

    /** Records the square in the ledger and the Find Log, and tells the player. */
    private void ping(String lk, View v, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("label", v.label());
        o.addProperty("pct", v.pct());
        o.addProperty("points", v.points());
        o.addProperty("x", v.x());
        o.addProperty("y", v.y());
        o.addProperty("z", v.z());
        o.addProperty("time", now);
        o.addProperty("why", why(v.reasons()));
        // The entry is written to disk later through the store; markDirty only flags it.
        ledger.put(lk, o);
        store.markDirty();
        FindEvents.marked("Base", v.label() + " " + v.pct() + "%", v.x(), v.y(), v.z());
        // The diagnostic also records the fill sections DeepLeaks knows for this chunk.
        LeakLog.addDiag("BFDIAG-PING", v.x(), v.y(), v.z(), v.label() + " " + v.points() + "pts fill "
                + DeepLeaks.fillSectionsOf(v.cx(), v.cz()) + " | " + why(v.reasons()));
        // The first reason is the strongest, since rebuild sorted them; the "base:" key ties the
        // alert to this chunk.
        if (notify.on())
            Notify.post(this, Level.WARNING, "base:" + lk, -1L, "BASE " + v.label() + " " + v.pct() + "%  "
                    + Chat.coords(v.x(), v.y(), v.z()) + "  " + v.dist() + "m " + v.dir() + "  " + v.reasons().get(0).text(),
                    new Sound(1.4f));
    }

    /** Players other than friends standing under the ground are live signals. */
    private void watchPlayers() {
        long now = System.currentTimeMillis();
        // The local player and friends are skipped.
        for (var p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724 || Friends.is(p)) continue;
            int x = (int) Math.floor(p.method_23317()), y = (int) Math.floor(p.method_23318()), z = (int) Math.floor(p.method_23321());
            // A player counts as underground only when the heightmap at their column is more than
            // 2 above their feet: feet at 40 need a top above 42.
            if (mc.field_1687.method_8624(class_2902.class_2903.field_13197, x, z) <= y + 2) continue;
            // The latest sighting replaces whatever signal the chunk held.
            live.put(class_1923.method_8331(x >> 4, z >> 4), new Live(p.method_5477().getString(), x, y, z, now));
        }
    }

    // ---- drawing -----------------------------------------------------------

    @Override
    public void onRender3D(R3 r) {
        // World bottom and top bound the optional columns.
        int bottom = mc.field_1687.method_31607(), top = mc.field_1687.method_31600();
        for (View v : views) {
            if (Math.abs(v.x() - r.cam.field_1352) > RANGE || Math.abs(v.z() - r.cam.field_1350) > RANGE) continue;
            // The fill uses the view's colour at low alpha, the outline the full colour, drawn
            // through walls.
            r.tile(v.cx(), v.cz(), v.y(), (v.color() & 0xFFFFFF) | 0x30000000, v.color(), 1.6f, R3.THROUGH_WALLS);
        }
        for (BaseSites.Site s : sites) {
            if (Math.abs(s.x() - r.cam.field_1352) > RANGE || Math.abs(s.z() - r.cam.field_1350) > RANGE) continue;
            // Columns are drawn only for sites that are not zones.
            if (columns.on() && !s.zone()) r.line(s.x(), bottom, s.z(), s.x(), top, s.z(), s.color(), 1.4f, true);
            // Labels sit two blocks above the site with its strongest reason appended.
            r.label(new class_243(s.x(), s.y() + 2, s.z()), s.label() + " " + s.pctText()
                    + (s.reasons().isEmpty() ? "" : "  " + s.reasons().get(0).text()), s.color());
        }
    }

    /** With Declutter on, one card tells the story of the focus site. */
    @Override
    public void onRender2D(class_332 g, class_9779 delta) {
        BaseSites.Site s = focus;
        // Shown only for a focus site, with Declutter on and the HUD visible.
        if (s == null || !declutter() || Hud.hidden()) return;
        List<String> rows = new ArrayList<>();
        if (!s.stats().isEmpty()) rows.add(s.stats());
        // At most three reasons fit on the card.
        for (int i = 0; i < Math.min(3, s.reasons().size()); i++) rows.add(s.reasons().get(i).text());
        if (!s.condition().isEmpty()) rows.add(s.condition());
        Ui.begin(g);
        // The card grows 12 per row below a 46 high header: four rows make it 94 high.
        float w = 210, h = 46 + rows.size() * 12, x = Ui.W() - w - 8, y = 60;
        Ui.card(g, x, y, w, h, s.color());
        Ui.text(g, "BASE FINDER", x + 11, y + 6, 0xFF8A93A8, 0.8f, false);
        Ui.right(g, s.pctText() + " " + s.conf(), x + w - 9, y + 6, s.color(), 0.85f, false);
        Ui.text(g, s.label() + " · " + s.state(), x + 11, y + 19, s.color(), 1.05f, false);
        Ui.text(g, Ui.fit(s.subtitle(), w - 20, 0.8f), x + 11, y + 32, 0xFFA3ACBE, 0.8f, false);
        for (int i = 0; i < rows.size(); i++)
            Ui.text(g, Ui.fit(rows.get(i), w - 20, 0.8f), x + 11, y + 46 + i * 12, 0xFFA3ACBE, 0.8f, false);
        Ui.end(g);
    }
}
