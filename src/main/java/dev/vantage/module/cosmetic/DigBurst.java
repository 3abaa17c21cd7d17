package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.core.Theme;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4066;
import net.minecraft.class_5819;
import net.minecraft.class_703;
import net.minecraft.class_7923;

/**
 * Breaking a block throws bits of that block's own texture and coloured dust out of the
 * face you broke it from, plus short spark streaks and an expanding ring on the broken
 * face. Ores throw more sparks in their own colour, so you can see in one glance what
 * the block was.
 */
public class DigBurst extends dev.vantage.core.Module {

    public final ModeSetting colour = add(Cos.mode());
    public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));
    public final NumberSetting amount = add(new NumberSetting("Amount",
        "Extra block shards per block", 10, 0, 30, 1).legacy(14));
    public final NumberSetting power = add(new NumberSetting("Power",
        "How fast the shards and sparks fly out (effect stops at 1.5)", 1.0, 0.3, 2.5, 0.1));
    public final BoolSetting sparkle = add(new BoolSetting("Ore sparkle",
        "Ores throw more sparks in their own colour", true));

    // test-safe telemetry
    public static int bursts;
    public static int spawned;
    public static int sparkles;
    public static int shardsMade;      // shards and dust handed to the particle engine
    public static int ringsMade;
    public static int failures;
    public static int sparksDrawn;
    public static int ringsDrawn;
    public static double maxShardSpeed;

    /** How much the pacing ladder shrank the burst on the last break, as percent
     *  (100 = full size). */
    public static int rateScaleX100 = 100;

    /** test-only: a fixed clock (0 = real time). */
    public static long testClock;

    /** Bounded pools: at most this many live sparks/rings, oldest dropped first. */
    private static final int MAX_SPARKS = 64;
    private static final int MAX_RINGS = 4;

    /** Break pacing. Anything above FULL_RATE breaks in a window scales the burst down. */
    private static final int RATE_MEMORY = 8;
    private static final long RATE_WINDOW_MS = 1000L;
    private static final double FULL_RATE = 2.0;
    private static final double MIN_SCALE = 0.25;
    /** Above this rate no ring spawns. */
    private static final double RING_MAX_RATE = 3.0;

    /** Power stops meaning more past this. */
    private static final double MAX_POWER = 1.5;

    // Shard physics: a rock thrown up and out. speed in blocks/tick.
    private static final double SHARD_SPEED_MIN = 0.07;
    private static final double SHARD_SPEED_MAX = 0.14;
    private static final double SHARD_SIDE = 0.025;       // sideways fan on the way out
    /** Ticks of flight a shard is sized for, so fit() scales it to the reach it still has. */
    private static final double SHARD_TRAVEL_TICKS = 15;
    private static final int SHARD_LIFE_MIN = 12;         // ticks
    private static final int SHARD_LIFE_MAX = 18;

    /** Dust crumble physics, speed in blocks/tick. */
    private static final double DUST_SPEED_MIN = 0.03;
    private static final double DUST_SPEED_MAX = 0.06;
    private static final double DUST_TRAVEL_TICKS = 20;
    /** Dust counts for ores and for plain blocks. */
    private static final int BASE_DUST = 6;
    private static final int BASE_DUST_PLAIN = 5;

    // Spark physics: the tool biting metal. Fixed counts, NOT amount-driven, because
    // they ARE the detail. Ores multiply it.
    private static final int BASE_SPARKS = 14;
    private static final double SPARK_SPEED_MIN = 2.0;    // blocks/s
    private static final double SPARK_SPEED_MAX = 3.5;
    private static final int SPARK_LIFE_MIN = 380;        // ms, short on purpose
    private static final int SPARK_LIFE_MAX = 560;
    private static final double SPARK_GRAVITY = 6.0;      // blocks/s^2 falling back down
    private static final double SPARK_TAIL_S = 0.09;

    /** A ring that expands and fades on the broken face. */
    private static final int RING_LIFE = 580;            // ms
    private static final double RING_FROM = 0.50;        // half-size at start
    private static final double RING_TO = 0.80;
    private static final double RING_BAND = 0.12;
    private static final float SPARK_HOLD = 0.30f;
    /** Rings hold solid for the first stretch of their life. */
    private static final float RING_HOLD = 0.35f;

    /** Line widths for the spark glow, spark core and ring stroke. */
    private static final float SPARK_GLOW_W = 5.5f, SPARK_CORE_W = 2.5f;
    private static final float RING_LINE_W = 5.5f;
    /** Alpha of the spark glow and the ring band; CORE_WHITE lightens the spark core. */
    private static final float SPARK_GLOW_A = 0.60f, RING_BAND_A = 0.50f;
    private static final float CORE_WHITE = 0.35f;

    /** Distance at which a ring reaches full strength. */
    private static final double RING_FADE_DIST = 1.6;

    // Spark ballistics are in blocks/s; shard/dust work in blocks/tick and travel
    // speed * TRAVEL_TICKS.
    /** Farthest a spark may travel over its life. */
    private static final double SPARK_MAX_TRAVEL = 1.5; // blocks
    /** Shards and sparks stop this short of the eye. */
    private static final double CAMERA_GAP = 0.9; // blocks
    /** Life multiplier in calm mode. */
    private static final double CALM_SLOWER = 1.3;

    /**
     * Velocities are in blocks/s, t0 and life in ms, and col already carries full alpha.
     */
    private record Spark(double x, double y, double z, float vx, float vy, float vz, long t0, int life, int col) {}
    /**
     * The normal is the face's axis as ints (one of them ±1), and fade stays between 0.3 and 1.
     */
    private record Ring(double x, double y, double z, int nx, int ny, int nz, long t0, int life, int col, float fade) {}

    private final ArrayDeque<Spark> sparks = new ArrayDeque<>();
    private final ArrayDeque<Ring> rings = new ArrayDeque<>();

    /** Recent break times for the pacing ladder. */
    private final long[] recent = new long[RATE_MEMORY];
    private int recentHead;

    /** Pending capture so BEGIN reads what the break will remove and END fires it (see begin/end). */
    private class_2338 pendingPos;
    private class_2680 pendingState;
    /** The face that was hit, captured at BEGIN while the crosshair target still exists. */
    private class_2350 pendingFace;

    public DigBurst() {
        super("Dig Burst", "Shards, sparks, dust and a ring fly out of the block face you break, ores in their own colour", Category.COSMETIC);
        beta();
    }

    /**
     * Returns the instance only while it is switched on, so callers can skip all work with one
     * null check.
     */
    public static DigBurst active() { DigBurst d = Modules.get(DigBurst.class); return (d != null && d.on()) ? d : null; }

    /**
     * A testClock of 0 means real time, so a test cannot pin the clock at exactly 0.
     */
    private static long now() { return testClock != 0 ? testClock : System.currentTimeMillis(); }

    /**
     * Clearing on disable, world leave and dimension change stops sparks, rings or a pending
     * capture from one world being drawn or fired in another.
     */
    @Override protected void onDisable() { clear(); }
    @Override public void onLeaveWorld() { clear(); }
    @Override public void onDimensionChange() { clear(); }

    private void clear() {
        sparks.clear();
        rings.clear();
        pendingPos = null;
        pendingState = null;
        pendingFace = null;
        Arrays.fill(recent, 0L);
        // Only the draw counters reset here; the other static counters keep adding up across
        // clears.
        ringsDrawn = sparksDrawn = 0;
    }

    public void resetForTest() { clear(); }
    public int liveSparks() { return sparks.size(); }
    public int liveRings() { return rings.size(); }

    /**
     * BEGIN: capture the state, pos and hit face of a breakable block now, while it still
     * stands; the burst fires in {@link #end} if the break completes.
     */
    public void begin(class_2338 pos) {
        // Cleared first so a begin that returns early or throws never leaves an older capture for
        // end to fire.
        pendingPos = null; pendingState = null; pendingFace = null;
        try {
            if (mc.field_1687 == null || mc.field_1724 == null) return;
            class_2680 st = mc.field_1687.method_8320(pos);
            // Rejects the empty state and any block whose value here is negative, so only
            // breakable blocks are captured.
            if (st.method_26215() || st.method_26214(mc.field_1687, pos) < 0) return;
            pendingPos = pos.method_10062(); pendingState = st;
            // The face is kept only when the crosshair target is this exact pos; otherwise it
            // stays null and burst falls back to the face toward the eye.
            if (mc.field_1765 instanceof class_3965 bh && bh.method_17777().equals(pos))
                pendingFace = bh.method_17780();
        } catch (Throwable t) { failures++; pendingPos = null; pendingState = null; pendingFace = null; }
    }

    /** END: if the break completed use the pending capture, else drop it. */
    public void end(boolean broke) {
        // Taken and cleared before firing, so each capture fires at most once, even if burst
        // throws.
        class_2338 p = pendingPos; class_2680 s = pendingState;
        class_2350 f = pendingFace;
        pendingPos = null; pendingState = null; pendingFace = null;
        try { if (broke && p != null) broke(p, s, f); } catch (Throwable t) { failures++; }
    }

    /**
     * With no face, burst picks the face pointing toward the eye.
     */
    public void broke(class_2338 pos, class_2680 st) { broke(pos, st, null); }

    /** Spawn the burst at a block that just broke. */
    public void broke(class_2338 pos, class_2680 st, class_2350 face) {
        // Every failure is counted and swallowed; nothing is thrown back to the caller.
        try { burst(pos, st, face); } catch (Throwable t) { failures++; }
    }

    private void burst(class_2338 pos, class_2680 st, class_2350 face) {
        if (mc.field_1687 == null || mc.field_1724 == null || st == null) return;

        long now = now();
        double cx = pos.method_10263() + 0.5, cy = pos.method_10264() + 0.5, cz = pos.method_10260() + 0.5;
        // Without a hit face, use the face pointing toward the eye.
        class_243 eye = mc.field_1724.method_33571();
        if (face == null) face = class_2350.method_10142(eye.field_1352 - cx, eye.field_1351 - cy, eye.field_1350 - cz);
        int nx = face.method_10148(), ny = face.method_10164(), nz = face.method_10165();

        // Tangent axes for fanning shards across that face. Derived from the axis, not from
        // world up: on a floor/ceiling there is no up to correlate with.
        int[] ax = axes(nx, ny, nz);
        int ux = ax[0], uy = ax[1], uz = ax[2], vx = ax[3], vy = ax[4], vz = ax[5];

        // Origin on the broken face.
        double fx = cx + nx * 0.5, fy = cy + ny * 0.5, fz = cz + nz * 0.5;

        // Reach: distance from the face to the eye, less the camera gap.
        double dist = Math.sqrt((eye.field_1352 - fx) * (eye.field_1352 - fx) + (eye.field_1351 - fy) * (eye.field_1351 - fy) + (eye.field_1350 - fz) * (eye.field_1350 - fz));
        // Clamped at 0 when the eye is closer than the gap. Example: dist 2.5 gives reach 1.6.
        double reach = Math.max(0, dist - CAMERA_GAP);

        class_5819 rnd = mc.field_1687.field_9229;
        // The slider goes to 2.5, but anything above 1.5 acts as 1.5.
        double pw = Math.min(power.get().doubleValue(), MAX_POWER);

        // Pacing ladder, computed FIRST so the rate scales every particle count below.
        recent[recentHead] = now;
        // Circular buffer of 8 stamps; each break overwrites the oldest.
        recentHead = (recentHead + 1) % RATE_MEMORY;
        int rate = 0;
        // The current break is always counted, so rate is at least 1 and at most 8. Stamps later
        // than now are skipped. Zeroed slots only count if now is within 1000 of 0.
        for (long t : recent) if (now - t >= 0 && now - t <= RATE_WINDOW_MS) rate++;
        // Example: 4 breaks in the window give k = 2/4 = 0.5 (rateScaleX100 50). At the cap of 8,
        // 2/8 is exactly MIN_SCALE.
        double k = rate <= FULL_RATE ? 1.0 : Math.max(MIN_SCALE, FULL_RATE / rate);
        rateScaleX100 = (int) Math.round(k * 100);

        // Block shards use the block's own texture; ores get sparks and dust in their own colour.
        int ore = sparkle.on() ? oreColour(st) : 0;
        // Alpha is masked off here and set to full when sparks and rings are stored.
        int col = (ore != 0 ? ore : Cos.pick(colour, manual)) & 0xFFFFFF;

        // Shard count from Amount, scaled by the pacing ladder and the particle setting.
        int n = amount.i() > 0 ? Math.max(1, (int) Math.round(amount.i() * k)) : 0;
        if (n > 0) n = Cos.calmCount(n);
        class_4066 ps = mc.field_1690.method_42475().method_41753();
        if (ps == class_4066.field_18199) n = 0;
        else if (ps == class_4066.field_18198) n = n / 2;
        // Reset per burst so the value describes this break only.
        maxShardSpeed = 0;

        // Chunky shards flying out of the face.
        throwParticles(new class_2388(class_2398.field_11217, st), n, fx, fy, fz, nx, ny, nz, ux, uy, uz, vx, vy, vz,
            SHARD_SPEED_MIN * pw, SHARD_SPEED_MAX * pw, SHARD_SIDE * pw, SHARD_LIFE_MIN, SHARD_LIFE_MAX,
            reach, SHARD_TRAVEL_TICKS);
        spawned += n;

        // Block dust: the crumble, in the ore colour or the chosen colour. Skipped on minimal particles.
        if (ps != class_4066.field_18199) {
            // Ores get 6 dust and plain blocks 5, scaled by k but never below 1 before
            // Cos.calmCount.
            int d = Cos.calmCount(Math.max(1, (int) Math.round((ore != 0 ? BASE_DUST : BASE_DUST_PLAIN) * k)));
            class_2390 dust = new class_2390(col, Cos.calm() ? 0.8f : 1.0f);
            // maxShardSpeed tracks shards only, so keep it across the dust throw.
            double saved = maxShardSpeed;
            throwParticles(dust, d, fx, fy, fz, nx, ny, nz, ux, uy, uz, vx, vy, vz,
                DUST_SPEED_MIN * pw, DUST_SPEED_MAX * pw, SHARD_SIDE * 0.5 * pw,
                12, 22, reach, DUST_TRAVEL_TICKS);
            maxShardSpeed = saved;
        }

        // Sparks baseline = the tool biting metal; ore * 1.5 adds the payoff. Drawn as streaks.
        int baseSparks = Cos.calmCount(Math.max(1, (int) Math.round(BASE_SPARKS * k * (ore != 0 ? 1.5 : 1.0))));
        double calmLife = Cos.calm() ? CALM_SLOWER : 1.0;
        // Scale spark speed so the fastest, longest-lived spark fits the reach.
        double sparkFit = fit(reach, SPARK_SPEED_MAX * pw * SPARK_LIFE_MAX * calmLife / 1000.0);
        for (int i = 0; i < baseSparks; i++) {
            double a = rnd.method_43058() * 2 - 1;
            double b = rnd.method_43058() * 2 - 1;
            double dx = nx + ux * a * 0.7 + vx * b * 0.7;
            double dy = ny + uy * a * 0.7 + vy * b * 0.7;
            double dz = nz + uz * a * 0.7 + vz * b * 0.7;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double sa = (rnd.method_43058() - 0.5) * 0.6;
            double sb = (rnd.method_43058() - 0.5) * 0.6;
            // 380 to 560 ms, stretched by 1.3 in calm mode (up to 728 ms). It is never below 380,
            // so the division below is safe.
            int life = (int) ((SPARK_LIFE_MIN + rnd.method_43048(SPARK_LIFE_MAX - SPARK_LIFE_MIN + 1)) * calmLife);
            double speed = (SPARK_SPEED_MIN + rnd.method_43058() * (SPARK_SPEED_MAX - SPARK_SPEED_MIN)) * pw * sparkFit;
            // Cap so a spark never travels past SPARK_MAX_TRAVEL over its life.
            speed = Math.min(speed, SPARK_MAX_TRAVEL * 1000.0 / life);
            // len is at least 1, because the normal part is ±1 and the tangent axes lie across it.
            double sp = speed / len;
            // The pool holds at most 64; the oldest spark is dropped to make room.
            if (sparks.size() >= MAX_SPARKS) sparks.pollFirst();
            sparks.add(new Spark(fx + ux * sa + vx * sb, fy + uy * sa + vy * sb, fz + uz * sa + vz * sb,
                (float) (dx * sp), (float) (dy * sp), (float) (dz * sp), now, life, col | 0xFF000000));
        }
        // Counts sparks only when the block was an ore.
        if (ore != 0) sparkles += baseSparks;

        // Ring on the broken face, skipped when breaking fast.
        if (rate <= RING_MAX_RATE) {
            // Example: dist 1.1 gives fade 0.5. At dist 0.6 or less it is held at 0.3, and from
            // 1.6 on it is 1.
            float fade = (float) Math.max(0.3, Math.min(1.0, (dist - 0.6) / 1.0));
            if (rings.size() >= MAX_RINGS) rings.pollFirst();
            // Lifted 0.03 along the normal so the ring sits just off the face plane.
            rings.add(new Ring(fx + nx * 0.03, fy + ny * 0.03, fz + nz * 0.03, nx, ny, nz,
                now, (int) (RING_LIFE * calmLife), col | 0xFF000000, fade));
            ringsMade++;
        }
        bursts++;
    }

    /** Tangent axes for a broken face, from its outward normal. */
    private static int[] axes(int nx, int ny, int nz) {
        // Each pair of axes lies across the normal, so a face with one nonzero component gets two
        // tangents within its plane.
        if (nx != 0) return new int[]{0, 1, 0, 0, 0, 1};
        if (ny != 0) return new int[]{1, 0, 0, 0, 0, 1};
        return new int[]{1, 0, 0, 0, 1, 0};
    }

    /** Speed factor that keeps a particle's travel within the reach: 1.0 when it already
     *  fits, never below 0.1. */
    private static double fit(double reach, double travel) {
        // Example: reach 0.5 and travel 2.1 give 0.24. Zero reach gives the 0.1 floor.
        if (travel <= 0) return 1.0;
        if (reach <= 0) return 0.1;
        return Math.max(0.1, Math.min(1.0, reach / travel));
    }

    /** Throw a batch of particles out of the face, each with an independent random spread. */
    private void throwParticles(class_2394 opt, int n,
                                double fx, double fy, double fz,
                                int nx, int ny, int nz, int ux, int uy, int uz, int vx, int vy, int vz,
                                double vMin, double vMax, double side, int lifeMin, int lifeMax,
                                double reach, double travelTicks) {
        class_5819 rnd = mc.field_1687.field_9229;
        // Scale speeds so the particles stay within the reach.
        double f = fit(reach, vMax * travelTicks);
        for (int i = 0; i < n; i++) {
            double a = rnd.method_43058() - 0.5, b = rnd.method_43058() - 0.5;
            double out = (vMin + rnd.method_43058() * (vMax - vMin)) * f;
            double sa = (rnd.method_43058() - 0.5) * 2 * side * f;
            double sb = (rnd.method_43058() - 0.5) * 2 * side * f;
            // Spawned at rest, 0.05 behind the face and within ±0.4 of its centre along each
            // tangent. The real velocity is set below.
            class_703 p = mc.field_1713.method_3056(opt,
                fx - nx * 0.05 + ux * a * 0.8 + vx * b * 0.8,
                fy - ny * 0.05 + uy * a * 0.8 + vy * b * 0.8,
                fz - nz * 0.05 + uz * a * 0.8 + vz * b * 0.8,
                0, 0, 0);
            // Only particles that were actually created are counted and tracked.
            if (p != null) {
                // The extra 0.015 on y gives every particle a slight upward lift.
                p.method_34753(nx * out + ux * sa + vx * sb, ny * out + uy * sa + vy * sb + 0.015, nz * out + uz * sa + vz * sb);
                p.method_3077(lifeMin + rnd.method_43048(lifeMax - lifeMin + 1));
                shardsMade++;
                if (out > maxShardSpeed) maxShardSpeed = out;
            }
        }
    }

    @Override
    public void onRender3D(R3 r) {
        // With nothing live, the draw counters still drop to 0.
        if (sparks.isEmpty() && rings.isEmpty()) { ringsDrawn = sparksDrawn = 0; return; }
        long now = now();
        // Entries stamped after now are dropped as well as expired ones, so tNow is never negative
        // and lifeT stays below 1.
        sparks.removeIf(p -> now < p.t0 || now - p.t0 >= p.life);
        rings.removeIf(p -> now < p.t0 || now - p.t0 >= p.life);

        float calmA = Cos.calmAlpha();
        int drawnS = 0;
        // Sparks: motion-stretched streaks from the tail point to the head, drawn as a
        // coloured glow under a near-white core.
        for (Spark s : sparks) {
            double tNow = (now - s.t0) / 1000.0;
            double lifeT = (double) (now - s.t0) / (double) s.life;
            // The streak runs from the spot 0.09 s ago to the spot now; near the start that
            // earlier time is held at 0, so the streak is shorter.
            double ts = Math.max(0, tNow - SPARK_TAIL_S);
            // Example: at 0.5 s gravity has pulled a spark down 0.5 * 6 * 0.25 = 0.75 blocks.
            double gy0 = -0.5 * SPARK_GRAVITY * ts * ts, gy1 = -0.5 * SPARK_GRAVITY * tNow * tNow;
            float a = hold(lifeT, SPARK_HOLD, 0.9) * calmA;
            double hx = s.x + s.vx * ts, hy = s.y + s.vy * ts + gy0, hz = s.z + s.vz * ts;
            double tx = s.x + s.vx * tNow, ty = s.y + s.vy * tNow + gy1, tz = s.z + s.vz * tNow;
            // coloured glow
            r.line(hx, hy, hz, tx, ty, tz, Colors.fade(s.col, a * SPARK_GLOW_A), SPARK_GLOW_W, false);
            // the hot CORE, lightened toward white
            r.line(hx, hy, hz, tx, ty, tz, Colors.fade(Colors.lighten(s.col, CORE_WHITE), a), SPARK_CORE_W, false);
            drawnS++;
        }
        // Ring on the broken face: a square stroke that grows (half-size 0.5 -> 0.8) and fades.
        int drawnR = 0;
        for (Ring g : rings) {
            double lifeT = (double) (now - g.t0) / (double) g.life;
            float e = Cos.out((float) lifeT);
            // Half-size 0.5 starts the ring at the edge of the face; the inner square is 0.12
            // smaller.
            double h = RING_FROM + (RING_TO - RING_FROM) * e;
            double hi = h - RING_BAND;
            float a = hold((float) lifeT, RING_HOLD, 1.4) * calmA * g.fade;
            int line = Colors.fade(g.col, a);
            int band = Colors.fade(g.col, a * RING_BAND_A);
            // Ring plane from the tangent axes of the broken face.
            int[] ax = axes(g.nx, g.ny, g.nz);
            // Corners go around the square in order, so each consecutive pair is an edge.
            double[] cu = {-1, 1, 1, -1}, cv = {-1, -1, 1, 1};
            double[] o = new double[12], in = new double[12];
            for (int i = 0; i < 4; i++) {
                o[i*3]   = g.x + (ax[0]*cu[i] + ax[3]*cv[i]) * h;
                o[i*3+1] = g.y + (ax[1]*cu[i] + ax[4]*cv[i]) * h;
                o[i*3+2] = g.z + (ax[2]*cu[i] + ax[5]*cv[i]) * h;
                in[i*3]   = g.x + (ax[0]*cu[i] + ax[3]*cv[i]) * hi;
                in[i*3+1] = g.y + (ax[1]*cu[i] + ax[4]*cv[i]) * hi;
                in[i*3+2] = g.z + (ax[2]*cu[i] + ax[5]*cv[i]) * hi;
            }
            for (int i = 0; i < 4; i++) {
                // The same as (i + 1) % 4 for these indices.
                int j = (i + 1) & 3; // next corner, wrapping back to 0
                r.line(o[i*3], o[i*3+1], o[i*3+2], o[j*3], o[j*3+1], o[j*3+2], line, RING_LINE_W, false);
                // thin band between the outer and inner square so it reads as a stroke, not a hairline
                r.quad(band, false,
                    (float) o[i*3], (float) o[i*3+1], (float) o[i*3+2],
                    (float) o[j*3], (float) o[j*3+1], (float) o[j*3+2],
                    (float) in[j*3], (float) in[j*3+1], (float) in[j*3+2],
                    (float) in[i*3], (float) in[i*3+1], (float) in[i*3+2]);
            }
            drawnR++;
        }
        sparksDrawn = drawnS;
        ringsDrawn = drawnR;
    }

    /** Hold full until `hold` life-fraction, then fall to 0 with the given exponent. */
    private static float hold(double lifeT, float hold, double power) {
        if (lifeT <= hold) return 1f;
        // Example: lifeT 0.65 with hold 0.3 gives 0.5^0.9, about 0.54. Past the end of life it
        // clamps to 0.
        return (float) Math.pow(Math.max(0, 1 - (lifeT - hold) / (1 - hold)), power);
    }

    /** Ore block -> spark colour. 0 = not an ore (sparks fall back to the chosen colour). */
    static int oreColour(class_2680 st) {
        // The checks below run in order and the first match wins. An ore id with none of these
        // words gets the theme accent.
        String id = class_7923.field_41175.method_10221(st.method_26204()).method_12832();
        // Only ore blocks, ancient debris and budding amethyst count.
        boolean ore = id.endsWith("_ore") || id.equals("ancient_debris") || id.equals("budding_amethyst");
        if (!ore) return 0;
        if (id.contains("coal")) return 0x9A9AAA;
        if (id.contains("iron")) return 0xEBC9A0;
        if (id.contains("copper")) return 0xE8905C;
        if (id.contains("gold")) return 0xFFD84A;
        if (id.contains("redstone")) return 0xFF3535;
        if (id.contains("lapis")) return 0x4A78FF;
        if (id.contains("diamond")) return 0x55F0E4;
        if (id.contains("emerald")) return 0x3DE070;
        if (id.contains("quartz")) return 0xF4EFE6;
        if (id.contains("debris")) return 0xB07A60;
        if (id.contains("amethyst")) return 0xB885FF;
        return Theme.accent() & 0xFFFFFF;
    }
}
