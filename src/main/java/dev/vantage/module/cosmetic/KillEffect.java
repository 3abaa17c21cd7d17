/*
 * Plays a death effect at each kill that HitTracker reports, in one of three styles, and draws the
 * lingering spiral or ring shapes each frame. onTick drives HitTracker.update() and passes each
 * recorded kill that the Targets setting allows to burst(). burst() spawns particles and, for
 * Rings and Souls, queues a timed Ring record. onRender3D drops records older than two seconds and
 * draws the rest, as spirals when the current style is Souls and as rippling circles otherwise.
 * Calm mode forces Souls and halves the particle count.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.util.Colors;
import dev.vantage.render.R3;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;

import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_5819;

/**
 * A burst where a player or mob you killed went down, spawned where the death
 * happened. Kills come from HitTracker. Three styles: Souls rise, Sparks fly
 * out, Rings spread.
 */
public class KillEffect extends Module {

    public final ModeSetting style   = add(new ModeSetting("Style", "Souls rise, Sparks fly out, Rings spread", "Souls", "Souls", "Sparks", "Rings"));
    public final ModeSetting targets = add(new ModeSetting("Targets", "Which kills count", "All", "All", "Players"));
    public final ModeSetting colour  = add(Cos.mode());
    /**
     * The manual colour shows only while the colour mode is Manual; Cos.pick chooses between the
     * two when colouring.
     */
    public final ColorSetting manual = (ColorSetting) add(Cos.manual()).visibleIf(() -> colour.is("Manual"));
    public final NumberSetting amount = add(new NumberSetting("Amount", "Particles per kill", 30, 4, 60, 1));
    public final NumberSetting size   = add(new NumberSetting("Size", "How wide the rings spread", 1.0, 0.5, 2.5, 0.1));

    /**
     * Counters bumped by burst() and onRender3D; lastStyle holds the style used by the most recent
     * burst.
     */
    public static int kills, drawn, spawned;
    public static String lastStyle = "";

    // calm mode always uses Souls
    private String style() { return Cos.calm() ? "Souls" : style.get(); }

    /**
     * One drawn effect: its ground position, start time in ms and the victim's height, which the
     * Souls spiral adds to its climb.
     */
    private record Ring(double x, double y, double z, long t0, double h) {}
    private final ArrayDeque<Ring> rings = new ArrayDeque<>();

    public KillEffect() {
        super("Kill Effect", "A burst where a player or mob you killed went down", Category.COSMETIC);
        beta();
    }

    public static KillEffect active() {
        KillEffect k = Modules.get(KillEffect.class);
        return k != null && k.on() ? k : null;
    }

    @Override protected void onDisable() { rings.clear(); }
    @Override public void onLeaveWorld() { forgetWorld(); }
    @Override public void onDimensionChange() { forgetWorld(); }

    // drop rings left from the previous world
    private void forgetWorld() { rings.clear(); }

    @Override
    public void onTick() {
        HitTracker.update();
        for (HitTracker.Kill k : HitTracker.KILLS) {
            // With Targets on Players, kills whose victim was not a player are skipped.
            if (targets.is("Players") && !k.player()) continue;
            burst(k.x(), k.y(), k.z(), k.height());
        }
    }

    public void burst(double x, double y, double z, double h) {
        if (mc.field_1687 == null) return;
        kills++;
        class_5819 rnd = mc.field_1687.field_9229;
        // Calm halves the count but keeps at least four: Amount 30 gives 15, and Amount 5 gives 4
        // because 5 / 2 is 2.
        int n = Cos.calm() ? Math.max(4, amount.i() / 2) : amount.i();
        double mid = y + h * 0.5;
        lastStyle = style();

        switch (lastStyle) {
            case "Sparks" -> {
                for (int i = 0; i < n; i++) {
                    // Random heading around the circle, with up in -0.1..0.6 and speed s in
                    // 0.18..0.40, so sparks fly out mostly sideways; every third one uses the
                    // other particle.
                    double a = rnd.method_43058() * Math.PI * 2, up = rnd.method_43058() * 0.7 - 0.1;
                    double s = 0.18 + rnd.method_43058() * 0.22;
                    mc.field_1687.method_8466(i % 3 == 0 ? class_2398.field_11205 : class_2398.field_29644,
                        true, true, x, mid, z, Math.cos(a) * s, up * s + 0.04, Math.sin(a) * s);
                }
                spawned += n;
            }
            case "Rings" -> {
                // Keeps at most eight queued shapes by dropping the oldest before adding.
                if (rings.size() >= 8) rings.pollFirst();
                rings.add(new Ring(x, y + 0.05, z, System.currentTimeMillis(), h));
                // dust spreading outward from the body's middle
                var dust = new class_2390(Cos.pick(colour, manual) & 0xFFFFFF, 1f);
                // Only n / 2 dust particles go out, for example 15 for Amount 30, all at the same
                // outward speed of 0.12 in a random direction.
                for (int i = 0; i < n / 2; i++) {
                    double a = rnd.method_43058() * Math.PI * 2;
                    mc.field_1687.method_8466(dust, true, true, x, mid, z,
                        Math.cos(a) * 0.12, 0.04, Math.sin(a) * 0.12);
                }
                spawned += n / 2;
            }
            default -> {
                // Souls: soul flames, souls and glowing dust rising around the body
                if (rings.size() >= 8) rings.pollFirst();
                rings.add(new Ring(x, y, z, System.currentTimeMillis(), h));
                var glow = new class_2390(0x8FEFFF, 2.4f);
                // Spawns 2n particles cycling through three kinds by i % 3, within 0.55 blocks of
                // the centre, at a random height up to h, rising at 0.07..0.19.
                for (int i = 0; i < n * 2; i++) {
                    double a = rnd.method_43058() * Math.PI * 2;
                    double r = rnd.method_43058() * 0.55;
                    double up = 0.07 + rnd.method_43058() * 0.12;
                    class_2394 p = i % 3 == 0 ? class_2398.field_22246
                        : i % 3 == 1 ? class_2398.field_23114 : glow;
                    mc.field_1687.method_8466(p, true, true,
                        x + Math.cos(a) * r, y + rnd.method_43058() * h, z + Math.sin(a) * r,
                        Math.cos(a) * 0.01, up, Math.sin(a) * 0.01);
                }
                spawned += n * 2;
            }
        }
    }

