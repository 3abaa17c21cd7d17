package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Theme;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_746;

import org.joml.Vector3fc;

/**
 * Orbs — glowing motes drifting around the player: they bounce off blocks, trail
 * a ribbon of light behind them, and shed sparks.
 */
public class Orbs extends dev.vantage.core.Module {

    public final ModeSetting  style      = add(new ModeSetting("Style",
            "Comet: long ribbon; Ember: embers rise off it; Plasma: pulsing core with a twin ribbon",
            "Comet", "Comet", "Ember", "Plasma"));
    public final ModeSetting  look       = add(new ModeSetting("Colour", "Orb colour",
            "Comet", "Comet", "Fire", "Rainbow", "Accent", "Ice", "Pink", "Violet"));
    public final BoolSetting  shift      = add(new BoolSetting("Colour shift", "The colour slowly wanders around its hue", false));
    public final NumberSetting count     = add(new NumberSetting("Count", "How many orbs", 5, 1, 32, 1));
    public final NumberSetting size      = add(new NumberSetting("Size", "Orb radius in blocks", 0.30, 0.1, 1.0, 0.05));
    public final NumberSetting glow      = add(new NumberSetting("Glow", "How wide and bright the halo is", 1.0, 0.3, 2.5, 0.1));
    public final NumberSetting pulse     = add(new NumberSetting("Pulse", "How much each orb swells and brightens; they ripple out of step with each other", 0.45, 0.0, 1.0, 0.05));
    public final NumberSetting pulseSpeed= add(new NumberSetting("Pulse speed", "Seconds per pulse", 1.2, 0.3, 4.0, 0.1));
    public final NumberSetting trailLen  = add(new NumberSetting("Trail", "Trail length", 1.0, 0.0, 2.0, 0.1));
    public final NumberSetting sparks    = add(new NumberSetting("Sparks", "Little motes shed by each orb", 1.0, 0.0, 3.0, 0.1));
    public final NumberSetting spread    = add(new NumberSetting("Spread", "How far from you they orbit", 2.6, 1.0, 8.0, 0.1));
    public final NumberSetting bounce    = add(new NumberSetting("Bounce", "How much speed survives a bounce", 0.60, 0.0, 1.0, 0.05));
    public final NumberSetting drift     = add(new NumberSetting("Drift", "Random wandering", 0.35, 0.0, 2.0, 0.05));
    public final BoolSetting   blockBounce = add(new BoolSetting("Bounce off blocks", "Orbs bounce off solid blocks instead of passing through", true));

    /**
     * Incremented once per orb drawn. Nothing in this class resets it.
     */
    public static int drawn;

    private static final double GRAVITY = 0.016;
    private static final double DRAG    = 0.982;
    private static final double PULL    = 0.012;
    private static final double SWIRL   = 0.0025;
    private static final double WANDER  = 0.003;
    private static final double FOLLOW  = 0.035;
    private static final double CAP     = 0.9;
    /** Trail samples kept per orb at full trail length. */
    private static final int TRAIL_MAX = 70;
    private static final int SPARK_LIFE = 26;

    private final Random rnd = new Random();

    /**
     * px, py, pz hold the previous tick's position. The trail runs oldest to newest.
     */
    private static final class Orb {
        double x, y, z, px, py, pz, vx, vy, vz, phase;
        final ArrayDeque<double[]> trail = new ArrayDeque<>();
        final List<Spark> sparks = new ArrayList<>();
    }
    private static final class Spark {
        double x, y, z, px, py, pz, vx, vy, vz; double size; int age;
    }
    private final List<Orb> orbs = new ArrayList<>();
    private double lastPx, lastPy, lastPz;
    private double fx, fy, fz;
    private boolean havePrev;

    public Orbs() { super("Orbs", "Glowing orbs drift around you with trails and sparks", Category.COSMETIC); }

    /**
     * Clearing havePrev makes the next enable start from a zero player delta.
     */
    @Override protected void onDisable() { orbs.clear(); havePrev = false; }

    /**
     * Returns null when there are no orbs. Otherwise returns a new array with the first orb's
     * position this tick.
     */
    public double[] anyPos() {
        return orbs.isEmpty() ? null : new double[]{ orbs.get(0).x, orbs.get(0).y, orbs.get(0).z };
    }

