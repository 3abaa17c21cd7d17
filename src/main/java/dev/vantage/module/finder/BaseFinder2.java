/*
 * Scans loaded chunks for block patterns that suggest player activity, groups the hits into sites
 * by kind and distance, judges each site, and reports finds in chat, as waypoints and as boxes in
 * the world. Chunks reach the scan when the module is enabled, when chunk data arrives, and when a
 * temple retry falls due; each queued task runs scanSpawners and then scan on the chunk. Both
 * passes add points to the shared sites list, and a site counts as a find only while its reason
 * text is non-null. Leaving the world or changing dimension clears the sites, the seen spawners
 * and the pending retries.
 */
package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.util.Alone;
import dev.vantage.mixin.BaseSpawnerAccessor;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.Header;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2333;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_5542;
import net.minecraft.class_8960;
import net.minecraft.class_8967;

/**
 * Finds natural structures people touched: harvested, farmed or lit geodes,
 * lit end portals or frames holding many eyes, desert temples whose TNT trap
 * was disturbed, triggered spawners, and torch clusters deep underground.
 */
public class BaseFinder2 extends dev.vantage.core.Module {

    // ---- tunables --------------------------------------------------------

    /** Exposed budding faces needed before the harvested/grown-out call is made. */
    private static final int GEODE_MIN_EXPOSED = 10;

    /** Inserted eyes needed before an unlit frame counts. */
    private static final int PORTAL_MIN_EYES = 5;
    /** Torches must sit at least this far below the surface height to count. */
    private static final int TORCH_MIN_DEPTH = 12;
    /** Within this many blocks of yourself a spawner's delay isn't judged. */
    private static final int SPAWNER_SELF_RANGE = 18;

    /**
     * Kinds of find. The tag starts chat lines, list lines, labels and waypoint names, and the
     * radius decides both which hits share a site and the drawn box size.
     */
    private enum Kind {
        GEODE("GEODE", 14), PORTAL("PORTAL", 10), TEMPLE("TEMPLE", 4), SPAWNER("SPAWNER", 1), TORCHES("TORCHES", 16);

        final String tag;
        /** Radius for grouping + drawing. */
        final int radius;

        Kind(String tag, int radius) { this.tag = tag; this.radius = radius; }
    }

    /** One judged find. "Why" is here so the list can explain itself. */
    private static final class Site {

        final Kind kind;
        /**
         * The hit that created the site. Grouping measures distance from this point, not from the
         * centre, so the catchment doesn't move as points are added.
         */
        final class_2338 first;
        /**
         * A scan removes the points inside its chunk before it adds that chunk's current hits, so
         * the set follows the latest scan of each chunk.
         */
        final Set<class_2338> points = new HashSet<>();
        /**
         * A null reason marks a candidate that found(), the renderer and info() all leave out.
         */
        String why;
        /**
         * Set when the first non-null reason is reported, so alerts and waypoints fire once per
         * site.
         */
        boolean pinged;

        Site(Kind kind, class_2338 first) { this.kind = kind; this.first = first; }

        class_2338 center() {
            long x = 0, y = 0, z = 0;
            // The sums are kept in long. With no points, n is clamped to 1 and the result is the
            // origin. For example, (0,64,0) and (3,64,1) give (1,64,0), because integer division
            // truncates.
            for (class_2338 p : this.points) { x += p.method_10263(); y += p.method_10264(); z += p.method_10260(); }
            int n = Math.max(1, this.points.size());
            return new class_2338((int) (x / n), (int) (y / n), (int) (z / n));
        }
    }

    // ---- state -----------------------------------------------------------

    private static final Set<class_2248> TORCH = Set.of(class_2246.field_10336, class_2246.field_10099, class_2246.field_22092, class_2246.field_22093);
    /**
     * Blocks counted as farm parts in judgeGeode's enlarged box.
     */
    private static final Set<class_2248> FARM = Set.of(
        class_2246.field_10560, class_2246.field_10615, class_2246.field_10282, class_2246.field_10312, class_2246.field_10200,
        class_2246.field_10030, class_2246.field_21211
    );

