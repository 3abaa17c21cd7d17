package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongPredicate;

import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2211;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2266;
import net.minecraft.class_2282;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2393;
import net.minecraft.class_2397;
import net.minecraft.class_2421;
import net.minecraft.class_243;
import net.minecraft.class_2488;
import net.minecraft.class_2513;
import net.minecraft.class_2541;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3830;
import net.minecraft.class_4076;
import net.minecraft.class_4776;
import net.minecraft.class_5805;
import net.minecraft.class_634;
import net.minecraft.class_7115;

/**
 * Finds chunks nobody has been near, from growth that is overdue, and flags the gaps in that land.
 */
public class OwedGrowth extends Module {

    /** Light a plant needs to grow. */
    private static final int GROWTH_LIGHT = 9;
    /** A light source whose brightness minus its distance reaches this keeps snow and ice from forming. */
    private static final int MELT_LIGHT = 10;
    /** Bamboo stops growing at this height. */
    private static final int BAMBOO_LIMIT = 16;
    /** Column height below which cane, cactus and kelp still count as growing. */
    private static final int SHORT_COLUMN = 3;
    /** Age below which kelp and vines still grow. */
    private static final int KELP_MAX_AGE = 25;
    /** Sides out of four on which owed land has to lie for a gap to count. */
    private static final int ENCLOSED_SIDES = 3;
    /** How far past the view distance chunks are queued on enable. */
    private static final int LOADED_MARGIN = 3;

    /** Server brand on which some plants are read differently. */
    private static final String DONUT_BRAND = "DonutFolia";

    public final NumberSetting radius = add(new NumberSetting("Simulation distance",
            "How far an owed chunk clears, in chunks", 4, 2, 16, 1));
    public final NumberSetting sensitivity = add(new NumberSetting("Sensitivity",
            "Owed blocks needed within 2r+2 chunks before a gap counts", 40, 1, 500, 1));
    public final BoolSetting proof = add(new BoolSetting("Needs grown proof",
            "Only a chunk with a few fully grown plants (kelp 24+, 3-tall cane or cactus, max crops) "
                    + "can be a gap. Off: any chunk without young growth counts, which lights up every "
                    + "dug-out area, desert and bare stone",
            true));