    private void spawn(Orb o) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // Spawn at 0.6 to 1.2 times the spread, which is 1.56 to 3.12 blocks at 2.6, and 1 to 2
        // blocks above the feet.
        double d = spread.get().doubleValue() * (0.6 + rnd.nextDouble() * 0.6);
        // Setting the previous position equal to the new one stops a respawn from interpolating
        // across the jump.
        o.px = o.x = mc.field_1724.method_23317() + Math.cos(a) * d;
        o.py = o.y = mc.field_1724.method_23318() + 1.0 + rnd.nextDouble();
        o.pz = o.z = mc.field_1724.method_23321() + Math.sin(a) * d;
        o.vx = o.vy = o.vz = 0;
        o.phase = rnd.nextDouble() * Math.PI * 2;
        // Clear old samples so a respawned orb draws no ribbon back to where it was.
        o.trail.clear(); o.sparks.clear();
    }

    @Override
    public void onTick() {
        class_746 p = mc.field_1724;
        int n = count.i();
        // Grow or shrink to Count. Shrinking drops the newest orbs first.
        while (orbs.size() < n) { Orb o = new Orb(); spawn(o); orbs.add(o); }
        while (orbs.size() > n) orbs.remove(orbs.size() - 1);

        // Player velocity is smoothed so the follow force lags and orbs
        // streak behind quick movement instead of sticking to the body.
        double dpx = havePrev ? p.method_23317() - lastPx : 0;
        double dpy = havePrev ? p.method_23318() - lastPy : 0;
        double dpz = havePrev ? p.method_23321() - lastPz : 0;
        // On the first tick after enabling, havePrev is false, so the delta is zero. The stale
        // last position cannot fling the orbs.
        lastPx = p.method_23317(); lastPy = p.method_23318(); lastPz = p.method_23321(); havePrev = true;
        // Exponential smoothing at 0.35 per tick. A sudden change in player speed shows 35% after
        // one tick and about 73% after three.
        fx += (dpx - fx) * 0.35; fy += (dpy - fy) * 0.35; fz += (dpz - fz) * 0.35;

        double rad = size.get().doubleValue();
        double sp  = spread.get().doubleValue();
        double wander = WANDER * drift.get().doubleValue() * 2.0;
        double home = p.method_23318() + 1.3;

        boolean ember = style.is("Ember"), plasma = style.is("Plasma");
        // Trail samples kept per orb. At Trail 1.0 this is 70, or round(31.5) = 32 for Ember. At
        // Trail 0 it is 0, but the trim below still keeps at least 4 samples; the renderer then
        // skips the ribbon because Trail is 0.
        int keep = (int) Math.round(TRAIL_MAX * trailLen.get().doubleValue() * (ember ? 0.45 : 1.0));
        // Chance per tick per orb. At Sparks 3.0 with Ember this is 2.7, so a spark is added every
        // tick until the cap of 24.
        double sparkRate = sparks.get().doubleValue() * (ember ? 0.9 : plasma ? 0.55 : 0.3);

        for (Orb o : orbs) {
            // Keep the last tick's position for frame interpolation.
            o.px = o.x; o.py = o.y; o.pz = o.z;
            o.vy -= GRAVITY;
            // Altitude hold: lift the orb back up when it sinks below chest height.
            double gap = home - o.y;
            // The gap is capped at 1.5, so the lift never exceeds 0.0675 per tick, against a
            // gravity of 0.016.
            if (gap > 0) o.vy += Math.min(gap, 1.5) * 0.045;

            // Orbit: radial correction toward the spread plus a swirl, so the
            // cloud both keeps its distance and rotates about the player.
            double dx = p.method_23317() - o.x, dz = p.method_23321() - o.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // An orb straight above or below the player has no horizontal direction, so this
            // avoids dividing by zero.
            if (dist > 1e-4) {
                // Scaling dx, dz by want gives a vector of length dist - sp toward the player,
                // which turns negative inside the spread. At spread 2.6 and dist 4 that is 1.4,
                // times PULL, or about 0.017 per tick.
                double want = (dist - sp) / dist;
                o.vx += dx * want * PULL; o.vz += dz * want * PULL;
                // Unit tangent (-dz, dx)/dist times SWIRL*sp, so a wider orbit turns faster. At
                // spread 2.6 this adds 0.0065 per tick.
                o.vx += -dz / dist * SWIRL * sp;
                o.vz +=  dx / dist * SWIRL * sp;
            }
            o.phase += 0.05;
            o.vx += (rnd.nextDouble() - 0.5) * wander * 0.4 + Math.sin(o.phase) * wander * 0.8;
            o.vy += (rnd.nextDouble() - 0.5) * wander * 0.25 + Math.sin(o.phase * 1.7) * wander * 0.4;
            o.vz += (rnd.nextDouble() - 0.5) * wander * 0.4 + Math.cos(o.phase * 0.8) * wander * 0.8;
            o.vx += fx * FOLLOW; o.vy += fy * FOLLOW; o.vz += fz * FOLLOW;
            o.vx *= DRAG; o.vy *= DRAG; o.vz *= DRAG;

            double speed = Math.sqrt(o.vx * o.vx + o.vy * o.vy + o.vz * o.vz);
            // Scale all three components together so direction is kept and speed is at most 0.9
            // per tick.
            if (speed > CAP) { double s = CAP / speed; o.vx *= s; o.vy *= s; o.vz *= s; }

            // Bounce: test each axis, reflect the one that hit a block and damp the others.
            if (blockBounce.on()) {
                double b = bounce.get().doubleValue();
                // Each axis is tested alone from the unmoved position. The blocked component is
                // reversed and scaled by Bounce, and the others lose 14%.
                if (!free(o.x + o.vx, o.y, o.z, rad)) { o.vx = -o.vx * b; o.vz *= 0.86; }
                if (!free(o.x, o.y + o.vy, o.z, rad)) { o.vy = -o.vy * b; o.vx *= 0.86; o.vz *= 0.86; }
                if (!free(o.x, o.y, o.z + o.vz, rad)) { o.vz = -o.vz * b; o.vx *= 0.86; }
            }
            o.x += o.vx; o.y += o.vy; o.z += o.vz;

            // Teleport back if it escaped (fell through a hole, passed a wall,
            // or was flung too far).
            double far = sp * 3.0 + 8;
            // An axis-aligned box check, not a distance. At spread 2.6 the limit is 15.8 blocks on
            // any axis.
            if (o.x - p.method_23317() > far || p.method_23317() - o.x > far || o.z - p.method_23321() > far
                    || p.method_23321() - o.z > far || Math.abs(o.y - p.method_23318()) > far) spawn(o);

            // Trail.
            o.trail.addLast(new double[]{ o.x, o.y, o.z });
            while (o.trail.size() > Math.max(4, keep)) o.trail.pollFirst();

            // Sparks: shed a mote now and then regardless of speed so a standing
            // orb still glitters, and let them rise (ember) or sink slowly.
            if (rnd.nextDouble() < sparkRate && o.sparks.size() < 24) {
                Spark s = new Spark();
                s.px = s.x = o.x + (rnd.nextDouble() - 0.5) * rad;
                s.py = s.y = o.y + (rnd.nextDouble() - 0.5) * rad;
                s.pz = s.z = o.z + (rnd.nextDouble() - 0.5) * rad;
                double k = plasma ? 0.05 : 0.025;
                s.vx = -o.vx * 0.3 + (rnd.nextDouble() - 0.5) * k;
                // A spark leaves with 30% of the orb's reversed velocity, so it sheds backward.
                // Ember adds an upward kick.
                s.vy = -o.vy * 0.3 + (rnd.nextDouble() - 0.5) * k + (ember ? 0.03 : 0.004);
                s.vz = -o.vz * 0.3 + (rnd.nextDouble() - 0.5) * k;
                s.size = rad * (0.12 + rnd.nextDouble() * 0.14);
                o.sparks.add(s);
            }
            // Iterate backward so remove(i) does not skip the next spark.
            for (int i = o.sparks.size() - 1; i >= 0; i--) {
                Spark s = o.sparks.get(i);
                s.px = s.x; s.py = s.y; s.pz = s.z;
                s.vy += ember ? 0.0015 : -0.0008;
                s.vx *= 0.94; s.vy *= 0.94; s.vz *= 0.94;
                s.x += s.vx; s.y += s.vy; s.z += s.vz;
                // Age is incremented before the test, so a spark survives to be drawn with age
                // 1..26, and its life reaches 0 on its last frame.
                if (++s.age > SPARK_LIFE) o.sparks.remove(i);
            }
        }
    }

    private boolean free(double x, double y, double z, double r) {
        return mc.field_1687.method_18026(new class_238(x - r, y - r, z - r, x + r, y + r, z + r));
    }

    @Override
    public void onRender3D(R3 r) {
        if (orbs.isEmpty()) return;
        float partial = mc.method_61966().method_60637(true);
        class_4184 cam = mc.field_1773.method_19418();
        Vector3fc up = cam.method_19336(); Vector3fc left = cam.method_35689();
        class_243 cp = cam.method_71156();
        double rad = size.get().doubleValue(), g = glow.get().doubleValue();
        long now = System.currentTimeMillis();
        boolean ember = style.is("Ember"), plasma = style.is("Plasma");

        int idx = 0;
        for (Orb o : orbs) {
            int col = colour(idx++, now);
            double x = o.px + (o.x - o.px) * partial;
            double y = o.py + (o.y - o.py) * partial;
            double z = o.pz + (o.z - o.pz) * partial;

            // Pulse: a slow swell, offset per orb so they ripple out of phase.
            // Scale and brightness move together.
            double amp = 0.78 * pulse.get().doubleValue();
            // The wave runs from 0 to 1 with a period of Pulse speed seconds. phase*3 offsets each
            // orb.
            double wave = 0.5 + 0.5 * Math.sin(now / 1000.0 / pulseSpeed.get().doubleValue() * Math.PI * 2 + o.phase * 3.0);
            // With Pulse 0.45, amp is 0.351, and scale swings from 0.649 to 1.351. With Pulse 1.0
            // it swings from 0.22 to 1.78.
            double scale = (1.0 - amp) + 2.0 * amp * wave;
            // Brightness can exceed 1. dim clamps the resulting alpha.
            double bright = (1.0 - amp * 0.6) + (amp * 1.3) * wave;
            // Uses the shared generator at render time, so the flicker changes every frame.
            if (ember) scale *= 0.94 + 0.12 * rnd.nextDouble();   // embers flicker
            if (plasma) scale *= 1.0 + 0.12 * Math.sin(now / 1000.0 * 9.0 + o.phase);

            // Trail ribbon: a curved, tapering strip of quads laid along a
            // Catmull-Rom spline through the recent positions, joined segment to
            // segment so it reads as one solid streak.
            if (trailLen.get().doubleValue() > 0 && o.trail.size() >= 4)
                ribbon(r, o, col, x, y, z, cp.field_1352, cp.field_1351, cp.field_1350,
                        rad * (plasma ? 0.28 : 0.34) * (1 + 0.5 * (scale - 1)), plasma);

            // Sparks — drawn before the orb so embers rise out from behind it.
            for (Spark s : o.sparks) {
                double sx = s.px + (s.x - s.px) * partial, sy = s.py + (s.y - s.py) * partial, sz = s.pz + (s.z - s.pz) * partial;
                float life = 1f - s.age / (float) SPARK_LIFE;
                int sc = ember ? warm(col, 1 - life) : plasma ? Colors.lighten(col, 0.6f) : Colors.lighten(col, 0.3f);
                // The disc shrinks from 1.6 to 0.6 of the spark size as alpha fades from 190 to 0.
                disc(r, sx, sy, sz, s.size * (0.6 + life), (sc & 0xFFFFFF) | (Math.round(190 * life) << 24), up, left, 6);
            }

            // Orb: soft wide halo, coloured mid glow, bright core, and a white hot
            // centre.
            double h = rad * scale;
            disc(r, x, y, z, h * (3.0 * g), (col & 0xFFFFFF) | (dim(alpha(14, g), bright) << 24), up, left, 12);
            disc(r, x, y, z, h * (2.1 * g), (col & 0xFFFFFF) | (dim(alpha(28, g), bright) << 24), up, left, 12);
            disc(r, x, y, z, h * 1.45,    (col & 0xFFFFFF) | (dim(70,  bright) << 24), up, left, 12);
            disc(r, x, y, z, h * 1.0,     (col & 0xFFFFFF) | (dim(180, bright) << 24), up, left, 12);
            disc(r, x, y, z, h * 0.62,    (Colors.lighten(col, 0.45f) & 0xFFFFFF) | (dim(224, bright) << 24), up, left, 10);
            // A white centre whose size and alpha follow the wave.
            disc(r, x, y, z, h * (0.30 + 0.10 * wave), (dim(246, 0.8 + 0.25 * wave) << 24) | 0xFFFFFF, up, left, 8);
            drawn++;
        }
    }

    /**
     * The clamp keeps the value in 0..255, so shifting it into the alpha byte cannot spill into
     * the RGB bits.
     */
    private static int dim(int a, double k) { return Math.max(0, Math.min(255, (int) Math.round(a * k))); }

    /**
     * The factor is 0.5 + 0.5g, capped at 1.6. Glow 1.0 leaves base unchanged; Glow 2.5 turns 14
     * into 22.
     */
    private static int alpha(int base, double g) { return Math.min(255, (int) Math.round(base * Math.min(1.6, 0.5 + g * 0.5))); }

    /** A disc sampled into quads around (x,y,z) facing the camera. */
    private static void disc(R3 r, double x, double y, double z, double h, int col,
                             org.joml.Vector3fc up, org.joml.Vector3fc left, int n) {
        // n must be even. Each quad spans points i, i+1 and i+2 in steps of 2, so an even n closes
        // the fan without overlap.
        float[] rx = new float[n], ry = new float[n], rz = new float[n];
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            double c = Math.cos(a) * h, s = Math.sin(a) * h;
            // Camera left and up axes make the disc face the viewer.
            rx[i] = (float) (x + left.x() * c + up.x() * s);
            ry[i] = (float) (y + left.y() * c + up.y() * s);
            rz[i] = (float) (z + left.z() * c + up.z() * s);
        }
        // Each quad is a fan wedge anchored at the centre.
        for (int i = 0; i < n; i += 2) r.quad(col, false, (float) x, (float) y, (float) z,
                rx[i], ry[i], rz[i], rx[(i + 1) % n], ry[(i + 1) % n], rz[(i + 1) % n],
                rx[(i + 2) % n], ry[(i + 2) % n], rz[(i + 2) % n]);
    }

    /**
     * The comet streak: a tapering ribbon of quads built along a Catmull-Rom spline
     * through the trail (head at the orb, tail at the oldest sample). Width and
     * alpha fall off along the length, so it reads as a light that peels off
     * behind the orb. {@code twin} adds a second, thinner, lighter filament that
     * weaves side to side — the Plasma double streak.
     */
    private void ribbon(R3 r, Orb o, int col, double hx, double hy, double hz,
                        double cx, double cy, double cz, double wmax, boolean twin) {
        double[][] pts = o.trail.toArray(new double[0][]);
        int n = pts.length;
        int per = 2;                        // spline steps per sample
        // Used to normalise age. The caller needs at least 4 samples, so this is at least 3 and
        // never zero.
        int total = n - 1;
        double[] prev = {hx, hy, hz};
        double[] prevSide = null;
        double prevW = wmax;
        int prevA = 156;
        double wmin = wmax * 0.08;
        // Walk the trail from the head back to the tail.
        for (int i = n - 2; i >= 1; i--) {
            // The trail is stored oldest first, so the walk runs toward index 0. The end control
            // points are clamped to the array bounds, and the newest sample serves only as p0. The
            // first strip starts at the interpolated head.
            double[] p0 = pts[Math.min(n - 1, i + 1)], p1 = pts[i], p2 = pts[i - 1], p3 = pts[Math.max(0, i - 2)];
            for (int s = 1; s <= per; s++) {
                double t = s / (double) per, t2 = t * t, t3 = t2 * t;
                double[] q = new double[3];
                for (int k = 0; k < 3; k++) {   // Catmull-Rom
                    q[k] = 0.5 * ((2 * p1[k]) + (-p0[k] + p2[k]) * t
                            + (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * t2
                            + (-p0[k] + 3 * p1[k] - 3 * p2[k] + p3[k]) * t3);
                }
                // Age is 0 at the head and rises toward 1 at the oldest sample.
                float age = ((n - 1 - i) + (s - 1) / (float) per) / (float) total;
                double w = wmin + (wmax - wmin) * Math.pow(1 - age, 1.3);
                // Alpha falls as the square of the remaining length. It drops below 5 once age
                // passes about 0.82, so roughly the last fifth of the trail is never drawn. The
                // break leaves only the inner loop, but age only grows, so every later sample
                // breaks at once too.
                int a = (int) (156 * Math.pow(1 - age, 2));
                if (a < 5) break;               // the tail has faded to nothing
                // Side = travel direction × the view direction, so the ribbon
                // faces the camera whichever way it looks.
                double dx = q[0] - prev[0], dy = q[1] - prev[1], dz = q[2] - prev[2];
                double vx = prev[0] - cx, vy = prev[1] - cy, vz = prev[2] - cz;
                double sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                // Skip a zero-length step, or one seen edge-on from the camera. prev moves on, but
                // width, alpha and side carry over to the next good section.
                if (sl < 1e-6) { prev = q; continue; }
                sx /= sl; sy /= sl; sz /= sl;
                double[] side = {sx, sy, sz};
                // The first section has no predecessor, so it uses its own side for both ends.
                if (prevSide == null) prevSide = side;   // seed the first cross-section
                int c0 = (prevA << 24) | (col & 0xFFFFFF), c1 = (a << 24) | (col & 0xFFFFFF);
                strip(r, prev, prevSide, prevW, q, side, w, c0, c1, 0);
                if (twin) {
                    // Second, thinner filament weaving side to side around the
                    // main one.
                    double ph = age * 14.0f + System.currentTimeMillis() / 150.0;
                    strip(r, prev, prevSide, prevW * 0.5, q, side, w * 0.5,
                            Colors.lighten(c0, 0.5f), Colors.lighten(c1, 0.5f),
                            Math.sin(ph) * w * 1.6);
                }
                prev = q; prevSide = side; prevW = w; prevA = a;
            }
        }
    }

    /** One trapezoidal slice of a ribbon, from section a to section b, its
     *  centre line shifted sideways by {@code off}. */
    private static void strip(R3 r, double[] a, double[] sa, double wa,
                              double[] b, double[] sb, double wb, int ca, int cb, double off) {
        // Edges sit at off ± width along the side vector, so off moves the whole slice sideways.
        float ax0 = (float) (a[0] + sa[0] * (off - wa)), ay0 = (float) (a[1] + sa[1] * (off - wa)), az0 = (float) (a[2] + sa[2] * (off - wa));
        float ax1 = (float) (a[0] + sa[0] * (off + wa)), ay1 = (float) (a[1] + sa[1] * (off + wa)), az1 = (float) (a[2] + sa[2] * (off + wa));
        float bx0 = (float) (b[0] + sb[0] * (off - wb)), by0 = (float) (b[1] + sb[1] * (off - wb)), bz0 = (float) (b[2] + sb[2] * (off - wb));
        float bx1 = (float) (b[0] + sb[0] * (off + wb)), by1 = (float) (b[1] + sb[1] * (off + wb)), bz1 = (float) (b[2] + sb[2] * (off + wb));
        r.quad(mix(ca, cb), false, ax0, ay0, az0, ax1, ay1, az1, bx1, by1, bz1, bx0, by0, bz0);
    }

    /** Average the alphas of two ARGB colours, keeping the first one's RGB. */
    private static int mix(int a, int b) {
        // Use >>> so an alpha of 128 or more is not sign-extended. The RGB comes only from a, so
        // each quad is one flat colour.
        int aa = ((a >>> 24) + (b >>> 24)) >> 1;
        return (aa << 24) | (a & 0x00FFFFFF);
    }

    /** Shift a spark's colour towards orange, then dark red, as it ages. */
    private static int warm(int c, float age) {
        int hot = 0xFFFFA23A, dull = 0xFFB83A1A;
        // Blend toward orange in the first half of the spark's life, then toward dark red. k
        // reaches 1 at age 0.625.
        int target = age < 0.5f ? hot : dull;
        float k = Math.min(1f, age * 1.6f);
        int r = (int) (((c >> 16) & 0xFF) + (((target >> 16) & 0xFF) - ((c >> 16) & 0xFF)) * k);
        int g = (int) (((c >> 8) & 0xFF) + (((target >> 8) & 0xFF) - ((c >> 8) & 0xFF)) * k);
        int b = (int) ((c & 0xFF) + ((target & 0xFF) - (c & 0xFF)) * k);
        // Alpha is forced opaque. The caller replaces it.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private int colour(int i, long now) {
        int base = switch (look.get()) {
            case "Fire"    -> 0xFFFF8A2E;
            // One degree every 40 ms, a full cycle in 14.4 s, with each orb 37 degrees further on.
            case "Rainbow" -> Colors.fromHsv((now / 40 + i * 37) % 360 / 360f, 0.85f, 1f, 255);
            case "Accent"  -> Theme.accent() | 0xFF000000;
            case "Ice"     -> 0xFF9FE7FF;
            case "Pink"    -> 0xFFFF9ED4;
            case "Violet"  -> 0xFF9A7BFF;
            default        -> 0xFF6FB0FF;    // Comet
        };
        // Slow hue wander: small, and phased per orb, so the cloud breathes
        // rather than flickering. Not offered with Rainbow, which already moves.
        if (shift.on() && !look.is("Rainbow")) {
            float[] hsv = Colors.toHsv(base);
            // Adding 1.0 before % 1.0 keeps the hue in [0, 1) when the sine term is negative. The
            // swing is ±0.07 of the wheel.
            float h = (float) ((hsv[0] + 0.07 * Math.sin(now / 4000.0 + i * 0.9) + 1.0) % 1.0);
            return Colors.fromHsv(h, hsv[1], hsv[2], 255);
        }
        return base;
    }
}
