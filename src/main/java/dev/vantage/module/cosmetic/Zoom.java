package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Keys;
import dev.vantage.core.Modules;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;
import org.lwjgl.glfw.GLFW;

/**
 * Hold-to-zoom with smooth easing in and out. The FOV is divided by the eased zoom factor,
 * look sensitivity can be scaled down by {@link #sensitivity()}, and while zoomed it can also
 * switch on vanilla's smooth camera and adjust the zoom level with the scroll wheel.
 */
public class Zoom extends dev.vantage.core.Module {

    public final NumberSetting zoom = add(new NumberSetting("Zoom", "How many times closer while the key is held", 4.0, 1.5, 20.0, 0.5));
    public final NumberSetting smoothness = add(new NumberSetting("Smoothness", "0 snaps, 100 glides in slowly", 60, 0, 100, 5));
    public final BoolSetting scroll = add(new BoolSetting("Scroll to adjust",
            "The mouse wheel changes the zoom while held", true));
    public final BoolSetting lowerSens = add(new BoolSetting("Lower sensitivity",
            "Mouse speed divided by the zoom, so aiming stays steady", true));
    public final BoolSetting cinematic = add(new BoolSetting("Cinematic camera", "Vanilla's smooth camera while zoomed", false));

    /** Tracked zoom-FOV applications. */
    public static int applied;

    /** While true the zoom is on regardless of the bind and open screens. */
    public static boolean force;

    private double current = 1.0;     // smoothed zoom factor (1 = none)
    private double target = 1.0;
    private long lastNs;
    private boolean held;
    private boolean smoothWas;

    public Zoom() {
        super("Zoom", "Hold a key to zoom in, smooth in and out", Category.COSMETIC);
        bind = GLFW.GLFW_KEY_C;   // default key: C
    }

    @Override public boolean holdKey() { return true; }

    /** The active (enabled) zoom, or null. */
    public static Zoom active() {
        Zoom z = Modules.get(Zoom.class);
        return z != null && z.on() ? z : null;
    }

    /** Whether the zoom was held this tick. */
    public boolean held() { return held; }

    @Override
    public void onTick() {
        // && binds tighter than ||, so force alone is enough. Otherwise the key must be down with
        // no screen open.
        boolean now = force                          // forced zoom ignores the key and open screens
                || (bind != -1 && Keys.down(mc, bind)) && mc.field_1755 == null;
        // The target is set only on press and release, so scroll changes hold until the key is let
        // go.
        if (now && !held) target = zoom.get().doubleValue();   // key pressed → zoom in
        if (!now && held) target = 1.0;                        // released → ease back out
        if (cinematic.on()) {
            // The user's smooth-camera value is saved on press and put back on release.
            if (now && !held) { smoothWas = mc.field_1690.field_1914; mc.field_1690.field_1914 = true; }
            if (!now && held) mc.field_1690.field_1914 = smoothWas;   // restore the user's own setting
        }
        held = now;
    }

    @Override protected void onDisable() {
        // The saved value is restored only if the zoom was held when the module was disabled.
        if (held && cinematic.on()) mc.field_1690.field_1914 = smoothWas;
        held = false; target = 1; current = 1;
    }

    /**
     * Divide an FOV by the current (eased) zoom level.
     */
    public float apply(float fov) {
        step();
        // Exact equality works because step() snaps current onto target once it is within 0.002.
        if (current == 1.0) return fov;
        applied++;
        return (float) (fov / current);
    }

    /** Advance the smoothed zoom toward the target. */
    private void step() {
        long now = System.nanoTime();
        // The first call assumes 16 ms. Gaps are capped at 0.1 s so a stall cannot jump the zoom.
        float dt = lastNs == 0 ? 0.016f : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;
        if (current == target) return;
        // The rate is 30 at smoothness 0 and 5 at 100; at 60 it is 15.
        double rate = 30.0 - 25.0 * smoothness.get().doubleValue() / 100.0;   // higher smoothness = slower rate
        double lc = Math.log(current), lt = Math.log(target);          // ease in log-space (perceptual)
        // Each step covers 1-e^(-dt*rate) of the log distance, about 21% for dt = 0.016 and rate
        // 15. In log space, 1→4 takes as long as 4→16.
        current = Math.exp(lc + (lt - lc) * (1.0 - Math.exp(-dt * rate)));
        if (Math.abs(target - current) < 0.002) current = target;
    }

    /** Look-sensitivity multiplier while zoomed. */
    public double sensitivity() {
        // A zoom of 4 gives sensitivity 0.25. At no zoom the multiplier stays 1.
        return lowerSens.on() && current > 1.0 ? 1.0 / current : 1.0;
    }

    /** Scroll-wheel zoom adjust while held. Returns whether the scroll was consumed. */
    public boolean wheel(double y) {
        if (!held || !scroll.on() || y == 0) return false;
        // Each notch multiplies or divides the target by 1.2, clamped to 1.1..50, which can go
        // beyond the setting's 20.
        target = Math.max(1.1, Math.min(50.0, target * (y > 0 ? 1.2 : 0.8333333)));
        return true;
    }
}
