package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_9779;

/** Vignette-style red pulsing edges when health is low. */
public class LowHealth extends dev.vantage.core.Module {

    public final NumberSetting warn = add(new NumberSetting("Warn below", "Health (half-hearts x2) where the warning starts", 7.0, 2.0, 20.0, 1.0));
    public final BoolSetting absorption = add(new BoolSetting("Count absorption", "Golden hearts count as health", true));
    /** Last pulse value, 0..1; -1 before the first drawn frame. */
    public static float lastBeat = -1;
    /** Visual pulse style: a heartbeat, slow breathing, or a steady band that only swells. */
    public final ModeSetting pulse = add(new ModeSetting("Pulse", "Heartbeat, slow breathing, or a steady band", "Heartbeat", "Heartbeat", "Breath", "Steady"));
    public final NumberSetting intensity = add(new NumberSetting("Intensity", "How strong the red gets", 0.7, 0.1, 1.0, 0.05));
    public final NumberSetting reach = add(new NumberSetting("Reach", "How far the bands reach in, as a share of the screen", 0.16, 0.05, 0.5, 0.01));
    public static int drawn;
    public static boolean demo;

    private float level, phase;
    private long lastNs;

    public LowHealth() {
        super("Low Health Warning", "Red pulsing edges when your health is low", Category.COSMETIC);
    }

    @Override public void onRender2D(class_332 ctx, class_9779 tc) {
        class_746 p = mc.field_1724;
        // && binds tighter than ||, so demo overrides only the ability check, never the null or
        // spectator checks.
        if (p == null || p.method_7325() || p.method_31549().field_7480 && !demo) return;

        long now = System.nanoTime();
        // The first frame assumes 16 ms. Steps are capped at 0.1 s so a stall cannot jump the fade
        // or the pulse phase.
        float dt = lastNs == 0 ? 0.016f : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;

        float warnAt = warn.f();
        float hp = demo ? 3f : p.method_6032() + (absorption.on() ? p.method_6067() : 0);
        // With Warn below 7 and 3 health, danger is 4/7 ≈ 0.57. It reaches 1 at zero health and
        // stays 0 at or above the threshold.
        float danger = hp < warnAt ? Math.min(1f, (warnAt - hp) / warnAt) : 0f;
        // Fast fade in, slower fade out, quickest of all when dead.
        float target = danger > 0 ? 1f : 0f;
        float rate = p.method_29504() ? 12f : target > level ? 5f : 2.6f;
        // Exponential approach, independent of frame rate: rate 5 over 16 ms closes about 7.7% of
        // the gap.
        level += (target - level) * (1f - (float) Math.exp(-rate * dt));
        // Once faded out, level snaps to 0 and nothing is drawn.
        if (level < 0.01f) { level = 0; return; }

        // 64 bpm rising to 150 as danger grows; breath runs at half the tempo. "Steady" and calm mode drop the pulse entirely.
        float bpm = 64 + 86 * danger;
        if (pulse.is("Breath")) bpm /= 2;
        phase += dt * bpm / 60 * (float) (Math.PI * 2);
        float beat = pulse.is("Steady") || Cos.calm() ? 1f
            : pulse.is("Breath") ? 0.5f + 0.5f * (float) Math.sin(phase)
            : (float) Math.pow(Math.max(0, Math.sin(phase)), 4); // sharp thump, slow fall
        lastBeat = beat;

        // At the bottom of a beat, opacity still keeps 35% of intensity × level.
        float op = intensity.f() * level * (0.35f + 0.65f * beat);
        int w = ctx.method_51421(), h = ctx.method_51443();
        int steps = 14;
        // Per-side band depths from the Reach setting.
        int rx = Math.max(1, Math.round(w * reach.f())), ry = Math.max(1, Math.round(h * reach.f()));
        for (int i = 0; i < steps; i++) {
            float t = (float) i / steps;
            // Alpha falls off quadratically: step 0 is full strength, and step 7 of 14 is a
            // quarter.
            int a = Math.round(255f * op * (1f - t) * (1f - t));
            if (a <= 0) continue;
            int c = a << 24 | 0xE02828;
            // Each slice ends where the next begins, so integer rounding leaves no gaps across the
            // band.
            int x0 = rx * i / steps, x1 = rx * (i + 1) / steps;
            int y0 = ry * i / steps, y1 = ry * (i + 1) / steps;
            // Each step draws one slice of the four edge bands, fading towards the centre.
            ctx.method_25294(x0, 0, x1, h, c);         // left band
            ctx.method_25294(w - x1, 0, w - x0, h, c);  // right band
            ctx.method_25294(0, y0, w, y1, c);         // top band
            ctx.method_25294(0, h - y1, w, h - y0, c);  // bottom band
        }
        drawn++;
    }
}
