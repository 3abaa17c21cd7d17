/*
 * Every 20 ticks the module scans loaded chunks around the player for block entities with a
 * nonzero weight and keeps those inside the Y and range filters. It merges them, in
 * packed-position order, into Builds and turns each Build that reaches Min Blocks into a Group. A
 * Group's state comes from BaseFinder's grief, farm and live checks, from a floating-container
 * count, and from water and redstone counts that are cached per area key for LOOK_MS. The same
 * scan also prepares lit-container outlines, which the 3D pass draws either in the declutter style
 * or as full per-block boxes. The 2D pass places cards itself when BaseFinder is on, submits them
 * to Callouts when BaseFinder is off, and draws nothing under declutter.
 */
package dev.vantage.module.donut;

import dev.vantage.core.Callouts;
import dev.vantage.core.Category;
import dev.vantage.core.Hud;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.finder.BaseSites;
import dev.vantage.module.render.EspStyle;
import dev.vantage.module.render.StorageEsp;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2589;
import net.minecraft.class_2595;
import net.minecraft.class_2599;
import net.minecraft.class_2601;
import net.minecraft.class_2609;
import net.minecraft.class_2614;
import net.minecraft.class_2627;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_332;
import net.minecraft.class_3486;
import net.minecraft.class_3719;
import net.minecraft.class_8887;
import net.minecraft.class_9779;

/** Highlights storage and machinery clusters, by default below Y 0. */
public class BaseEsp extends dev.vantage.core.Module {
    private static final int BOX = 0xFFD8DCE6;
    private static final int BLOCK = 0xFFF0A020;
    /**
     * Largest method_19455 distance from a new block to any member of a Build for the block to
     * join it; a block further than this from every member starts its own Build.
     */
    private static final int LINK = 6;
    /**
     * Minimum member counts before onTick may apply the likely-intact test (INTACT_MIN) or the
     * floating test (FLOAT_MIN).
     */
    private static final int INTACT_MIN = 6, FLOAT_MIN = 4;
    /**
     * How long a cached Look is reused for its area key before look scans the box again.
     */
    private static final long LOOK_MS = 5000L;

    /**
     * Compared only with Build.score, the summed weights; the redstone added later to Group.score
     * does not count toward this threshold.
     */
    public final NumberSetting minBlocks = add(new NumberSetting("Min Blocks",
            "Sets the minimum storage or machinery score. Chests count as 3, hoppers as 4.", 24, 3, 200, 1));
    /**
     * Passed to Build.fits as the largest allowed span, max minus min, on each axis.
     */
    public final NumberSetting radius = add(new NumberSetting("Cluster Radius",
            "Sets the maximum group width, height or depth (blocks).", 24, 4, 48, 1));
    public final NumberSetting range = add(new NumberSetting("Range",
            "Sets the maximum distance to show detected groups (blocks).", 308, 32, 512, 4));
    public final NumberSetting maxPanels = add(new NumberSetting("Max Panels",
            "Cards for the nearest groups when Base Finder's Declutter is off (or Base Finder is off). With Declutter on, Base Finder's card and tags describe the base.", 8, 0, 8, 1));
    public final BoolSetting belowZero = add(new BoolSetting("Below Y 0", "Only groups under Y 0", true));
    public final BoolSetting box = add(new BoolSetting("Box", "Outlines each detected storage or machinery group.", true));
    public final BoolSetting notify = add(new BoolSetting("Notify", "Shows a notification once per detected group.", true));
    /**
     * Read only in drawDeclutter: Focus outlines the focus site's groups, All outlines every
     * current group, and Off outlines none.
     */
    public final ModeSetting litContainers = add(new ModeSetting("Lit containers",
            "With Base Finder's Declutter on: which groups get their containers outlined (one merged outline, within 48 blocks).",
            "Focus", "Focus", "All", "Off"));
    /**
     * Divided by 40 before being passed to EspStyle.fillAlpha, so the maximum of 60 passes 1.5; a
     * value of 0 skips the fill call entirely.
     */
    public final NumberSetting containerFill = add(new NumberSetting("Container fill",
            "Fill opacity of lit containers. 0 = outline only.", 0, 0, 60, 5));

