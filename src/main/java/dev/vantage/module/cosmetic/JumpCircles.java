package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Ui;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_742;

/**
 * A ring on the ground where you jump, expanding and fading out. Jumps come
 * in through jumped(); other players' jumps are also detected from their
 * vertical movement when enabled.
 */
public class JumpCircles extends Module {

    public final ColorSetting color = add(new ColorSetting("Colour", "Ring colour", Ui.ACCENT));
    public final NumberSetting size = add(new NumberSetting("Size", "Final radius in blocks", 1.2, 0.5, 3.0, 0.1));
    public final NumberSetting duration = add(new NumberSetting("Duration", "Seconds until the ring is gone", 1.0, 0.3, 3.0, 0.1));
    public final BoolSetting others = add(new BoolSetting("Other players", "Rings under other players' jumps as well", false));

    public static int rings, drawn;

    private record Ring(double x, double y, double z, long t0) {}
    private final ArrayDeque<Ring> live = new ArrayDeque<>();
    private final Map<UUID, double[]> lastY = new HashMap<>(); // last y, last dy

    public JumpCircles() { super("Jump Circles", "A ring on the ground where you jump", Category.COSMETIC); }

    public static JumpCircles active() {
        JumpCircles j = Modules.get(JumpCircles.class);
        return j != null && j.on() ? j : null;
    }

    /** Calm mode makes the rings fainter and thinner. */
    public static float alphaScale() { return ClickGuiModule.calmOn() ? 0.55f : 1f; }
    /**
     * Lines are 3 wide, or 2 in calm mode.
     */
    public static float width() { return ClickGuiModule.calmOn() ? 2f : 3f; }

    /** An entity jumped: ring for your own jumps, and other players' when enabled. */
    public void jumped(class_1309 e) {
        // ignore jumps more than 128 blocks away
        if (mc.field_1724 == null || e.method_5858(mc.field_1724) > 128 * 128) return;
        if (e != mc.field_1724 && (!others.on() || !(e instanceof class_1657))) return;
        // At most 24 rings are kept; the oldest goes first.
        if (live.size() >= 24) live.pollFirst();
        live.add(new Ring(e.method_23317(), e.method_23318() + 0.02, e.method_23321(), System.currentTimeMillis()));
        rings++;
    }

    @Override
    public void onTick() {
        // Heights are dropped while this is off, so re-enabling it never compares against stale
        // positions.
        if (!others.on()) { lastY.clear(); return; }
        for (class_742 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724) continue;
            // A new player is seeded with its current y and a dy of 0, so it cannot register a
            // jump on the first tick it is seen.
            double[] prev = lastY.computeIfAbsent(p.method_5667(), k -> new double[]{ p.method_23318(), 0 });
            double dy = p.method_23318() - prev[0];
            // a jump shows as a sudden rise after standing still or falling
            boolean jump = dy > 0.2 && prev[1] <= 0.01
                && !p.method_5765() && !p.method_31549().field_7479
                && !p.method_5799() && !p.method_5771()
                && !p.method_6101() && p.field_6235 == 0
                && !p.method_7325() && !p.method_5767();
            if (jump) {
                if (live.size() >= 24) live.pollFirst();
                // under the feet at take-off
                live.add(new Ring(p.method_23317(), prev[0] + 0.02, p.method_23321(), System.currentTimeMillis()));
                rings++;
            }
            // Updated after the test, so prev holds last tick's values while deciding.
            prev[1] = dy; prev[0] = p.method_23318();
        }
    }

    @Override
    public void onRender3D(R3 r) {
        if (live.isEmpty()) return;
        long now = System.currentTimeMillis();
        double life = duration.get().doubleValue() * 1000;
        int base = color.argb();
        // Expired rings are removed before drawing, so t below never exceeds 1.
        live.removeIf(ring -> now - ring.t0 > life);

        for (Ring g : live) {
            float t = (float) ((now - g.t0) / life);           // 0 fresh to 1 done
            // At t = 0.5, e = 1 - 0.25 = 0.75.
            float e = 1f - (1f - t) * (1f - t);               // ease out: fast start, slow finish
            // Radius grows from 35% of Size to the full Size: Size 1.2 at t = 0.5 gives 1.2 *
            // (0.35 + 0.4875) = 1.005.
            double rad = size.get().doubleValue() * (0.35 + 0.65 * e);
            // Alpha falls linearly: a base alpha of 255 at t = 0.5 in calm mode gives 255 * 0.5 *
            // 0.55 = 70.
            int col = ((int) ((base >>> 24) * (1f - t) * alphaScale()) << 24) | (base & 0xFFFFFF);

            double px = g.x + rad, pz = g.z;
            // 64 segments starting from angle 0, so the segment at i = 64 closes the circle.
            for (int i = 1; i <= 64; i++) {
                double a = i / 64.0 * Math.PI * 2;
                double x = g.x + Math.cos(a) * rad, z = g.z + Math.sin(a) * rad;
                r.line(px, g.y, pz, x, g.y, z, col, width(), false);
                px = x; pz = z;
            }
            // Cumulative count of rings drawn, summed over every frame.
            drawn++;
        }
    }
}
