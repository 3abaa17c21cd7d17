/*
 * Each tick, onTick records the largest fall value seen while airborne and, on the first tick back
 * on the ground, calls land if that fall reached Min fall and the other checks pass. land stores a
 * Ring (position, reach and start time) in a deque capped at six, bumps the rings counter and
 * spawns crumbs from the block below. onRender3D drops expired rings and draws each survivor as an
 * expanding line over a dimmer band, with one or two echoes per ring. onDisable and forgetWorld
 * clear the deque and the fall tracking so no ring or pending fall carries over.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;

import net.minecraft.class_1657;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

/** An impact ring where you land, bigger the further you fell. Client-side: the ring is drawn locally and a few block crumbs kick up at your feet. Fires only after a fall of at least Min fall, and not in water, while flying or as a spectator. */
public class LandingRing extends dev.vantage.core.Module {

    public final ModeSetting colour = add(Cos.mode());
    public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));
    public final NumberSetting minFall = add(new NumberSetting("Min fall", "Blocks you must fall before a ring shows", 3, 1, 20, 0.5));
    public final NumberSetting size = add(new NumberSetting("Size", "Scales the ring", 1.0, 0.4, 2.5, 0.1));
    public final NumberSetting duration = add(new NumberSetting("Duration", "Seconds until the ring is gone", 1.0, 0.3, 3.0, 0.1));

    /**
     * Static counters, shared by every instance and never reset here: rings counts landings that
     * made a ring, drawn counts ring draws over all frames.
     */
    public static int rings, drawn;

    /**
     * reach is the outer radius at full expansion; t0 is wall-clock millis, the zero point for the
     * animation's age.
     */
    private record Ring(double x, double y, double z, double reach, long t0) {}
    private final ArrayDeque<Ring> live = new ArrayDeque<>();
    /**
     * Largest fall value seen during the current airborne stretch; it is zeroed on every grounded
     * tick.
     */
    private float maxFall;
    private boolean wasAir;
    public static int lastCrumbs;
    /**
     * Segments per circle, 7.5 degrees each.
     */
    private static final int SEG = 48;

    public LandingRing() {
        super("Landing Ring", "An impact ring where you land, bigger the further you fell", Category.COSMETIC);
        beta();
    }

    public static LandingRing active() {
        LandingRing m = Modules.get(LandingRing.class);
        // Returns null when the module is absent or off, so callers must null-check.
        return m != null && m.on() ? m : null;
    }

    @Override protected void onDisable() {
        live.clear();
        maxFall = 0;
        wasAir = false;
    }

    @Override
    public void onLeaveWorld() {
        forgetWorld();
    }
    @Override
    public void onDimensionChange() {
        forgetWorld();
    }
    private void forgetWorld() {
        live.clear();
        maxFall = 0;
        wasAir = false;
    }

    @Override
    public void onTick() {
        class_1657 p = mc.field_1724;
        if (p == null) return;
        // While airborne this only records. The landing check runs on the first grounded tick,
        // because wasAir stays true until then.
        if (!p.method_24828()) {
            wasAir = true;
            if (p.field_6017 > maxFall) maxFall = (float) p.field_6017;
            return;
        }
        // No ring in water, while flying or as a spectator.
        if (wasAir && maxFall >= minFall.get().doubleValue() && !p.method_5799() && !p.method_31549().field_7479
                && !p.method_7325()) {
            land(p, maxFall);
        }
        // Reset even when no ring fired, so standing still on the ground never triggers a second
        // ring.
        wasAir = false;
        maxFall = 0;
    }

    public void land(class_1657 p, double fall) {
        // Example: a fall of 10 with Size 1 gives 1.1 + 3.0 = 4.1 blocks. The base reaches its cap
        // of 7 at a fall of about 19.7, and falls past 24 are clamped anyway.
        double reach = size.get().doubleValue() * Math.min(7.0, 1.1 + Math.min(fall, 24.0) * 0.30);
        // Dropping the oldest ring keeps at most six alive.
        if (live.size() >= 6) live.pollFirst();
        live.add(new Ring(p.method_23317(), p.method_23318() + 0.03, p.method_23321(), reach, System.currentTimeMillis()));
        rings++;
        class_2680 under = mc.field_1687.method_8320(p.method_24515().method_10074());
        if (!under.method_26215()) {
            class_2388 crumb = new class_2388(class_2398.field_11217, under);
            class_5819 r = mc.field_1687.field_9229;
            // The count asks for 4 plus the fall, capped at 18, so a fall of 5 requests 9 crumbs
            // before calmCount adjusts it.
            int n = Cos.calmCount((int) Math.min(18, 4 + fall));
            lastCrumbs = n;
            for (int i = 0; i < n; i++) {
                // Each crumb starts on a 0.4-block circle at angle a and moves outward at 0.08 to
                // 0.20 and upward at 0.08 to 0.18.
                double a = r.method_43058() * Math.PI * 2, spread = 0.08 + r.method_43058() * 0.12;
                mc.field_1687.method_8466(crumb, true, true,
                    p.method_23317() + Math.cos(a) * 0.4, p.method_23318() + 0.10, p.method_23321() + Math.sin(a) * 0.4,
                    Math.cos(a) * spread, 0.08 + r.method_43058() * 0.10, Math.sin(a) * spread);
            }
        }
    }

    /** Number of echo rings drawn per landing; calm mode shows one. */
    public static int echoes() {
        return Cos.calm() ? 1 : 2;
    }

    @Override public void onRender3D(R3 r) {
        if (live.isEmpty()) return;
        long now = System.currentTimeMillis();
        double ms = duration.get().doubleValue() * 1000;
        // The 220 ms grace is longer than the 140 ms echo delay, so the delayed echo can finish
        // before its ring is removed.
        live.removeIf(ring -> now - ring.t0 > ms + 220);
        int base = Cos.pick(colour, manual);
        for (Ring ring : live) {
            for (int e = 0; e < echoes(); e++) {
                // Progress from 0 to 1, with echo e starting e*140 ms late. With a 1 s duration at
                // 500 ms, echo 0 has k = 0.5 and echo 1 has k = 0.36.
                double k = (now - ring.t0 - e * 140) / ms;
                if (k <= 0 || k >= 1) continue;
                float ease = Cos.out((float) k);                 // slow outward expansion
                // The radius grows from 15% of reach to full size; the second echo reaches only
                // 62% of it.
                double rad = ring.reach * (e == 0 ? 1.0 : 0.62) * (0.15 + 0.85 * ease);
                float fade = (float) Math.pow(1 - k, 1.4) * Cos.calmAlpha();
                int core = Colors.fade(base & 0xFFFFFF | 0xFF000000, fade);             // bright leading line
                int tail = Colors.fade(base & 0xFFFFFF | 0xFF000000, fade * 0.32f);     // dim wake inboard
                // The band width narrows as ease grows. With reach 4 it goes from 0.32 down to
                // 0.12.
                double wake = 0.12 + 0.5 * (1f - ease) * ring.reach * 0.1;

                // The inner edge of the band is kept at least 5cm from the centre.
                double r0 = Math.max(0.05, rad - wake);
                // Both edges start at angle 0. Each segment joins the previous point to the next,
                // and i = SEG closes the loop back at angle 0.
                double ox = ring.x + rad, oz = ring.z, ix = ring.x + r0, iz = ring.z;
                for (int i = 1; i <= SEG; i++) {
                    double angle = (double) i / SEG * Math.PI * 2;
                    double cx = Math.cos(angle), cz = Math.sin(angle);
                    double nx = ring.x + cx * rad, nz = ring.z + cz * rad;
                    double nix = ring.x + cx * r0, niz = ring.z + cz * r0;
                    r.line(ox, ring.y, oz, nx, ring.y, nz, core, 3.5f, false);
                    r.quad(tail, false,
                        (float) ox, (float) ring.y, (float) oz, (float) nx, (float) ring.y, (float) nz,
                        (float) nix, (float) ring.y, (float) niz, (float) ix, (float) ring.y, (float) iz);
                    ox = nx; oz = nz; ix = nix; iz = niz;
                }
            }
            // Counted once per ring per frame, even when every echo was skipped.
            drawn++;
        }
    }
}