    /** Last-frame telemetry. */
    public static int fillQuads, boxesSkippedInside, cardsDrawn;
    /** Rects the last frame's cards occupied (x,y,w,h). */
    public static List<float[]> lastCards = List.of();

    /**
     * edges comes from R3.edges over the deduplicated positions and feeds the merged outline;
     * blocks lists the same positions in order and feeds the optional fill.
     */
    private record Lit(List<int[]> edges, List<class_2338> blocks) {}
    /**
     * Keyed by identity, so each entry belongs to one Group instance even when two scans produce
     * equal records. litBefore keeps the previous scan's map for Group instances that BaseFinder's
     * focus site may still hold.
     */
    private Map<Group, Lit> lit = new IdentityHashMap<>(), litBefore = new IdentityHashMap<>();

    /** One detected storage cluster. */
    public record Group(class_238 box, List<class_2338> storage, int containers, int hoppers, int machines,
                        int redstone, int score, String state, String evidence) {}
    private record Look(long time, int redstone, int water) {}

    /**
     * Replaced as a whole on each scan and kept sorted by the squared distance from each box
     * center to the player.
     */
    private List<Group> groups = List.of();
    /**
     * Area keys that have already been through the notify step; only forgetWorld clears it.
     */
    private final Set<Long> told = new HashSet<>();
    private final Map<Long, Look> looks = new HashMap<>();
    /**
     * Counts down once per tick and starts at 0, so the first tick after loading runs a scan at
     * once (--timer gives -1).
     */
    private int timer;

    public BaseEsp() {
        super("Base ESP", "Highlights storage and redstone clusters below Y 0", Category.DONUT);
    }

    public List<Group> groups() { return groups; }

    @Override public String info() { return groups.isEmpty() ? null : String.valueOf(groups.size()); }

    @Override public void onLeaveWorld() { forgetWorld(); }

    @Override public void onDimensionChange() { forgetWorld(); }

    /**
     * Clears groups, notify memory and cached Looks so that area keys from one world or dimension
     * are not reused in another.
     */
    private void forgetWorld() { groups = List.of(); told.clear(); looks.clear(); }

    /**
     * Weights: class_2614 gives 4; class_2595, class_3719 and class_2627 give 3; the other listed
     * types give 2; 0 excludes the entity from the scan. Build.add classifies by these values, so
     * every weight-3 type counts as a container.
     */
    private static int weight(class_2586 be) {
        if (be instanceof class_2614) return 4;
        if (be instanceof class_2595 || be instanceof class_3719 || be instanceof class_2627) return 3;
        if (be instanceof class_2601 || be instanceof class_8887 || be instanceof class_2599) return 2;
        if (be instanceof class_2609 || be instanceof class_2589) return 2;
        return 0;
    }

    /**
     * Cluster grown during a single scan. It holds an inclusive bounding box in block coordinates,
     * the per-kind counts, the summed weight and the member positions.
     */
    private static final class Build {
        int x0, y0, z0, x1, y1, z1, containers, hoppers, machines, score;
        final List<class_2338> storage = new ArrayList<>();
        /**
         * Starts as a zero-size box at p with no members; the caller must still call add for p.
         */
        Build(class_2338 p) { x0 = x1 = p.method_10263(); y0 = y1 = p.method_10264(); z0 = z1 = p.method_10260(); }

        /**
         * True when adding p keeps every axis span at or below max. Example: x0=10, x1=30, p at x
         * 35 and max 24 give 35-10=25, so p does not fit.
         */
        boolean fits(class_2338 p, int max) {
            return Math.max(x1, p.method_10263()) - Math.min(x0, p.method_10263()) <= max
                    && Math.max(y1, p.method_10264()) - Math.min(y0, p.method_10264()) <= max
                    && Math.max(z1, p.method_10260()) - Math.min(z0, p.method_10260()) <= max;
        }

