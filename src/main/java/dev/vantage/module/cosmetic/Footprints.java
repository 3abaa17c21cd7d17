package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;

import net.minecraft.class_1657;
import net.minecraft.class_243;

/** Lays down a glowing trail as you walk, a ribbon on the ground that fades
    behind you.

    <p>Consecutive spots are joined with flat quads whose ends are mitred
    against the direction of travel, so the ribbon bends around corners as one
    continuous path. It is drawn in four layers: a dark contrast layer, two
    layers in the chosen colour, and a narrow light core.

    <p>Spots are only laid on the ground; a jump, a big gap, a sharp turn or a
    large height change starts a new run. */
public class Footprints extends Module {

    public final ModeSetting colour = add(Cos.mode());
    public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));
    public final NumberSetting duration = add(new NumberSetting("Duration", "Seconds until the trail is gone", 2.0, 0.5,
            6.0, 0.1).legacy(3));
    public final NumberSetting width = add(new NumberSetting("Width", "How wide the glow is, in blocks", 0.35, 0.15,
            0.8, 0.05));

    /** Spots recorded, segments drawn, breaks between runs, and how many
        connected segments the trail currently holds. */
    public static int placed, drawn, breaks, segs;

    // A spot every 0.3 blocks walked.
    private static final double SPACING = 0.3;
    private static final int MAX_PTS = 160;
    /** Lift above the sampled foot so the ribbon does not z-fight the block it
        is printed on. */
    private static final double LIFT = 0.03;
    /** Trail is continuous within this many blocks of height. */
    private static final double MAX_DY = 0.6;
    /** A gap wider than this between samples is not joined up. */
    private static final double MAX_GAP = 1.0;

    /** Airborne ticks tolerated before motion counts as a jump. Walking over a
        small rise can lift the feet for a tick or two, and that keeps its
        trail. */
    private static final int AIR_BREAK = 3;

    /** A turn sharper than this cuts the ribbon instead of joining it. */
    private static final double MIN_TURN_DOT = 0.2;

    /** Movement shorter than this leaves no new spot. */
    private static final double MIN_MOVE = 0.02;
    /** Width per layer: contrast, fill, inner fill, core. */
    private static final float[] LAYER_W = {0.55f, 1.0f, 0.6f, 0.26f};
    /** Peak opacity per layer. The core is the brightest. */
    private static final float[] LAYER_A = {0.16f, 0.14f, 0.22f, 0.85f};
    /** Dark colour for the contrast layer, regardless of the trail's colour. */
    private static final int DARK = 0xFF101018;

    private static final class Pt {
        final double x, y, z;
        final long t0;
        /** Normal at this spot, mitred between the segments that meet here,
            and the heading that arrived here. */
        double nx, nz, dx, dz;
        boolean start; // first spot of a run: no connector behind it
        /** Width factor, so a run starts narrow. */
        float wf = 1;
        // Position of this spot within its run.
        int idx;
        boolean hasDir;
        Pt(double x, double y, double z, long t0) {
            this.x = x; this.y = y; this.z = z; this.t0 = t0;
        }
    }

    private final ArrayDeque<Pt> pts = new ArrayDeque<>();
    // Last tick's position, and the distance walked since the last spot.
    private double lastX, lastZ, since;
    private int air;
    private boolean have, brk = true;
    /** The ribbon may be continued from the last spot to the smooth player
        position in the render frame. */
    private boolean headOk;

    public Footprints() {
        super("Footprints", "A soft glowing trail on the ground behind you", Category.COSMETIC);
        beta();
    }

    @Override protected void onDisable() { reset(); }
    @Override public void onLeaveWorld() { reset(); }
    @Override public void onDimensionChange() { reset(); }

    private void reset() {
        pts.clear();
        have = false;
        brk = true;
        headOk = false;
        since = 0;
        air = 0;
        segs = 0;
    }

    @Override
    public void onTick() {
        class_1657 p = mc.field_1724;
        if (p == null) return;

        // Sample movement every tick; spacing is measured in distance walked.
        double dx = p.method_23317() - lastX, dz = p.method_23321() - lastZ;
        // The delta uses last tick's position before it is overwritten; lastX starts at 0, so the
        // first delta after a reset is meaningless and is skipped below.
        lastX = p.method_23317(); lastZ = p.method_23321();

        long now = System.currentTimeMillis();
        // Expiry runs every tick, so the trail fades even while the player stands still.
        expire(now);

        // The first tick has no previous sample to measure against.
        if (!have) { have = true; return; }

        double moved = Math.sqrt(dx * dx + dz * dz);

        // Airborne ticks are counted rather than tested immediately, so a
        // short lift of the feet does not break the trail.
        air = p.method_24828() ? 0 : air + 1;

        // No trail while in water, swimming, riding, flying, crouching,
        // spectating or invisible.
        boolean bad = p.method_5799() || p.method_5869() || p.method_5681()
                || p.method_5765() || p.method_31549().field_7479
                || p.method_18276() || p.method_7325() || p.method_5767();
        // Too long in the air or too far in one tick cuts the trail.
        if (bad || air > AIR_BREAK || moved > MAX_GAP) { brk = true; since = 0; headOk = false; return; }

        // In the air no spot is laid, so the trail stops under the feet and
        // resumes on landing.
        if (!p.method_24828()) { headOk = false; return; }
        // Tiny moves add nothing to since, so standing still never triggers a spot.
        if (moved < MIN_MOVE) return; // standing still: no new ground

        since += moved;
        // After a break the first spot is laid at once; otherwise one every 0.3 blocks walked. At
        // 0.12 per tick that is every third tick, and any overshoot is dropped when since resets.
        if (brk || since >= SPACING) store(p);
        else headOk = true;
    }

    /** Quieter glow and smaller prints under reduced motion. */
    public static float alphaScale() { return Cos.calmAlpha(); }
    public static double sizeScale() { return Cos.calm() ? 0.8 : 1.0; }

    private void store(class_1657 p) {
        since = 0;
        // Lift so the ribbon does not z-fight the block.
        double x = p.method_23317(), y = p.method_23318() + LIFT, z = p.method_23321();

        Pt last = pts.peekLast();
        Pt n = new Pt(x, y, z, System.currentTimeMillis());

        // Whether this spot continues the run: not after a break, not across
        // too big a step or height change, and not around too sharp a turn.
        boolean join = last != null && !brk;
        double ex = 0, ez = 0;
        if (join) {
            double ax = x - last.x, az = z - last.z;
            double len = Math.sqrt(ax * ax + az * az);
            // A near-zero length would divide by zero when normalised; a long or steep step is
            // left unjoined.
            if (len < 1e-4 || len > MAX_GAP || Math.abs(y - last.y) > MAX_DY) join = false;
            else {
                // Unit heading. MIN_TURN_DOT 0.2 cuts turns sharper than about 78°.
                ex = ax / len; ez = az / len;
                // A sharp turn would stretch the mitre into a spike; start a
                // new run instead.
                if (last.hasDir && last.dx * ex + last.dz * ez < MIN_TURN_DOT) join = false;
            }
        }

        if (join) {
            // Mitre the previous spot against this heading so the ribbon bends
            // instead of opening up.
            double onx = -ez, onz = ex;
            if (last.hasDir) {
                // Sum of the incoming and outgoing normals, normalised, gives the mitre direction.
                double mx = -last.dz + onx, mz = last.dx + onz;
                double ml = Math.sqrt(mx * mx + mz * mz);
                mx /= ml; mz /= ml;
                // Dividing by the cosine of the half-angle keeps the ribbon's width constant
                // around the bend. A 60° turn gives 1/0.866 ≈ 1.15; the 0.6 floor caps the stretch
                // at about 1.67.
                double cos = Math.max(0.6, mx * onx + mz * onz);
                last.nx = (mx / cos); last.nz = (mz / cos);
            } else { last.nx = onx; last.nz = onz; }

            // The new spot keeps its own perpendicular until the next spot mitres it.
            n.dx = ex; n.dz = ez; n.nx = onx; n.nz = onz; n.hasDir = true;
            n.idx = last.idx + 1;
            // The second spot of a run is a little narrower, so the run widens in.
            n.wf = n.idx == 1 ? 0.75f : 1f;
        } else {
            n.start = true;
            // Widths go 0.4, then 0.75, then 1 from the third spot on.
            n.wf = 0.4f; // a run starts narrow
            // The very first spot after a reset is not counted as a break.
            if (last != null) breaks++;
        }
        brk = false;
        headOk = true;

        // Capped at 160 spots, about 48 blocks at 0.3 spacing; the oldest goes first.
        if (pts.size() >= MAX_PTS) pts.pollFirst();
        pts.addLast(n);
        placed++;
        count();
    }

    /** Drop spots whose duration has elapsed. */
    private void expire(long now) {
        double life = duration.get().doubleValue() * 1000;
        while (!pts.isEmpty() && now - pts.peekFirst().t0 > life) pts.pollFirst();
        count();
    }

    /** Number of connectors: every spot except the start of a run has one
        behind it. */
    private void count() {
        int n = 0;
        for (Pt q : pts) if (!q.start) n++;
        segs = n;
    }

    /** Eases out with age, scaled down under reduced motion. */
    private static float fade(long now, long t, double life) {
        // Age as a fraction of life, clamped 0..1; halfway through, the fade is 0.5^1.4 ≈ 0.38.
        float k = (float) Math.max(0, Math.min(1, (now - t) / life));
        return (float) Math.pow(1 - k, 1.4) * alphaScale();
    }

    @Override
    public void onRender3D(R3 r) {
        if (pts.isEmpty() || mc.field_1724 == null) return;
        long now = System.currentTimeMillis();
        double life = duration.get().doubleValue() * 1000;
        // Frames can run between ticks, so expiry is repeated here and may empty the trail.
        expire(now);
        if (pts.isEmpty()) return;

        // Alpha is forced full so the per-layer fade alone sets it. The core colour is 35% of the
        // way to white.
        int base = Cos.pick(colour, manual) | 0xFF000000;
        int light = Colors.mix(base, 0xFFFFFFFF, 0.35f) | 0xFF000000;
        // Half-width per side: 0.35 gives 0.175, or 0.14 under reduced motion.
        double full = width.get().doubleValue() * sizeScale() * 0.5;

        // Where the player is right now, beyond the last laid spot. The extra
        // segment keeps the trail reaching the player between ticks.
        Pt last = pts.peekLast();
        boolean head = false;
        double hx = 0, hy = 0, hz = 0, hnx = 0, hnz = 0;
        if (headOk) {
            class_243 q = mc.field_1724.method_30950(r.partial);
            double ax = q.field_1352 - last.x, az = q.field_1350 - last.z;
            double len = Math.sqrt(ax * ax + az * az);
            hy = q.field_1351 + LIFT;
            // The head segment is only drawn if it is short and level enough and runs forward
            // along the last heading, so it never folds back.
            if (len > 0.03 && len < MAX_GAP && Math.abs(hy - last.y) < MAX_DY
                    && (!last.hasDir || ax * last.dx + az * last.dz > 0)) {
                head = true; hx = q.field_1352; hz = q.field_1350;
                // With no heading yet, the perpendicular of the head segment itself is used.
                hnx = last.hasDir ? last.nx : -az / len;
                hnz = last.hasDir ? last.nz : ax / len;
            }
        }
        // The extra segment fades with the newest real spot.
        float headA = fade(now, last.t0, life);

        // Each layer is a full ribbon pass at its own width and alpha. Layer 0
        // is the dark contrast under everything.
        for (int layer = 0; layer < LAYER_W.length; layer++) {
            // Layer 0 is dark, layer 3 the light core, and the middle two the base colour.
            int col = layer == 0 ? DARK : (layer == 3 ? light : base);
            double hw = full * LAYER_W[layer];

            // Each spot carries the normal shared by the segments on both sides.
            Pt prev = null;
            for (Pt q : pts) {
                // A run's first spot has no connector behind it, so no band bridges two runs.
                if (prev != null && !q.start) {
                    // A segment fades by the midpoint of its two spots' times.
                    float a = fade(now, (prev.t0 + q.t0) / 2, life);
                    if (a > 0.01f) {
                        band(r, Colors.fade(col, a * LAYER_A[layer]),
                                prev.x, prev.y, prev.z, prev.nx * hw * prev.wf, prev.nz * hw * prev.wf,
                                q.x, q.y, q.z, q.nx * hw * q.wf, q.nz * hw * q.wf);
                        // Counted on the core layer only, so each segment counts once.
                        if (layer == 3) drawn++;
                    }
                }
                prev = q;
            }

            if (head && headA > 0.01f) {
                band(r, Colors.fade(col, headA * LAYER_A[layer]),
                        last.x, last.y, last.z, hnx * hw * last.wf, hnz * hw * last.wf,
                        hx, hy, hz, hnx * hw, hnz * hw);
                if (layer == 3) drawn++;
            }
        }
    }

    /** Flat quad between two points, each end spread along its own normal. */
    private static void band(R3 r, int color,
                             double ax, double ay, double az, double anx, double anz,
                             double bx, double by, double bz, double bnx, double bnz) {
        // Corners go a-, a+, b+, b- around the outline, so the quad never self-crosses.
        r.quad(color, false,
                (float) (ax - anx), (float) ay, (float) (az - anz),
                (float) (ax + anx), (float) ay, (float) (az + anz),
                (float) (bx + bnx), (float) by, (float) (bz + bnz),
                (float) (bx - bnx), (float) by, (float) (bz - bnz));
    }
}