    /** Grown plants a chunk needs before it can be a gap, while grown proof is on. */
    public static final int MIN_GROWN = 3;
    public final BoolSetting tiles = add(new BoolSetting("Tiles",
            "Draw every flagged chunk as a tile at Y 63 (a gap also adds a line to Base Finder "
                    + "squares that something else flagged)",
            true));
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("Color", "", 0xFFFF4040)).visibleIf(tiles::on);
    public final NumberSetting range = (NumberSetting) add(new NumberSetting("Range",
            "Draw tiles this many chunks away", 24, 4, 48, 1)).visibleIf(tiles::on);

    /**
     * What one chunk measured. {@code weight} is how many blocks in it still owe growth; only a
     * chunk with weight clears its neighbours. {@code grown} is how many plants in it are fully
     * grown.
     */
    public record Rec(int weight, boolean clears, int grown) {
        /**
         * A record made this way has no grown plants, so it fails the proof check whenever proof
         * is on.
         */
        public Rec(int weight, boolean clears) {
            this(weight, clears, 0);
        }
    }

    private final Map<Long, Rec> recs = new HashMap<>();
    private final Map<Long, Integer> dirty = new HashMap<>();
    private Set<Long> flagged = new HashSet<>();

    /** Written by the flag thread, taken and cleared by the tick. */
    private volatile Set<Long> pendingFlag;
    /**
     * The tick sets this and the flag thread clears it. Volatile lets the tick see the clear.
     */
    private volatile boolean flagRunning;
    private boolean recsChanged = true;
    /**
     * The sentinel never equals a real player chunk, so the first pass is not skipped by the
     * position check.
     */
    private class_1923 flagAt = new class_1923(Integer.MIN_VALUE, Integer.MIN_VALUE);

    /** The gap pass runs off the game thread. */
    private static final ExecutorService FLAG_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Vantage owed growth");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Tick counter; the flag pass runs every 60th tick. */
    private int tick;

    public OwedGrowth() {
        super("Owed Growth", "Chunks nobody has been near, from growth that is overdue, and the gaps in that land",
                Category.FINDER);
    }

    @Override
    public String info() { return flagged.size() + " · " + recs.size() + " scanned"; }

    /** Copy of the flagged chunk keys. */
    public Set<Long> flagged() { return new HashSet<>(flagged); }

    /** Measured record for a chunk, or {@code null} if it is not measured. */
    public Rec rec(int cx, int cz) { return recs.get(class_1923.method_8331(cx, cz)); }

    /** How many chunks are still waiting to be measured.*/
    public int pending() { return Chunks.pending(this); }

    private boolean donut() {
        class_634 c = mc.method_1562();
        // Without a connection or a brand, this reads false.
        return c != null && c.method_52790() != null && c.method_52790().contains(DONUT_BRAND);
    }

    private class_2680 state(class_2338 p) { return mc.field_1687.method_8320(p); }

    // ---- does this block still owe growth? ----

    private int light(class_2338 p) {
        /* The brighter of sky and block light; a block at or above the heightmap in a dimension with
         * sky light counts as full daylight, so night does not make it read dark. */
        int l = Math.max(mc.field_1687.method_8314(class_1944.field_9282, p),
                mc.field_1687.method_8314(class_1944.field_9284, p));
        // A sky-lit column at or above the heightmap reads as 15, whatever the current sky light.
        if (l < 15 && mc.field_1687.method_8597().comp_642()
                && mc.field_1687.method_8624(class_2902.class_2903.field_13197, p.method_10263(), p.method_10260())
                <= p.method_10264()) {
            l = 15;
        }
        return l;
    }

    /** Whether the block above keeps the one below covered. */
    private boolean smothers(class_2338 above) {
        /* A single snow layer does not cover. */
        class_2680 a = state(above);
        // Snow thinner than this still lets grass stay. A fluid reading 8 always covers. Otherwise
        // the block covers once its opacity reaches 15.
        if (a.method_27852(class_2246.field_10477) && a.method_11654(class_2488.field_11518) == 1) return false;
        if (a.method_26227().method_15761() == 8) return true;
        return a.method_26193() >= 15;
    }

    /** Height of the column this block tops, counting downward. */
    private int stack(class_2338 p, class_2248 b) {
        // The count includes p itself, so a lone block gives 1. The block only counts as the top
        // of its column when the caller has checked the block above.
        int n = 1;
        while (state(p.method_10087(n)).method_27852(b)) n++;
        return n;
    }

    private int kelpColumn(class_2338 p) {
        int n = 1;
        // Both block types count toward one column, so mixed stacks measure as one height.
        while (state(p.method_10087(n)).method_27852(class_2246.field_10463)
                || state(p.method_10087(n)).method_27852(class_2246.field_9993)) n++;
        return n;
    }

    // ---- scanning ----

    /** Whether one loaded block still has growth or change it would make. */
    boolean owed(class_2338 p, class_2680 s, boolean donut) {
        class_2248 b = s.method_26204();

        if (b == class_2246.field_9993) {
            boolean water = mc.field_1687.method_8316(p.method_10084()).method_15767(class_3486.field_15517);
            if (donut) {
                /* There the column height is read instead of the stored age. */
                return water && kelpColumn(p) < SHORT_COLUMN;
            }
            return s.method_11654(class_2393.field_22509) < KELP_MAX_AGE && water;
        }
        if (b == class_2246.field_28675) {
            return !donut && s.method_11654(class_5805.field_22509) < KELP_MAX_AGE
                    && state(p.method_10074()).method_26215();
        }
        if (b == class_2246.field_22123) return s.method_11654(class_4776.field_22509) < KELP_MAX_AGE
                && state(p.method_10074()).method_26215();

        if (b == class_2246.field_10211) {
            // Only a top block with age 0 and air above can still grow. It also needs a column
            // under 16 and enough light above.
            if (s.method_11654(class_2211.field_9916) != 0 || !state(p.method_10084()).method_26215()) return false;
            return stack(p, class_2246.field_10211) < BAMBOO_LIMIT && light(p.method_10084()) >= GROWTH_LIGHT;
        }
        if (b == class_2246.field_10424) {
            return state(p.method_10084()).method_26215() && stack(p, class_2246.field_10424) < SHORT_COLUMN;
        }
        if (b == class_2246.field_10029) {
            // The top block owes growth if its age is under 15 or the column is under three tall.
            return state(p.method_10084()).method_26215() && (s.method_11654(class_2266.field_10709) < 15
                    || stack(p, class_2246.field_10029) < SHORT_COLUMN);
        }
        if (b == class_2246.field_10302) {
            return s.method_11654(class_2282.field_10779) < 2;
        }
        if (b == class_2246.field_16999) {
            return s.method_11654(class_3830.field_17000) < 3 && light(p.method_10084()) >= GROWTH_LIGHT;
        }
        if (b == class_2246.field_9974) {
            return s.method_11654(class_2421.field_11306) < 3;
        }
        if (b instanceof class_2302 c) {
            return !c.method_9825(s) && light(p) >= GROWTH_LIGHT;
        }
        if (b instanceof class_2513) {
            return s.method_11654(class_2513.field_11584) < 7 && light(p) >= GROWTH_LIGHT;
        }

        /* A budding block with an open or still-water face has room for a bud. */
        if (b == class_2246.field_27160) {
            // Under the brand check this block never owes growth.
            if (donut) return false;
            for (class_2350 d : class_2350.values()) {
                class_2680 n = state(p.method_10093(d));
                class_3610 f = n.method_26227();
                if (n.method_26215() || (f.method_15771() && f.method_15767(class_3486.field_15517))) {
                    return true;
                }
            }
            return false;
        }
        /* A bud still grows while the budding block it sits on is there. */
        if (b == class_2246.field_27164 || b == class_2246.field_27163 || b == class_2246.field_27162) {
            // Under the brand check a bud always owes growth.
            if (donut) return true;
            if (!s.method_28498(class_2741.field_12525)) return false;
            return state(p.method_10093(s.method_11654(class_2741.field_12525).method_10153()))
                    .method_27852(class_2246.field_27160);
        }

        /* A vine hanging on a side with air below would grow down. */
        if (b == class_2246.field_10597) {
            boolean side = s.method_11654(class_2541.field_11706) || s.method_11654(class_2541.field_11702)
                    || s.method_11654(class_2541.field_11699) || s.method_11654(class_2541.field_11696);
            return state(p.method_10074()).method_26215() && side;
        }

        /* Leaves out of reach of any log would decay. */
        if (b instanceof class_2397) {
            return s.method_11654(class_2397.field_11199) == 7 && !s.method_11654(class_2397.field_11200);
        }

        /* Covered grass or mycelium would turn to dirt. */
        if (b == class_2246.field_10219 || b == class_2246.field_10402) {
            return smothers(p.method_10084());
        }

        /* Open dirt next to lit, uncovered grass or mycelium would be spread onto. */
        if (b == class_2246.field_10566) {
            if (smothers(p.method_10084())
                    || state(p.method_10084()).method_26227().method_15767(class_3486.field_15517)) return false;
            for (int dx = -1; dx <= 1; dx++) {
                // This searches a 3 by 5 by 3 box from one below to three above. Each spreading
                // block must have an uncovered, lit block above it.
                for (int dy = -1; dy <= 3; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        class_2338 q = p.method_10069(dx, dy, dz);
                        class_2680 n = state(q);
                        if ((n.method_27852(class_2246.field_10219) || n.method_27852(class_2246.field_10402))
                                && !smothers(q.method_10084()) && light(q.method_10084()) >= GROWTH_LIGHT) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        if (b == class_2246.field_37544 && s.method_11654(class_7115.field_37591)) {
            return s.method_11654(class_7115.field_37588) < 4;
        }

        return false;
    }

    /** Fully grown plants, counted as proof for a chunk that owes nothing. */
    boolean grown(class_2338 p, class_2680 s) {
        class_2248 b = s.method_26204();
        if (b == class_2246.field_9993) return s.method_11654(class_2393.field_22509) >= 24;
        // Only the top of a column three or more tall counts, since it needs air above.
        if (b == class_2246.field_10424 || b == class_2246.field_10029) return state(p.method_10084()).method_26215()
                && stack(p, b) >= SHORT_COLUMN;
        if (b instanceof class_2302 c) return c.method_9825(s);
        return false;
    }

    private static boolean candidate(class_2680 s) {
        class_2248 b = s.method_26204();
        return b == class_2246.field_9993 || b == class_2246.field_28675 || b == class_2246.field_22123
                || b == class_2246.field_10211 || b == class_2246.field_10424 || b == class_2246.field_10029
                || b == class_2246.field_10302 || b == class_2246.field_16999 || b == class_2246.field_9974
                || b instanceof class_2302 || b instanceof class_2513 || b == class_2246.field_27160
                || b == class_2246.field_27164 || b == class_2246.field_27163 || b == class_2246.field_27162
                || b == class_2246.field_10597 || b instanceof class_2397 || b == class_2246.field_10219
                || b == class_2246.field_10402 || b == class_2246.field_10566 || b == class_2246.field_37544;
    }

    /** Whether no light source near p is bright enough to keep snow or ice away; unloaded surroundings count as not calm. */
    private boolean calmLight(class_2338 p) {
        // This checks every chunk touched by the 11 by 11 block square. If any one is not loaded
        // the block never counts, so the edge of loaded land adds no snow or ice weight.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                if (!mc.field_1687.method_8393(p.method_10263() + dx >> 4, p.method_10260() + dz >> 4)) {
                    return false;
                }
            }
        }
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -5; dy <= 5; dy++) {
                for (int dz = -5; dz <= 5; dz++) {
                    // Only blocks within Manhattan distance 5 are checked. A source of 15 at
                    // distance 5 gives 10 and blocks snow. A source of 14 at that distance gives 9
                    // and does not.
                    int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (dist > 5) continue;
                    class_2338 q = p.method_10069(dx, dy, dz);
                    if (state(q).method_26213() - dist >= MELT_LIGHT) return false;
                }
            }
        }
        return true;
    }

    private boolean canHoldSnow(class_2338 below) {
        class_2680 b = state(below);
        if (b.method_26164(class_3481.field_39104)) return false;
        if (b.method_26164(class_3481.field_39105)) return true;
        if (b.method_27852(class_2246.field_10477) && b.method_11654(class_2488.field_11518) == 8) return true;
        return b.method_26206(mc.field_1687, below, class_2350.field_11036);
    }

    /** Surface columns that would have gathered snow or frozen over, away from melting light. */
    private int surfaceOwed(class_2818 chunk, boolean donut) {
        int n = 0;
        int sea = mc.field_1687.method_8615();
        class_1923 cp = chunk.method_12004();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The heightmap gives the top block, so adding one gives the first block above the
                // surface.
                int top = chunk.method_12005(class_2902.class_2903.field_13197, x, z) + 1;
                class_2338 surface = new class_2338(cp.method_8326() + x, top, cp.method_8328() + z);
                class_2338 under = surface.method_10074();
                class_2680 us = state(under);
                class_1959 biome = mc.field_1687.method_23753(surface).comp_349();
                if (state(surface).method_26215()
                        && biome.method_48162(surface, sea) == class_1959.class_1963.field_9383 && canHoldSnow(under)) {
                    // Under the brand check, a column standing on that one block type below the
                    // ground block is not counted.
                    if ((!donut || !state(under.method_10074()).method_27852(class_2246.field_28888))
                            && calmLight(surface)) {
                        n++;
                    }
                } else if (us.method_27852(class_2246.field_10382) && !biome.method_39927(under, sea)) {
                    /* Only water with a non-water neighbour, and all neighbours loaded. */
                    boolean sides = false;
                    boolean loaded = true;
                    // Water counts only when every horizontal neighbour is loaded and at least one
                    // of them is not this water block.
                    for (class_2350 d : class_2350.class_2353.field_11062) {
                        class_2338 q = under.method_10093(d);
                        if (!mc.field_1687.method_8393(q.method_10263() >> 4, q.method_10260() >> 4)) {
                            loaded = false;
                            continue;
                        }
                        if (!state(q).method_27852(class_2246.field_10382)) sides = true;
                    }
                    if (loaded && sides && calmLight(under)) n++;
                }
            }
        }
        return n;
    }

    private Rec scan(class_2818 chunk) {
        boolean donut = donut();
        int weight = 0;
        int grown = 0;
        class_2826[] secs = chunk.method_12006();
        class_1923 cp = chunk.method_12004();
        for (int si = 0; si < secs.length; si++) {
            class_2826 s = secs[si];
            // Sections that fail the first check, or hold no candidate state, are skipped without
            // visiting their 4096 blocks.
            if (s.method_38292() || !s.method_12265().method_19526(OwedGrowth::candidate)) continue;
            // Shifting by 4 turns the section index into the block Y of its bottom. An index value
            // of -4 gives -64.
            int y0 = mc.field_1687.method_31604(si) << 4;
            class_2338.class_2339 p = new class_2338.class_2339();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        class_2680 st = s.method_12254(x, y, z);
                        if (!candidate(st)) continue;
                        p.method_10103(cp.method_8326() + x, y0 + y, cp.method_8328() + z);
                        // A block that owes growth is never also counted as grown.
                        if (owed(p, st, donut)) {
                            weight++;
                        } else if (grown(p, st)) {
                            grown++;
                        }
                    }
                }
            }
        }
        /* Snow and ice only count in dimensions with sky light. */
        if (mc.field_1687.method_8597().comp_642()) {
            weight += surfaceOwed(chunk, donut);
        }
        // clears is always weight > 0, so every chunk with weight clears its neighbours.
        return new Rec(weight, weight > 0, grown);
    }

    private boolean loaded(long k) {
        return mc.field_1687.method_2935().method_12123(class_1923.method_8325(k), class_1923.method_8332(k));
    }

    /**
     * Records missing from the map count as not clearing.
     */
    static int coveredSides(Map<Long, Rec> recs, long k, int R) {
        int cx = class_1923.method_8325(k);
        int cz = class_1923.method_8332(k);
        int n = 0;
        // For {1, 0} the strip runs east, with x = cx + out and z = cz + side. For {0, 1} the same
        // terms swap axes and the strip runs south. Each strip is 2R + 1 chunks wide and R chunks
        // deep.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            boolean hit = false;
            // The search stops at the first clearing record, so each direction adds at most one
            // and the result is 0 to 4.
            for (int out = 1; out <= R && !hit; out++) {
                for (int side = -R; side <= R; side++) {
                    Rec rec = recs.get(class_1923.method_8331(cx + out * d[0] + side * d[1],
                            cz + out * d[1] + side * d[0]));
                    if (rec != null && rec.clears()) {
                        hit = true;
                        break;
                    }
                }
            }
            if (hit) n++;
        }
        return n;
    }

    /** The flag pass with the default grown-proof threshold. */
    public static Set<Long> flag(Map<Long, Rec> recs, int r, int sensitivity, LongPredicate loaded) {
        return flag(recs, r, sensitivity, MIN_GROWN, loaded);
    }

    /** Loaded chunks that no owed chunk's simulation reaches, with enough owed weight nearby and owed
     * land on enough sides. */
    public static Set<Long> flag(Map<Long, Rec> recs, int r, int sensitivity, int minGrown,
                                 LongPredicate loaded) {
        // The support window reaches twice the simulation distance plus two. With r = 4 that gives
        // R = 10, a 21 by 21 chunk square around each owed chunk.
        int R = 2 * r + 2;
        Map<Long, Integer> coverage = new HashMap<>();
        Map<Long, Integer> support = new HashMap<>();
        for (Map.Entry<Long, Rec> e : recs.entrySet()) {
            // Only chunks with weight clear and support, so a record with weight 0 adds nothing to
            // either map.
            if (!e.getValue().clears()) continue;
            int cx = class_1923.method_8325(e.getKey());
            int cz = class_1923.method_8332(e.getKey());
            /* Coverage is the simulation footprint, support is the measurement window. */
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    coverage.merge(class_1923.method_8331(cx + dx, cz + dz), 1, Integer::sum);
                }
            }
            for (int dx = -R; dx <= R; dx++) {
                for (int dz = -R; dz <= R; dz++) {
                    // Support adds up the owed weight of every clearing record within R. A chunk
                    // near two owed chunks of weight 30 and 25 gets 55, which passes the default
                    // sensitivity of 40.
                    support.merge(class_1923.method_8331(cx + dx, cz + dz), e.getValue().weight(), Integer::sum);
                }
            }
        }
        Set<Long> out = new HashSet<>();
        for (Map.Entry<Long, Rec> e : recs.entrySet()) {
            long k = e.getKey();
            // With grown proof off, minGrown is 0, so every loaded record passes this check. Only
            // the three tests below then decide.
            if (e.getValue().grown() < minGrown || !loaded.test(k)) continue;
            // A gap needs all three: no simulation footprint over it, enough owed weight nearby,
            // and owed land on at least three of the four sides.
            if (coverage.getOrDefault(k, 0) > 0 || support.getOrDefault(k, 0) < sensitivity
                    || coveredSides(recs, k, R) < ENCLOSED_SIDES) {
                continue;
            }
            out.add(k);
        }
        return out;
    }

    private void enqueue(long k) {
        int cx = class_1923.method_8325(k);
        int cz = class_1923.method_8332(k);
        /* The chunk is looked up when the job runs, not when it is queued. */
        Chunks.submit(this, "scan", cx, cz, budget -> {
            // With no world the job ends without a record.
            if (mc.field_1687 == null) return true;
            // A null chunk leaves any earlier record for this key as it is.
            class_2818 c = mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false);
            if (c != null) {
                recs.put(k, scan(c));
                recsChanged = true;
            }
            return true;
        });
    }

    private void queueAround() {
        if (mc.field_1724 == null) return;
        // Chunks up to three past the view distance are queued.
        int r = mc.field_1690.method_38521() + LOADED_MARGIN;
        class_1923 me = mc.field_1724.method_31476();
        List<Long> list = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (Chunks.generation(me.field_9181 + dx, me.field_9180 + dz) >= 1) {
                    list.add(class_1923.method_8331(me.field_9181 + dx, me.field_9180 + dz));
                }
            }
        }
        // Chunks are queued nearest first by squared distance. At (3, 4) the key is 25.
        list.sort(Comparator.comparingInt(k -> {
            int dx = class_1923.method_8325(k) - me.field_9181;
            int dz = class_1923.method_8332(k) - me.field_9180;
            return dx * dx + dz * dz;
        }));
        list.forEach(this::enqueue);
    }

    @Override
    public void onChunkData(class_2818 chunk) { enqueue(chunk.method_12004().method_8324()); }

    @Override
    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        /* A change only marks the chunk; it is rescanned once it has been quiet for 20 ticks. */
        dirty.put(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4), 20);
    }

    @Override
    public void onSectionBurst(class_4076 sp, int count, class_2338 first, class_2680 firstState) {
        dirty.put(class_1923.method_8331(sp.method_18674(), sp.method_18687()), 20);
    }

    /**
     * Only the pending rescan is dropped here. The chunk's record stays until the distance prune
     * in onTick removes it.
     */
    @Override
    public void onChunkUnload(int cx, int cz) { dirty.remove(class_1923.method_8331(cx, cz)); }

    @Override
    public void onTick() {
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        Iterator<Map.Entry<Long, Integer>> it = dirty.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Integer> e = it.next();
            // A dirty chunk counts down from 20 and is queued when its count reaches 1. Each new
            // block change resets it to 20, so a busy chunk waits until it goes quiet.
            if (e.getValue() > 1) {
                e.setValue(e.getValue() - 1);
                continue;
            }
            it.remove();
            enqueue(e.getKey());
        }

        // The volatile field is read once into a local before it is cleared. The drawn set is then
        // swapped whole and never filled in place.
        Set<Long> done = pendingFlag;
        if (done != null) {
            pendingFlag = null;
            flagged = done;
        }

        // A pass runs at most every 60 ticks and never while one is still running. It is skipped
        // when no chunk was rescanned and the player is in the same chunk as the last pass.
        if (++tick % 60 != 0 || flagRunning
                || (!recsChanged && mc.field_1724.method_31476().equals(flagAt))) {
            return;
        }
        int r = radius.i();
        int keep = mc.field_1690.method_38521() + 2 * r + 2;
        class_1923 me = mc.field_1724.method_31476();
        // Records farther than keep chunks on either axis are dropped. With view distance 12 and r
        // = 4, keep is 22.
        recs.keySet().removeIf(k -> Math.max(Math.abs(class_1923.method_8325(k) - me.field_9181),
                Math.abs(class_1923.method_8332(k) - me.field_9180)) > keep);
        // The flag thread reads only this copy and the loaded set built here, never recs or the
        // world.
        Map<Long, Rec> snap = new HashMap<>(recs);
        Set<Long> loadedNow = new HashSet<>();
        for (long k : snap.keySet()) {
            if (loaded(k)) loadedNow.add(k);
        }
        int sens = sensitivity.i();
        int min = proof.on() ? MIN_GROWN : 0;
        // This is cleared before the pass starts. A scan that lands while the pass runs sets it
        // again, so another pass follows.
        recsChanged = false;
        flagAt = me;
        flagRunning = true;
        /* A failed pass is logged and still clears flagRunning so the next one can start. */
        FLAG_THREAD.execute(() -> {
            try {
                pendingFlag = flag(snap, r, sens, min, loadedNow::contains);
            } catch (Throwable t) {
                log().once("flag-pass-failed", t, () -> "flag pass failed (later failures are only counted)");
            } finally {
                flagRunning = false;
            }
        });
    }

    private void reset() {
        recs.clear();
        dirty.clear();
        flagged = new HashSet<>();
    }

    @Override protected void onEnable() {
        // Records from before are cleared so that stale data is never flagged.
        reset();
        if (mc.field_1687 != null) queueAround();
    }

    @Override public void onDisable() { reset(); }
    @Override public void onJoinWorld() { startWorld(); }
    @Override public void onLeaveWorld() { reset(); }
    @Override public void onDimensionChange() { startWorld(); }

    private void startWorld() {
        reset();
        if (mc.field_1687 != null) queueAround();
    }

    @Override
    public void onRender3D(R3 r) {
        if (!tiles.on() || mc.field_1687 == null) return;
        int pcx = mc.field_1724.method_31476().field_9181;
        int pcz = mc.field_1724.method_31476().field_9180;
        int rng = range.i();
        // The alpha byte is replaced with full opacity, so 0x80FF4040 is drawn as 0xFFFF4040.
        int c = color.argb() & 0x00FFFFFF;
        // Tiles sit just above Y 63.
        double y = 63.05;
        for (long k : flagged) {
            int cx = class_1923.method_8325(k), cz = class_1923.method_8332(k);
            if (Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) > rng) continue;
            // Shifting by 4 gives the chunk's west and north block edges.
            double x0 = cx << 4, z0 = cz << 4;
            EspStyle.zone(r, x0, z0, x0 + 16, z0 + 16, y,
                    c | 0xFF000000, true, true, true);
            /* Only a chunk with no flagged neighbour to the west or north gets a label, so a
             * cluster is not covered in nametags. */
            boolean lead = true;
            for (int dx = -1; dx <= 1 && lead; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // A chunk loses its label if any of the three chunks one step west, or the
                    // chunk one step north, is flagged.
                    if ((dx < 0 || dx == 0 && dz < 0)
                            && flagged.contains(class_1923.method_8331(cx + dx, cz + dz))) {
                        lead = false;
                        break;
                    }
                }
            }
            if (lead) {
                r.label(new class_243(x0 + 8, y + 1.5, z0 + 8),
                        "Gap in the quiet land", color.argb());
            }
        }
    }

    @Override public int labelClass() { return 2; }
}