    /** Blocks that mark a section as part of a structure; torches near them don't count. */
    private static final Set<class_2248> TORCH_STRUCTURE = Set.of(
        class_2246.field_10167, class_2246.field_10343, class_2246.field_10620, class_2246.field_10132, class_2246.field_10161,
        class_2246.field_10075, class_2246.field_10056, class_2246.field_10065, class_2246.field_10416, class_2246.field_10387,
        class_2246.field_10576
    );

    /**
     * Every block the per-block scan reacts to. The last four are the TORCH set. A section holding
     * none of them is skipped without reading its 4096 blocks.
     */
    private static final Set<class_2248> WANTED = Set.of(
        class_2246.field_27160, class_2246.field_10398, class_2246.field_10027, class_2246.field_10409,
        class_2246.field_10336, class_2246.field_10099, class_2246.field_22092, class_2246.field_22093
    );

    private final Header looksFor = add(new Header("Looks for"));
    public final BoolSetting geodes = add(new BoolSetting("Geodes", "Harvested, farmed or lit amethyst geodes", true));
    /**
     * Only judgeGeode's high-ratio branch consults this; the low-ratio call ignores it.
     */
    public final BoolSetting grown = add(new BoolSetting("Grown geodes", "Geodes with nearly every budding block covered: their chunks stayed loaded for a long time", true));
    public final BoolSetting portals = add(new BoolSetting("End portals", "Lit portals or frames with 5+ eyes", true));
    public final BoolSetting temples = add(new BoolSetting("Desert temples", "Temples with the TNT trap taken out", true));
    public final BoolSetting spawners = add(new BoolSetting("Spawners", "Activated or torched spawners, triggered trial spawners", true));
    public final BoolSetting torches = add(new BoolSetting("Cave torches", "Torches deep underground, away from mineshafts and strongholds", true));
    /**
     * Read with i() and compared against a TORCHES site's point count in scan.
     */
    public final NumberSetting minTorches = add(new NumberSetting("Min torches", "Torches in one spot before it counts", 3, 1, 20, 1));

    private final Header alerts = add(new Header("Alerts"));
    public final BoolSetting notify = add(new BoolSetting("Chat alert", "Message + sound for each find", true));
    public final BoolSetting waypoint = add(new BoolSetting("Auto waypoint", "Drop a waypoint on each find", false));

    private final Header display = add(new Header("Display"));
    public final BoolSetting show = add(new BoolSetting("Show in world", "Box + label on each find", true));
    /**
     * Squared in onRender3D and compared with the squared distance to the camera.
     */
    public final NumberSetting maxDraw = add(new NumberSetting("Draw range", "Blocks around you to draw", 512, 32, 2048, 32));
    public final ColorSetting color = add(new ColorSetting("Color", "Marker colour", 0xFFAD879B));

    /**
     * Holds candidates and finds alike, in creation order.
     */
    private final List<Site> sites = new ArrayList<>();
    /**
     * Spawner positions whose own delay or state has already been judged.
     */
    private final Set<class_2338> spawnersSeen = new HashSet<>();
    /** Packed chunk positions to scan again once the tick count reaches the value;
     *  used for temples whose neighbouring chunks weren't loaded yet. */
    private final Map<Long, Integer> retry = new HashMap<>();
    /**
     * Counts onTick calls. reset() leaves it alone, and retry due values are absolute counts on
     * this scale.
     */
    private int ticks;