        /**
         * Checks every member in turn, so building clusters costs roughly members squared per
         * scan.
         */
        boolean near(class_2338 p) {
            for (class_2338 q : storage) if (q.method_19455(p) <= LINK) return true;
            return false;
        }

        /**
         * Widens the box to include p and adds w to score. class_2614 always counts as a hopper,
         * any other weight-3 entity as a container, and everything else (weight 2) as a machine.
         */
        void add(class_2338 p, class_2586 be, int w) {
            x0 = Math.min(x0, p.method_10263()); y0 = Math.min(y0, p.method_10264()); z0 = Math.min(z0, p.method_10260());
            x1 = Math.max(x1, p.method_10263()); y1 = Math.max(y1, p.method_10264()); z1 = Math.max(z1, p.method_10260());
            score += w;
            if (be instanceof class_2614) hoppers++;
            else if (w == 3) containers++;
            else machines++;
            storage.add(p);
        }
    }

    @Override public void onTick() {
        // Throttles the scan to one run every 20 ticks.
        if (--timer > 0) return;
        timer = 20;
        // Chunk radius is one more than mc.field_1690.method_38521(); for example, 8 gives a 19 by
        // 19 chunk square.
        int r = mc.field_1690.method_38521() + 1;
        int rangeSq = range.i() * range.i();
        class_243 me = mc.field_1724.method_73189();
        int pcx = mc.field_1724.method_31476().field_9181, pcz = mc.field_1724.method_31476().field_9180;

        List<class_2586> found = new ArrayList<>();
        for (int cx = pcx - r; cx <= pcx + r; cx++)
            for (int cz = pcz - r; cz <= pcz + r; cz++) {
                // Skips any position whose returned chunk is not a class_2818.
                if (!(mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false) instanceof class_2818 chunk)) continue;
                if (BaseFinder.endCity(chunk)) continue; // skip End city chunks
                for (class_2586 be : chunk.method_12214().values()) {
                    class_2338 p = be.method_11016();
                    // Checks the weight first and then the Y filter, which keeps only Y below 0
                    // when enabled. The range test compares squared distance against rangeSq, so
                    // no square root is needed.
                    if (weight(be) == 0) continue;
                    if (belowZero.on() && p.method_10264() >= 0) continue;
                    if (p.method_19770(me) > rangeSq) continue;
                    found.add(be);
                }
            }
        // Sorting by packed position means the grouping depends only on the set of positions
        // found, not on the order the chunk maps return them.
        found.sort(Comparator.comparingLong(b -> b.method_11016().method_10063()));

        List<Build> builds = new ArrayList<>();
        for (class_2586 be : found) {
            class_2338 p = be.method_11016();
            Build into = null;
            // Greedy first fit: a block joins the first Build that is near it and that it fits.
            // Builds are never merged, so two clusters later bridged by a block stay separate.
            for (Build b : builds) if (b.near(p) && b.fits(p, radius.i())) { into = b; break; }
            if (into == null) builds.add(into = new Build(p));
            into.add(p, be, weight(be));
        }