    @Override
    public void onRender3D(R3 r) {
        if (rings.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Records older than 2000 ms are dropped. Spirals already stop drawing at 1800 ms, and the
        // last ripple ends at 2 * 130 + 900 = 1160 ms.
        rings.removeIf(ring -> now - ring.t0 > 2000);
        int base = Cos.pick(colour, manual) & 0xFFFFFF;
        // The style is read at draw time, not stored per record, so switching style or calm mode
        // changes how existing shapes are drawn.
        boolean souls = style().equals("Souls");

        for (Ring g : rings) {
            if (souls) {
                // three strands spiralling upward, narrowing as they rise and
                // fading toward the tip
                double t = (now - g.t0) / 1800.0;
                if (t >= 1) continue;
                float head = Cos.out((float) t); // the spiral unrolls upward
                for (int strand = 0; strand < 3; strand++) {
                    double px = 0, py = 0, pz = 0;
                    for (int i = 0; i <= 26; i++) {
                        double f = i / 26.0 * head;
                        // f runs from 0 to head along a strand; 2.094 is about 2π/3, which spaces
                        // the three strands evenly, and t * 3.0 turns the whole spiral over time.
                        double ang = f * 9.0 + strand * 2.094 + t * 3.0;
                        // The radius narrows to 30% at f = 1. With Size 1 it is 0.5 at the base
                        // and 0.15 at the top.
                        double rad = 0.5 * (1 - f * 0.7) * size.get().doubleValue();
                        // The strand climbs to 2.4 blocks plus the victim's height above the
                        // record's y.
                        double yy = g.y + 0.1 + f * (2.4 + g.h);
                        double x = g.x + Math.cos(ang) * rad, z = g.z + Math.sin(ang) * rad;
                        if (i > 0) {
                            // Fade multiplies age, (1 - t)^1.2, by position along the strand,
                            // falling to 40% at the tip. The glow pass then takes 35% of that.
                            float fade = (float) Math.pow(1.0 - t, 1.2) * (1f - (float) (i / 26.0) * 0.6f);
                            r.line(px, py, pz, x, yy, z, Colors.fade(0xFF9FF0FF, fade * 0.35f), 12f, false); // wide soft glow
                            r.line(px, py, pz, x, yy, z, Colors.fade(0xFFE8FFFF, fade),              4f,  false); // bright core
                        }
                        px = x; py = yy; pz = z;
                    }
                }
                drawn++;
                continue;
            }
            // three rings rippling outward, each starting a beat later and a
            // little higher
            for (int k = 0; k < 3; k++) {
                // Ripple k starts k * 130 ms late; t outside 0..1 means it has not started yet or
                // has finished.
                double t = (now - g.t0 - k * 130) / 900.0;
                if (t <= 0 || t >= 1) continue;
                float e = Cos.out((float) t);
                // The radius grows from 0.3 to 1.8 times Size as the eased value goes from 0 to 1.
                double rad = size.get().doubleValue() * (0.3 + 1.5 * e);   // spreads outward
                double y = g.y + k * 0.35 + e * 0.5;                       // and rises while it dies
                int col = Colors.fade(base | 0xFF000000, (float) Math.pow(1.0 - t, 1.3));
                double px = g.x + rad, pz = g.z;
                // Forty segments close the circle, starting from angle 0, where px and pz were
                // seeded.
                for (int i = 1; i <= 40; i++) {
                    double a = i / 40.0 * Math.PI * 2;
                    double x = g.x + Math.cos(a) * rad, z = g.z + Math.sin(a) * rad;
                    r.line(px, y, pz, x, y, z, col, 3f, false);
                    px = x; pz = z;
                }
            }
            drawn++;
        }
    }
}