    public BaseFinder2() {
        super("Base Finder 2", "Natural structures players touched: harvested geodes, lit portals, disarmed temples, cave torches", Category.FINDER);
        add(new Header("Finds"));
        // Copies found() and sorts it by squared distance from the player's block position, so the
        // nearest come first; at most 10 lines are printed.
        add(new ActionSetting("List finds", "Print the nearest 10 finds in chat", () -> {
            List<Site> l = new ArrayList<>(this.found());
            if (l.isEmpty()) Chat.info("no activity found yet");
            class_2338 me = mc.field_1724.method_24515();
            l.sort((a, b) -> Double.compare(a.center().method_10262(me), b.center().method_10262(me)));
            for (int i = 0; i < Math.min(10, l.size()); i++) {
                Site s = l.get(i);
                class_2338 c = s.center();
                Chat.info(s.kind.tag + "  " + Chat.coords(c.method_10263(), c.method_10264(), c.method_10260()) + "  " + s.why);
            }
        }));
        // Builds new sites from a fresh scan around the player. Their pinged flag starts false, so
        // finds still in range alert again.
        add(new ActionSetting("Clear finds", "Forget all finds", () -> {
            reset();
            rescan();
            Chat.info("activity finds cleared");
        }));
    }

    @Override public int labelClass() { return 2; }
    @Override public boolean groupsBoxes() { return true; }

    /** Centres of every find. */
    public List<class_2338> touched() {
        List<class_2338> l = new ArrayList<>();
        for (Site s : this.found()) l.add(s.center());
        return l;
    }

    public List<String> lines() {
        List<String> l = new ArrayList<>();
        for (Site s : this.found()) l.add(s.kind.tag + " " + s.center().method_23854() + " " + s.why);
        return l;
    }

    /**
     * Filters out candidates with a null reason and keeps the creation order of sites.
     */
    private List<Site> found() {
        List<Site> l = new ArrayList<>();
        for (Site s : this.sites) if (s.why != null) l.add(s);
        return l;
    }

    /**
     * The tick counter and the settings are kept.
     */
    private void reset() {
        this.sites.clear();
        this.spawnersSeen.clear();
        this.retry.clear();
    }

    // ---- seeding ---------------------------------------------------------