        BaseFinder finder = Modules.get(BaseFinder.class);
        List<Group> out = new ArrayList<>();
        for (Build b : builds) {
            if (b.score < minBlocks.i()) continue;
            // Integer midpoint of the box on X and Z; BaseFinder is queried at this column, and it
            // also feeds the area key.
            int mx = (b.x0 + b.x1) / 2, mz = (b.z0 + b.z1) / 2;
            // Grief evidence > floating containers > recent presence > layout
            String state = "Unclear", evidence = "Not enough clear condition evidence";
            String grief = finder.griefAt(mx, mz);
            // Number of members whose block directly beneath fails method_26215.
            int standing = supported(b.storage);
            boolean farm = finder.farmAt(mx, mz);
            if (grief != null) { state = "Griefed"; evidence = grief; }
            else if (!farm && b.storage.size() >= FLOAT_MIN && standing * 2 < b.storage.size()) {
                state = "Griefed"; evidence = "Containers left floating"; }
            else if (finder.liveAt(mx, mz)) { state = "Active"; evidence = "Someone was here just now"; }
            // Packs the midpoint's chunk X, the chunk-scale lowest Y and the chunk Z into one
            // long. The same key drives both the Look cache and the notify-once set, so Builds
            // that share a key share a Look and a single toast.
            long key = class_2338.method_10064(mx >> 4, b.y0 >> 4, mz >> 4);
            // Runs for every group whatever its state, because the redstone count is added to the
            // score as well as used for the evidence.
            Look look = look(key, b);
            if (state.equals("Unclear")) {
                if (look.water > 0 && !farm) evidence = "Water exposure; damage unconfirmed";
                else if (b.storage.size() >= INTACT_MIN && standing * 10 >= b.storage.size() * 9) {
                    state = "Likely intact"; evidence = "Connected layout, supported blocks"; }
            }
            // Adds 1 to each max so the box covers whole blocks, then applies method_1014(0.6).
            class_238 inflated = new class_238(b.x0, b.y0, b.z0, b.x1 + 1, b.y1 + 1, b.z1 + 1).method_1014(0.6);
            Group grp = new Group(inflated, b.storage, b.containers, b.hoppers, b.machines,
                    look.redstone, b.score + look.redstone, state, evidence);
            out.add(grp);
            // told.add runs before the declutter check, so a key whose toast was held back because
            // BaseFinder's view was near stays marked and never toasts later.
            if (notify.on() && told.add(key)
                    && !(BaseFinder.declutter() && finder.viewNear(mx >> 4, mz >> 4)))
                Toasts.ok("Base ESP", state + " - " + count(grp) + " at " + mx + " " + b.y0 + " " + mz);
        }
        // Sorts nearest first by squared distance from each box center; drawing and the Max Panels
        // cap both rely on this order.
        out.sort(Comparator.comparingDouble(g -> g.box().method_1005().method_1025(me)));
        groups = out;

