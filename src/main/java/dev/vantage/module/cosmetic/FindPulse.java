package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;

import net.minecraft.class_332;
import net.minecraft.class_9779;

/** When a finder marks something new, a sonar ring spreads out from where the
    player stood, with a small ring over the found spot, and the screen edges
    take a soft coloured flash that eases back to nothing. Several pulses can
    travel at once. Reduced motion keeps one ring and drops the flash. */
public class FindPulse extends Module {

    /**
     * Modes other than "Manual" are passed to Cos.pick together with the manual colour; this
     * setting only decides which one applies.
     */
    public final ModeSetting colour = add(Cos.mode());
    public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));
    public final NumberSetting size = add(new NumberSetting("Size", "How far the ring spreads, in blocks", 14.0, 4.0,
            40.0, 1.0));
    public final NumberSetting duration = add(new NumberSetting("Duration", "Seconds the ring takes", 2.2, 0.8, 5.0,
            0.1));
    public final BoolSetting flash = add(new BoolSetting("Screen flash", "A soft flash at the screen edges", true));
    public final NumberSetting flashStrength = (NumberSetting) add(new NumberSetting("Flash strength",
            "How strong the edge flash is", 1.0, 0.1, 1.0, 0.05)).visibleIf(() -> flash.on());

    /** Pulses fired, pulses drawn, and edge flashes drawn. */
    public static int pulses, drawn, flashes;

    private static final int SEG = 64;

    private record Pulse(double fx, double fy, double fz,
                         double px, double py, double pz, long t0) {}

    private final ArrayDeque<Pulse> live = new ArrayDeque<>();

    public FindPulse() {
        super("Find Pulse", "A sonar ring and a soft edge flash when a finder marks something new",
                Category.COSMETIC);
        beta();
    }

    /** The pulse is only worth firing while this is on. */
    public static FindPulse active() {
        FindPulse f = Modules.get(FindPulse.class);
        // Null when the module is missing or off, so callers must check before calling pulse.
        return f != null && f.on() ? f : null;
    }

    /**
     * Pending pulses are dropped, so re-enabling never replays old rings.
     */
    @Override protected void onDisable() { live.clear(); }
    @Override public void onLeaveWorld() { forgetWorld(); }
    @Override public void onDimensionChange() { forgetWorld(); }

    private void forgetWorld() { live.clear(); }

    /** A finder lit something new at {@code (x, y, z)} — fire a pulse there. */
    public void pulse(double x, double y, double z) {
        // Without a player there is no origin for the ring, so nothing is fired or counted.
        if (mc.field_1724 == null) return;
        // At most four pulses travel at once; the oldest is evicted first because the deque holds
        // them in firing order.
        if (live.size() >= 4) live.pollFirst();
        // Remember both the found spot and where the player stood.
        live.add(new Pulse(x, y, z,
                mc.field_1724.method_23317(), mc.field_1724.method_23318() + 0.05, mc.field_1724.method_23321(),
                System.currentTimeMillis()));
        pulses++;
    }

    /** One ring around {@code (cx, cz)} at radius {@code rad}. Segments within
        {@code arcHalf} of the angle {@code arcMid} are drawn brighter and wider;
        a NaN {@code arcMid} leaves the whole ring even. */
    private void ring(R3 r, double cx, double cy, double cz,
                      double rad, int col, float width, boolean xray,
                      double arcMid, double arcHalf) {
        // Starts at angle 0 and joins each point to the previous one; i reaches SEG, angle 2π,
        // which closes the ring.
        double px = cx + rad, pz = cz;
        for (int i = 1; i <= SEG; i++) {
            // 64 segments of about 0.098 rad each, so an arc half-width of 0.32 brightens roughly
            // six or seven of them.
            double a = (i / (double) SEG) * Math.PI * 2;
            double x = cx + Math.cos(a) * rad, z = cz + Math.sin(a) * rad;
            // Whether this segment lies inside the bright arc.
            boolean bright = !Double.isNaN(arcMid)
                    && Math.abs(Math.atan2(Math.sin(a - arcMid), Math.cos(a - arcMid))) < arcHalf;
            // OR-ing in 0xFF000000 sets the alpha byte to full, so bright segments ignore the
            // wave's fade.
            int c = bright ? Colors.fade(col | 0xFF000000, 1f) : Colors.fade(col, 0.7f);
            r.line(px, cy, pz, x, cy, z, Colors.fade(c, 0.28f), width * 3.2f, xray); // soft glow
            r.line(px, cy, pz, x, cy, z, c, bright ? width * 1.7f : width, xray);    // line
            // A faint fill just inside each segment gives the ring some weight.
            // The inner edge sits a fixed margin plus a share of the radius in.
            double in = Math.max(0.05, rad - 0.45 - rad * 0.06);
            double ix = cx + Math.cos(a) * in, iz = cz + Math.sin(a) * in;
            double jx = cx + Math.cos(((i - 1) / (double) SEG) * Math.PI * 2) * in;
            double jz = cz + Math.sin(((i - 1) / (double) SEG) * Math.PI * 2) * in;
            r.quad(Colors.fade(c, 0.22f), xray, (float) px, (float) cy, (float) pz,
                    (float) x, (float) cy, (float) z, (float) ix, (float) cy, (float) iz,
                    (float) jx, (float) cy, (float) jz);
            px = x; pz = z;
        }
    }

    @Override
    public void onRender3D(R3 r) {
        if (live.isEmpty()) return;
        long now = System.currentTimeMillis();
        double life = duration.get().doubleValue() * 1000;
        // The second wave starts 260 ms late, so the 400 ms margin lets it finish. With 2.2 s a
        // pulse lives 2600 ms and its second wave ends at 2460.
        live.removeIf(p -> now - p.t0 > life + 400); // margin for the delayed second wave

        // The alpha byte is stripped so each wave can supply its own.
        int base = Cos.pick(colour, manual) & 0xFFFFFF;

        for (Pulse p : live) {
            // Direction from the player to the thing they found, so the bright
            // arc of the ring points the way to look.
            double toX = p.fx - p.px, toZ = p.fz - p.pz;
            double dist = Math.sqrt(toX * toX + toZ * toZ);
            // When the find is straight above or below, dist is 0 and dir is unused because of the
            // dist > 3 test.
            double dir = Math.atan2(toZ, toX);

            // Two staggered waves, or one under reduced motion.
            for (int k = 0; k < (Cos.calm() ? 1 : 2); k++) {
                // t runs 0..1 over the duration; wave k starts k × 260 ms after the pulse.
                double t = (now - p.t0 - k * 260) / life;
                if (t <= 0 || t >= 1) continue;
                float e = Cos.out((float) t);
                // The wave fades as it spreads.
                float a = (float) Math.pow(1 - t, 1.2);
                int col = Colors.fade(base | 0xFF000000, a);

                // The ring around the player, depth-tested, with a bright arc
                // towards the find once it is more than a few blocks away.
                ring(r, p.px, p.py, p.pz, size.get().doubleValue() * e, col, 8f, false,
                        dist > 3 ? dir : Double.NaN, 0.32);
                // A small ring over the found spot itself, drawn through walls,
                // for the first wave of a nearby find.
                if (dist <= 96 && k == 0) {
                    // The marker ring grows with the wave, but never past 10 blocks and never
                    // below 0.5.
                    ring(r, p.fx, p.fy, p.fz, Math.max(0.5, Math.min(size.get().doubleValue(), 10.0) * e), col, 8f,
                            true, Double.NaN, 0);
                }
            }
            // Counts pulses drawn per frame, not rings.
            drawn++;
        }
    }

    @Override
    public void onRender2D(class_332 g, class_9779 delta) {
        if (!flash.on() || Cos.calm() || live.isEmpty()) return;
        long now = System.currentTimeMillis();

        // The strongest flash among the live pulses wins.
        float best = 0;
        for (Pulse p : live) {
            double t = (now - p.t0) / 550.0;       // a flash is quicker than the ring
            if (t < 0 || t > 1) continue;
            // Rises linearly over the first 12% (66 ms), peaks at 1 at t = 0.12, then falls with
            // power 1.6 to 0 at t = 1.
            float v = (float) (t < 0.12 ? t / 0.12 : Math.pow(1 - (t - 0.12) / 0.88, 1.6));
            best = Math.max(best, v);
        }
        // Below 1% the frames would round to nearly nothing.
        if (best < 0.01f) return;

        int base = Cos.pick(colour, manual) & 0xFFFFFF;
        int w = g.method_51421(), h = g.method_51443();
        // A few nested frames, each softer, fake the blur a single fill cannot.
        int steps = 10;
        // Each edge band is 14% of the screen: 1920 wide gives rx = 269. The floor of 1 keeps tiny
        // windows drawable.
        int rx = Math.max(1, Math.round(w * 0.14f)), ry = Math.max(1, Math.round(h * 0.14f));
        for (int i = 0; i < steps; i++) {
            float t = i / (float) steps;
            // Alpha falls quadratically inward: band 0 at the screen edge is strongest, and band 9
            // gets 1% of it.
            int alpha = Math.round(255 * flashStrength.f() * best * (1 - t) * (1 - t) * 0.9f);
            if (alpha <= 0) continue;
            int col = (alpha << 24) | base;
            // Integer division splits rx into ten bands that meet exactly, with no gaps or overlap
            // between neighbours.
            int xa = rx * i / steps, xb = rx * (i + 1) / steps;
            int ya = ry * i / steps, yb = ry * (i + 1) / steps;
            g.method_25294(xa, 0, xb, h, col);     // left edge
            g.method_25294(w - xb, 0, w - xa, h, col); // right edge
            g.method_25294(0, ya, w, yb, col);     // top
            g.method_25294(0, h - yb, w, h - ya, col); // bottom
        }
        flashes++;
    }
}