    /** Queues every chunk within view distance + 1 of the player for a scan. */
    private void rescan() {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // View distance plus one. For example, a view distance of 8 gives r=9, a 19 by 19 square
        // of 361 chunks.
        int r = mc.field_1690.method_38521() + 1;
        class_1923 pc = mc.field_1724.method_31476();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) this.enqueue(pc.field_9181 + x, pc.field_9180 + z);
    }

    @Override protected void onEnable() { this.rescan(); }

    @Override public void onLeaveWorld() { this.reset(); }
    @Override public void onDimensionChange() { this.reset(); }
    /**
     * Shows the find count, or nothing when there are none.
     */
    @Override public String info() { int n = this.found().size(); return n == 0 ? null : String.valueOf(n); }

    @Override
    public void onChunkData(class_2818 chunk) {
        // Fresh data gets the spawner check at once. fresh=true makes the torches-around test wait
        // for the queued scan.
        this.scanSpawners(chunk, true);
        this.enqueue(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
    }

    private void enqueue(int cx, int cz) {
        // Chunks whose Chunks.generation value is below 1 are not queued.
        if (Chunks.generation(cx, cz) < 1) return;
        // The chunk is looked up again when the task runs, so one gone by then is skipped. Every
        // branch of the task returns true.
        Chunks.submit(this, "scan", cx, cz, budget -> {
            if (mc.field_1687 == null) return true;
            if (!(mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false) instanceof class_2818 loaded)) return true;
            // This pass runs with fresh=false, so the torches-around reason can apply here.
            this.scanSpawners(loaded, false);
            this.scan(loaded);
            return true;
        });
    }

    @Override
    public void onTick() {
        this.ticks++;
        if (this.retry.isEmpty()) return;
        // An explicit iterator lets due entries be removed while walking the map. An entry due at
        // tick 300 is sent once ticks reaches 300.
        for (Iterator<Map.Entry<Long, Integer>> it = this.retry.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Integer> e = it.next();
            if (e.getValue() > this.ticks) continue;
            // Unpacks chunk x and z from the long key that judgeTemple stored.
            this.enqueue(class_1923.method_8325(e.getKey()), class_1923.method_8332(e.getKey()));
            it.remove();
        }
    }

    // ---- grouping --------------------------------------------------------

    private Site site(Kind kind, class_2338 p) {
        // Returns the first site of the same kind whose first hit lies within the radius, compared
        // squared. For GEODE, 14*14=196: a hit at squared distance 196 joins, one at 197 starts a
        // new site. Different kinds never merge.
        int r2 = kind.radius * kind.radius;
        for (Site s : this.sites) if (s.kind == kind && s.first.method_10262(p) <= r2) return s;
        Site s = new Site(kind, p);
        this.sites.add(s);
        return s;
    }

    // ---- detection -------------------------------------------------------

    /** Visits every palette entry; a global palette can't be listed and answers
     *  true, so then all 4096 blocks are read instead. */
    private static Set<class_2248> blocksIn(class_2826 s) {
        Set<class_2248> in = new HashSet<>();
        boolean global = s.method_12265().method_19526(st -> { in.add(st.method_26204()); return false; });
        // The index packs x in bits 0-3, z in bits 4-7 and y in bits 8-11. For example, i=273
        // reads (1,1,1) and i=4095 reads (15,15,15).
        if (global) for (int i = 0; i < 4096; i++) in.add(s.method_12254(i & 15, i >> 8, i >> 4 & 15).method_26204());
        return in;
    }

    private static boolean anyOf(Set<class_2248> in, Set<class_2248> wanted) {
        // Stops at the first wanted block found.
        for (class_2248 b : wanted) if (in.contains(b)) return true;
        return false;
    }

    private void scan(class_2818 chunk) {
        class_2826[] secs = chunk.method_12006();
        List<Set<class_2248>> in = new ArrayList<>(secs.length);
        // Built once per section so each section and its neighbours are tested cheaply. Sections
        // where method_38292 is true get an empty set, which the WANTED test skips.
        for (class_2826 s : secs) in.add(s.method_38292() ? Set.of() : blocksIn(s));

        // Drop this chunk's old points from every non-spawner site so this scan
        // rebuilds them.
        Set<Site> touched = new HashSet<>();
        int ccx = chunk.method_12004().field_9181, ccz = chunk.method_12004().field_9180;
        for (Site s : this.sites) {
            if (s.kind == Kind.SPAWNER) continue;
            // A point belongs to the chunk whose x>>4 and z>>4 match. The shift rounds down, so
            // x=-1 falls in chunk -1. Sites that lose points are re-judged below even if nothing
            // is added back.
            if (!s.points.removeIf(q -> q.method_10263() >> 4 == ccx && q.method_10260() >> 4 == ccz)) continue;
            touched.add(s);
        }

        // Block coordinates of the chunk's minimum corner; local indexes are added to these.
        int ox = chunk.method_12004().method_8326(), oz = chunk.method_12004().method_8328();
        for (int si = 0; si < secs.length; si++) {
            if (!anyOf(in.get(si), WANTED)) continue;
            // Torches only count when no structure blocks are in this section
            // or the ones directly above and below.
            boolean torchOk = this.torches.on() && !anyOf(in.get(si), TORCH_STRUCTURE)
                && (si == 0 || !anyOf(in.get(si - 1), TORCH_STRUCTURE)) && (si == secs.length - 1 || !anyOf(in.get(si + 1), TORCH_STRUCTURE));
            // The section index is turned into a section coordinate, then multiplied by 16 to give
            // the world y of its bottom layer.
            int oy = mc.field_1687.method_31604(si) << 4;
            for (int i = 0; i < 4096; i++) {
                int lx = i & 15, ly = i >> 8, lz = i >> 4 & 15;
                class_2680 st = secs[si].method_12254(lx, ly, lz);
                class_2248 b = st.method_26204();
                if (!WANTED.contains(b)) continue;
                class_2338 p = new class_2338(ox + lx, oy + ly, oz + lz);
                Kind kind = null;
                // The chain picks one kind per block. A block matched by an earlier branch whose
                // setting is off gets no kind; it never falls through to the torch branch.
                if (b == class_2246.field_27160) {
                    if (this.geodes.on()) kind = Kind.GEODE;
                } else if (b == class_2246.field_10398) {
                    if (this.portals.on()) kind = Kind.PORTAL;
                } else if (b == class_2246.field_10027) {
                    // Counted only in the dimension field_25179.
                    if (this.portals.on() && mc.field_1687.method_27983() == class_1937.field_25179) kind = Kind.PORTAL;
                } else if (b == class_2246.field_10409) {
                    // Only a block whose four diagonal neighbours pass templeCentre becomes a
                    // TEMPLE hit.
                    if (this.temples.on() && this.templeCentre(p)) kind = Kind.TEMPLE;
                } else if (torchOk && p.method_10264() < mc.field_1687.method_8624(class_2902.class_2903.field_13202, p.method_10263(), p.method_10260()) - TORCH_MIN_DEPTH) {
                    kind = Kind.TORCHES;
                }
                if (kind == null) continue;
                // A point may join a site first created from a neighbouring chunk.
                Site s = this.site(kind, p);
                s.points.add(p);
                touched.add(s);
            }
        }

        // Only sites this scan changed are judged again. A site left without points loses its
        // reason but stays in the list.
        for (Site s : touched) {
            if (s.points.isEmpty()) { s.why = null; continue; }
            String why = switch (s.kind) {
                case GEODE -> this.judgeGeode(s);
                case PORTAL -> this.judgePortal(s);
                case TEMPLE -> this.judgeTemple(s, chunk);
                case SPAWNER -> s.why;  // judged at the spawner itself
                // With the default of 3, three points give "3 torches underground" and two give no
                // reason.
                case TORCHES -> s.points.size() >= this.minTorches.i() ? s.points.size() + " torches underground" : null;
            };
            // report stores the reason even when it is null, so a site can stop being shown.
            this.report(s, why);
        }
    }

    /** True when all four diagonal neighbours of p are the block the temple
     *  floor pattern puts there. */
    private boolean templeCentre(class_2338 p) {
        for (int dx = -1; dx <= 1; dx += 2) for (int dz = -1; dz <= 1; dz += 2) {
            if (!mc.field_1687.method_8320(p.method_10069(dx, 0, dz)).method_27852(class_2246.field_10184)) return false;
        }
        return true;
    }

    private boolean loaded(class_2338 p) {
        // Chunk-loaded test on the chunk holding p.
        return mc.field_1687.method_8393(p.method_10263() >> 4, p.method_10260() >> 4);
    }

    private String judgeGeode(Site s) {
        // exposed counts points with an open or bud-bearing face; buds counts points with at least
        // one bud attached.
        int exposed = 0, buds = 0;
        // Bounding box of the points, seeded with extreme values so the first point sets it.
        int xa = Integer.MAX_VALUE, ya = xa, za = xa, xb = Integer.MIN_VALUE, yb = xb, zb = xb;
        for (class_2338 p : s.points) {
            xa = Math.min(xa, p.method_10263()); ya = Math.min(ya, p.method_10264()); za = Math.min(za, p.method_10260());
            xb = Math.max(xb, p.method_10263()); yb = Math.max(yb, p.method_10264()); zb = Math.max(zb, p.method_10260());
            boolean open = false, bud = false;
            // A neighbour is a bud when it is a class_5542 whose facing property equals d, so it
            // points away from this point. Otherwise air or field_10382 make the face open. Faces
            // in unloaded chunks are ignored.
            for (class_2350 d : class_2350.values()) {
                class_2338 q = p.method_10093(d);
                if (!this.loaded(q)) continue;
                class_2680 st = mc.field_1687.method_8320(q);
                if (st.method_26204() instanceof class_5542 && st.method_11654(class_5542.field_27087) == d) bud = true;
                else if (st.method_26215() || st.method_27852(class_2246.field_10382)) open = true;
            }
            // A point with a bud counts toward both totals.
            if (bud) { buds++; exposed++; } else if (open) exposed++;
        }
        // Count farm blocks and torches in the geode's bounds grown by 2.
        int farm = 0, lit = 0;
        // Reads every block in the grown box. A geode spanning 20 blocks each way costs 24^3, or
        // 13824 reads, per judgement.
        for (class_2338 q : class_2338.method_10094(xa - 2, ya - 2, za - 2, xb + 2, yb + 2, zb + 2)) {
            class_2248 b = mc.field_1687.method_8320(q).method_26204();
            if (FARM.contains(b)) farm++;
            else if (TORCH.contains(b)) lit++;
        }
        List<String> why = new ArrayList<>();
        if (farm > 0) why.add("farm: " + farm + " redstone blocks");
        if (lit > 0) why.add(lit + " torches inside");
        // The bud ratio is only judged when not alone.
        if (exposed >= GEODE_MIN_EXPOSED && !Alone.now()) {
            // With exposed=50, 3 or fewer buds (50*0.06) reads as harvested and 40 or more
            // (50*0.8) as grown out. Counts in between add no ratio reason.
            if (buds <= exposed * 0.06) why.add("harvested: " + buds + " buds on " + exposed + " budding");
            else if (this.grown.on() && buds >= exposed * 0.8) why.add("grown out: " + buds + " buds on " + exposed + " budding");
        }
        // Reasons are joined with commas; with none, the site isn't a find.
        return why.isEmpty() ? null : String.join(", ", why);
    }

    private String judgePortal(Site s) {
        int eyes = 0;
        boolean lit = false;
        for (class_2338 p : s.points) {
            // States are read from the world again, so removed eyes or a portal that is no longer
            // lit show on the next judgement.
            class_2680 st = mc.field_1687.method_8320(p);
            if (st.method_27852(class_2246.field_10027)) lit = true;
            else if (st.method_27852(class_2246.field_10398) && st.method_11654(class_2333.field_10958)) eyes++;
        }
        if (lit) return "portal lit";
        // Four eyes give null; five give "5 eyes in the frame".
        return eyes >= PORTAL_MIN_EYES ? eyes + " eyes in the frame" : null;
    }

    private String judgeTemple(Site s, class_2818 chunk) {
        // The first hit is the block that passed templeCentre.
        class_2338 c = s.first;
        // Wait until the corner chunks are loaded; scan this chunk again in 100 ticks.
        for (int dx = -1; dx <= 1; dx += 2) for (int dz = -1; dz <= 1; dz += 2) {
            if (!this.loaded(c.method_10069(dx, 0, dz))) {
                // Keyed by the packed chunk position, so repeated waits for one chunk keep a
                // single entry whose due tick moves to the latest ticks+100.
                this.retry.put(chunk.method_12004().method_8324(), this.ticks + 100);
                return null;
            }
        }
        // Tests the block 11 below the centre for field_10158, and the 3 by 3 layer 13 below for
        // field_10375.
        boolean plate = mc.field_1687.method_8320(c.method_10087(11)).method_27852(class_2246.field_10158);
        int tnt = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (mc.field_1687.method_8320(c.method_10069(dx, -13, dz)).method_27852(class_2246.field_10375)) tnt++;
        }
        // Only the plate plus all 9 counts as untouched. For example, a plate with 7 found gives
        // "trap touched: plate there, 7/9 TNT".
        return plate && tnt == 9 ? null : "trap touched: plate " + (plate ? "there" : "gone") + ", " + tnt + "/9 TNT";
    }

    private void scanSpawners(class_2818 chunk, boolean fresh) {
        if (!this.spawners.on() || mc.field_1724 == null) return;
        // Plain spawners are recognised by their block entity class, trial spawners by their block
        // class.
        for (class_2586 be : chunk.method_12214().values()) {
            boolean trial = be.method_11010().method_26204() instanceof class_8960;
            if (!(be instanceof class_2636) && !trial) continue;
            class_2338 pos = be.method_11016().method_10062();
            // The spawner's own state is judged only the first time it is seen.
            String why = null;
            // Set.add returns false for a known position, so later scans skip straight to the
            // torch test.
            if (this.spawnersSeen.add(pos)) {
                if (be instanceof class_2636 s) {
                    // The delay is read through the accessor mixin.
                    int delay = ((BaseSpawnerAccessor) s.method_11390()).vantage$spawnDelay();
                    // 20 is the delay an untouched spawner starts with.
                    if (delay != 20 && mc.field_1724.method_24515().method_10262(pos) > SPAWNER_SELF_RANGE * SPAWNER_SELF_RANGE)
                        why = "spawner delay " + delay;
                } else {
                    class_8967 st = be.method_11010().method_11654(class_8960.field_47349);
                    // The reason names the state's method_15434 string unless the state is one of
                    // the two excluded values.
                    if (st != class_8967.field_47383 && st != class_8967.field_47384) why = "trial spawner " + st.method_15434();
                }
            }
            // Torches are only checked on queued scans, not on fresh chunk data.
            if (why == null && !fresh && this.lightAround(pos)) why = "torches around spawner";
            if (why == null) continue;
            Site site = this.site(Kind.SPAWNER, pos);
            site.points.add(pos);
            // Radius 1 means only positions at most one block apart share a site. The first reason
            // sticks, because report is skipped once why is set.
            if (site.why == null) this.report(site, why);
        }
    }

    /** True when a torch stands in the box around the spawner. */
    private boolean lightAround(class_2338 p) {
        // A 5 by 4 by 5 box of 100 positions, from one below to two above the spawner.
        for (class_2338 q : class_2338.method_10097(p.method_10069(-2, -1, -2), p.method_10069(2, 2, 2))) {
            if (TORCH.contains(mc.field_1687.method_8320(q).method_26204())) return true;
        }
        return false;
    }

    // ---- alerts + drawing ------------------------------------------------

    private void report(Site s, String why) {
        // The reason is stored before the pinged check, so later judgements can update or clear
        // the text without a new alert.
        s.why = why;
        if (why == null || s.pinged) return;
        s.pinged = true;
        class_2338 c = s.center();
        if (this.notify.on()) {
            // Whole blocks, truncated from the squared distance: 1000 gives 31.
            int dist = (int) Math.sqrt(mc.field_1724.method_24515().method_10262(c));
            Chat.alert(class_2561.method_43470(s.kind.tag + " ").method_54663(this.color.argb())
                .method_10852(class_2561.method_43470(Chat.coords(c.method_10263(), c.method_10264(), c.method_10260()) + "  " + dist + "m  " + why).method_54663(0xFFE8ECF4)), 1.4f);
        }
        // The waypoint name keeps the tag's first letter and lowercases the rest, so GEODE becomes
        // Geode.
        if (this.waypoint.on()) Waypoints.get().add(s.kind.tag.charAt(0) + s.kind.tag.substring(1).toLowerCase(), c.method_10263(), c.method_10264(), c.method_10260(), this.color.argb());
    }

    @Override
    public void onRender3D(R3 r) {
        if (!this.show.on()) return;
        // Squared once per frame. The default 512 gives 262144.
        double max2 = this.maxDraw.get().doubleValue() * this.maxDraw.get().doubleValue();
        int c = this.color.argb();
        for (Site s : this.sites) {
            if (s.why == null) continue;
            class_2338 p = s.center();
            class_243 m = class_243.method_24953(p);
            if (m.method_1025(r.cam) > max2) continue;
            // Box half-size: the kind's radius, clamped to 1..6.
            double h = Math.max(1, Math.min(s.kind.radius, 6));
            class_238 b = new class_238(m.field_1352 - h, m.field_1351 - h, m.field_1350 - h, m.field_1352 + h, m.field_1351 + h, m.field_1350 + h);
            EspStyle.box(r, b, c, true, true, 2, 1, true);
            // The label sits one block above the box's top face.
            r.label(m.method_1031(0, h + 1, 0), s.kind.tag + "  " + s.why, c);
        }
    }
}