        // Lit-container edges pre-baked each scan; the 3D pass only submits them
        litBefore = lit;
        lit = new IdentityHashMap<>();
        for (Group grp : out) lit.put(grp, makeLit(grp));
    }

    /**
     * Leaves out positions that StorageEsp reports while it is on, drops duplicate packed
     * positions, and then builds edges from the remaining set.
     */
    private Lit makeLit(Group grp) {
        StorageEsp se = Modules.get(StorageEsp.class);
        Set<Long> skip = se != null && se.on() ? se.positions() : Set.of();
        Set<Long> set = new HashSet<>();
        List<class_2338> blocks = new ArrayList<>();
        for (class_2338 p : grp.storage()) if (!skip.contains(p.method_10063()) && set.add(p.method_10063())) blocks.add(p);
        return new Lit(R3.edges(set), blocks);
    }

    /**
     * Looks in the current scan, then the previous one, and otherwise builds the outline and
     * stores it in lit so later frames reuse it.
     */
    private Lit litFor(Group grp) {
        Lit l = lit.get(grp);
        if (l == null) l = litBefore.get(grp);
        if (l == null) lit.put(grp, l = makeLit(grp));
        return l;
    }

    /**
     * Active and Likely intact share one color, Griefed has its own, and every other state falls
     * to the last.
     */
    private static int stateColor(Group grp) {
        return grp.state().equals("Active") || grp.state().equals("Likely intact") ? 0xFFB1D069
                : grp.state().equals("Griefed") ? 0xFF8A8F9C : 0xFFA3ACBE;
    }

    /**
     * Distance from p to the nearest point of box b, or 0 when p is inside. Each axis uses only
     * the positive gap below the minimum or above the maximum.
     */
    private static double boxDist(class_238 b, class_243 p) {
        double dx = Math.max(0, Math.max(b.field_1323 - p.field_1352, p.field_1352 - b.field_1320));
        double dy = Math.max(0, Math.max(b.field_1322 - p.field_1351, p.field_1351 - b.field_1325));
        double dz = Math.max(0, Math.max(b.field_1321 - p.field_1350, p.field_1350 - b.field_1324));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Declutter: base boxes on the focus set (HUD card tells the story); storage lit within reach. */
    private void drawDeclutter(R3 r) {
        BaseSites.Site site = Modules.get(BaseFinder.class).focusSite();
        List<Group> focusGroups = site == null ? List.of() : site.groups();
        int skipped = 0;
        if (box.on()) for (Group grp : focusGroups) {
            // Skips any box whose volume, grown by 2, contains the camera; the skips are counted
            // in boxesSkippedInside.
            if (grp.box().method_1014(2.0).method_1006(r.cam)) { skipped++; continue; }
            EspStyle.box(r, grp.box(), stateColor(grp) | 0xFF000000, true);
        }
        boxesSkippedInside = skipped;
        List<Group> shown = litContainers.is("Off") ? List.of()
                : litContainers.is("All") ? groups : focusGroups;
        for (Group grp : shown) {
            // Example: camera 30 blocks from the box edge is drawn; 50 is skipped.
            if (boxDist(grp.box(), r.cam) > 48) continue; // merged outline only when reachable
            Lit l = litFor(grp);
            r.edgeLines(l.edges(), BLOCK, 1.4f, true);
            if (containerFill.i() > 0)
                r.outline(l.blocks(), BLOCK, 1.4f, true,
                        EspStyle.fillAlpha(true, containerFill.i() / 40f), false, true);
        }
    }

    /**
     * Reuses the cached Look when it is younger than LOOK_MS. Otherwise it rescans the Build box
     * and stores a new Look stamped with now.
     */
    private Look look(long key, Build b) {
        long now = System.currentTimeMillis();
        Look old = looks.get(key);
        if (old != null && now - old.time < LOOK_MS) return old;
        int redstone = 0, water = 0;
        // Walks every position in the inclusive box; a 24-block span on each axis gives 25*25*25 =
        // 15625 reads, which is why results are cached.
        for (class_2338 p : class_2338.method_10094(b.x0, b.y0, b.z0, b.x1, b.y1, b.z1)) {
            class_2680 st = mc.field_1687.method_8320(p);
            if (BaseFinder.redstone(st.method_26204())) {
                redstone++;
                // The continue keeps a position counted as redstone from also being counted as
                // water.
                continue;
            }
            if (!st.method_26227().method_15769() && st.method_26227().method_15767(class_3486.field_15517)
                    && !st.method_26227().method_15771()) water++;
        }
        Look l = new Look(now, redstone, water);
        looks.put(key, l);
        return l;
    }

    /**
     * Reads the block directly below each member; the floating and intact rules in onTick use the
     * count.
     */
    private int supported(List<class_2338> storage) {
        int n = 0;
        for (class_2338 p : storage) if (!mc.field_1687.method_8320(p.method_10074()).method_26215()) n++;
        return n;
    }

    /**
     * Leaves out kinds with a zero count. A Group needs a score of at least 3, built from weights
     * of 2 or more, so at least one kind is always listed.
     */
    private static String count(Group g) {
        List<String> parts = new ArrayList<>();
        if (g.redstone() > 0) parts.add(g.redstone() + " redstone");
        if (g.containers() > 0) parts.add(g.containers() + " containers");
        if (g.hoppers() > 0) parts.add(g.hoppers() + " hoppers");
        if (g.machines() > 0) parts.add(g.machines() + " machines");
        return String.join(", ", parts);
    }

    @Override
    public void onRender3D(R3 r) {
        // The quad count before and after drawing gives fillQuads for this frame.
        int q0 = r.quadCount();
        if (BaseFinder.declutter()) drawDeclutter(r); else drawAll(r);
        fillQuads = r.quadCount() - q0;
    }

    /** Full draw: cluster volume plus a box per container. */
    private void drawAll(R3 r) {
        // The cluster box is drawn with kind null and each member block with kind container, and
        // the kind is reset for every group.
        boxesSkippedInside = 0;
        for (Group g : groups) {
            r.kind(null);
            if (box.on()) EspStyle.box(r, g.box(), BOX, true);
            r.kind("container");
            for (class_2338 p : g.storage()) {
                EspStyle.box(r, new class_238(p), BLOCK, true, true, 2f, 1f, true);
            }
        }
    }

    /**
     * Maps the box-corner key to {fade start ms, last seen ms}; cardAlpha fills it and the render
     * passes prune it.
     */
    private final Map<Long, long[]> shown = new HashMap<>();

    @Override public void onRender2D(class_332 graphics, class_9779 delta) {
        if (Hud.hidden()) return;
        long now = System.currentTimeMillis();
        // Under declutter no cards are drawn here, and the telemetry is cleared so it does not
        // show a stale frame.
        if (BaseFinder.declutter()) {
            cardsDrawn = 0; lastCards = List.of(); return;
        }
        if (!Modules.get(BaseFinder.class).on()) { alone(now); return; }
        Ui.begin(graphics);
        placed.clear();
        int n = 0;
        for (Group grp : groups) {
            // Only groups that project on screen count toward maxPanels, so a nearer off-screen
            // group does not use up a slot.
            if (n >= maxPanels.i()) break;
            class_243 c = grp.box().method_1005();
            float[] at = Ui.project(c);
            if (at == null) continue;
            n++;
            double dist = Math.sqrt(c.method_1025(mc.field_1724.method_73189()));
            card(graphics, grp, at[0], at[1], (int) dist, cardAlpha(grp, now, dist));
        }
        // Prunes entries unseen for more than 10 s, but only on frames whose clock falls in the
        // first 20 ms of each 5 s window, so some windows are skipped at low frame rates.
        if (now % 5000 < 20) shown.values().removeIf(v -> now - v[1] > 10_000);
        Ui.end(graphics);
        lastCards = new ArrayList<>(placed);
        cardsDrawn = n;
    }

    /** Fades 0->1 over 300ms on first sight; absences under 500ms don't restart the fade. */
    private float cardAlpha(Group grp, long now, double dist) {
        long key = class_2338.method_10064((int) grp.box().field_1323, (int) grp.box().field_1322, (int) grp.box().field_1321);
        long[] seen = shown.get(key);
        if (seen == null) shown.put(key, seen = new long[]{now, now});
        else if (now - seen[1] > 500) seen[0] = now;
        seen[1] = now;
        return Ui.ease((now - seen[0]) / 300f) * EspStyle.fade(dist);
    }

    /**
     * Used when BaseFinder is off. It skips projections within 24 px of any screen edge and hands
     * each card to Callouts under an "esp:" id built from the box corner.
     */
    private void alone(long now) {
        int n = 0;
        float W = Ui.W(), H = Ui.H();
        for (Group grp : groups) {
            if (n >= maxPanels.i()) break;
            class_243 c = grp.box().method_1005();
            float[] at = Ui.project(c);
            if (at == null || at[0] < 24 || at[0] > W - 24 || at[1] < 24 || at[1] > H - 24) continue;
            n++;
            double dist = Math.sqrt(c.method_1025(mc.field_1724.method_73189()));
            float alpha = cardAlpha(grp, now, dist);
            int col = stateColor(grp);
            String id = "esp:" + class_2338.method_10064((int) grp.box().field_1323, (int) grp.box().field_1322, (int) grp.box().field_1321);
            Callouts.submit(id, at[0], at[1], (float) -dist, col,
                    java.util.List.of(new Callouts.Form(3, 176, 92)),
                    (g, kind, x, y, w, h) -> {
                        // Multiplies the existing Ui.alpha rather than replacing it, so the fade
                        // combines with whatever alpha Callouts has set.
                        Ui.alpha *= alpha;
                        body(g, grp, x, y, w, h, (int) dist, col);
                    });
        }
        if (now % 5000 < 20) shown.values().removeIf(v -> now - v[1] > 10_000);
        // Callouts does the placement here, so no card rectangles are reported.
        lastCards = java.util.List.of();
        cardsDrawn = n;
    }

    private final List<float[]> placed = new ArrayList<>();

    private void card(class_332 graphics, Group grp, float px, float py, int dist, float alpha) {
        float w = 176, h = 92;
        // Places the card 18 px right of and 30 px above the anchor; at alpha 0 it sits 6 px lower
        // and slides up as the fade finishes.
        float x = px + 18, y = py - 30 - 6 * (1 - alpha);
        x = Math.max(4, Math.min(x, Ui.W() - w - 4));
        y = Math.max(4, Math.min(y, Ui.H() - h - 4));
        // Tries offsets in order and takes the first clamped spot that is free of earlier cards.
        // If none is free, the card stays at the first clamped spot and may overlap.
        float[][] tries = {{0, 0}, {0, -(h + 6)}, {0, (h + 6)}, {-(w + 8), 0}, {w + 8, 0}, {0, -2 * (h + 6)}, {0, 2 * (h + 6)}};
        for (float[] t : tries) {
            float tx = Math.max(4, Math.min(x + t[0], Ui.W() - w - 4));
            float ty = Math.max(4, Math.min(y + t[1], Ui.H() - h - 4));
            if (free(tx, ty, w, h)) { x = tx; y = ty; break; }
        }
        placed.add(new float[]{x, y, w, h});
        Ui.alpha = alpha;
        int col = grp.state().equals("Active") || grp.state().equals("Likely intact") ? 0xFFB1D069
                : grp.state().equals("Griefed") ? 0xFF8A8F9C : 0xFFA3ACBE;
        // Clamps the anchor into the card rectangle, so the leader line ends on the card edge
        // nearest the anchor.
        float ax = px < x ? x : px > x + w ? x + w : px, ay = py < y ? y : py > y + h ? y + h : py;
        leader(graphics, px, py, ax, ay, Ui.fade(Ui.BORDER, 1.6f));
        Ui.rr(graphics, px - 2, py - 2, 4, 4, 2, Ui.fade(col, 0.8f), 0);
        body(graphics, grp, x, y, w, h, dist, col);
        // Resets the global alpha so later drawing is not faded.
        Ui.alpha = 1f;
    }

    /**
     * Fixed layout for a 176 by 92 card; the group-count and evidence lines are trimmed by Ui.fit
     * to the inner width.
     */
    private void body(class_332 graphics, Group grp, float x, float y, float w, float h, int dist, int col) {
        Ui.card(graphics, x, y, w, h, col);
        Ui.text(graphics, "BASE ESP", x + 11, y + 6, 0xFF8A93A8, 0.8f, false);
        Ui.right(graphics, dist + "m", x + w - 9, y + 6, 0xFFA3ACBE, 0.85f, false);
        Ui.hline(graphics, x + 11, y + 19, w - 20, 0x24FFFFFF);
        Ui.text(graphics, grp.state(), x + 11, y + 28, col, 1.1f, false);
        Ui.right(graphics, grp.score() + " score", x + w - 9, y + 30, 0xFFA3ACBE, 0.85f, false);
        Ui.text(graphics, Ui.fit(count(grp), w - 20, 0.85f), x + 11, y + 53, 0xFFA3ACBE, 0.85f, false);
        Ui.text(graphics, Ui.fit(grp.evidence(), w - 20, 0.85f), x + 11, y + 74, 0xFFA3ACBE, 0.85f, false);
    }

    /**
     * Rectangles count as overlapping when they come within 4 px of each other on both axes.
     */
    private boolean free(float x, float y, float w, float h) {
        for (float[] r : placed)
            if (x < r[0] + r[2] + 4 && x + w + 4 > r[0] && y < r[1] + r[3] + 4 && y + h + 4 > r[1]) return false;
        return true;
    }

    private static void leader(class_332 graphics, float x1, float y1, float x2, float y2, int color) {
        Ui.line(graphics, x1, y1, x2, y2, 1f, color);
    }

    @Override
    public boolean groupsBoxes() { return true; }
}
