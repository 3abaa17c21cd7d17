package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_315;
import net.minecraft.class_3532;
import org.lwjgl.glfw.GLFW;

/** Detach the camera and fly it around while your body stays put. */
public class Freecam extends dev.vantage.core.Module {

    public final NumberSetting speed = add(new NumberSetting("Speed", "Blocks per second, or scroll while flying",
            12.0, 1.0, 200.0, 1.0));
    public final BoolSetting hideHand = add(new BoolSetting("Hide hand", "Don't draw your held item", true));
    public final BoolSetting seeUnderground = add(new BoolSetting("See underground",
            "No cave culling while flying, so caves and rooms under the ground draw when you fly into stone", true));
    public final BoolSetting caveView = add(new BoolSetting("Draw everything",
            "Draw terrain from both sides, so inside the ground you see caves and the surface from below instead of sky", true));
    public final BoolSetting baseView = add(new BoolSetting("See-through view",
            "Underground, hide natural terrain so only player-placed blocks and structures are left", false));
    public final BoolSetting bright = add(new BoolSetting("Fullbright", "Light everything up while flying", true));
    public final BoolSetting autoOff = add(new BoolSetting("Off on damage",
            "Turn off when you get hurt", true));

    /**
     * Set by the constructor; the static helpers go through active(), so they answer false or null
     * until this module is built, enabled and mc.field_1724 is present.
     */
    private static Freecam instance;

    private double x, y, z;
    private float yaw, pitch;
    private long lastNanos;
    private float lastHealth;
    private int lastHurtTime;

    public Freecam() {
        super("Freecam", "Fly the camera around while you stand still", Category.RENDER);
        bind = GLFW.GLFW_KEY_F4;
        instance = this;
    }

    /**
     * Returns null unless enabled and mc.field_1724 is set, so every caller must null-check.
     */
    public static Freecam active() {
        return instance != null && instance.on() && instance.mc.field_1724 != null ? instance : null;
    }

    @Override
    protected void onEnable() {
        // Enabling with no mc.field_1724 switches straight back off instead of seeding from
        // missing values.
        if (mc.field_1724 == null) { setEnabled(false); return; }
        // Seeds the free position from the current view, so enabling doesn't make the camera jump.
        class_243 pos = mc.field_1773.method_19418().method_71156();
        x = pos.field_1352; y = pos.field_1351; z = pos.field_1350;
        yaw = mc.field_1724.method_36454();
        pitch = mc.field_1724.method_36455();
        // Resets the frame clock so the first frame's dt isn't measured from the last flight.
        lastNanos = System.nanoTime();
        // Baselines for the damage check, taken now so an old hit doesn't end a fresh flight.
        lastHealth = mc.field_1724.method_6032();
        lastHurtTime = mc.field_1724.field_6235;
        if (mc.field_1761 != null) mc.field_1761.method_2925();
        // Cave culling stays off until onDisable, and onTick keeps it in line with the setting
        // afterwards.
        if (seeUnderground.on()) mc.field_1730 = false;
        flipTicks = 0;
        // Picks the starting side at once with the entry threshold, without the 20-tick wait; a
        // NaN surface starts above ground.
        double top = surface();
        underground = !Double.isNaN(top) && y < top - 4.0;
    }

    private boolean underground;    // see-through view currently on
    /**
     * Counts consecutive ticks of disagreement; any tick that agrees resets it, so a brief dip
     * doesn't swap.
     */
    private int flipTicks;          // how long we've been on the other side of the hysteresis band
    private static final int FLIP_TICKS = 20;

    /** The surface height around the free camera's XZ, or NaN in a dimension with a ceiling
     *  or when no nearby chunk is loaded. */
    private double surface() {
        if (mc.field_1687.method_8597().comp_643()) return Double.NaN;
        // Floor before casting so negative coordinates round down, e.g. -0.5 gives -1, not 0.
        int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
        int n = 0; double sum = 0;
        // A 5x5 grid of 25 columns, 8 blocks apart, within 16 blocks either way; only loaded
        // chunks are sampled.
        for (int dx = -16; dx <= 16; dx += 8) for (int dz = -16; dz <= 16; dz += 8) {
            int px = cx + dx, pz = cz + dz;
            // Shifting by 4 gives the chunk coordinate and rounds down for negatives too, e.g. -1
            // maps to chunk -1.
            if (mc.field_1687.method_8393(px >> 4, pz >> 4)) {
                sum += mc.field_1687.method_8624(class_2902.class_2903.field_13202, px, pz);
                n++;
            }
        }
        if (n == 0) return Double.NaN;
        double avg = sum / n;
        // The column right under the camera wins when it is higher than the average.
        if (!mc.field_1687.method_8393(cx >> 4, cz >> 4)) return avg;
        // With an average of 64 and the column under the camera at 70, the surface is 70.
        return Math.max(avg, mc.field_1687.method_8624(class_2902.class_2903.field_13202, cx, cz));
    }

    /** Hysteresis band: going under needs more than 4 blocks below the surface, coming back
     *  out needs more than 1 block above it. */
    private boolean belowSurface(double top) {
        // With top at 64, going under needs y below 60 and coming out needs y above 65; between
        // them the state holds.
        return underground ? y <= top + 1.0 : y < top - 4.0;
    }

    /** Tracks whether the free camera is underground and switches the see-through view to match. */
    private void updateBaseView() {
        double top = surface();
        // Checked again because surface() returns NaN both here and for unloaded chunks; only the
        // unloaded case keeps the current state and count.
        if (mc.field_1687.method_8597().comp_643()) {
            // No surface to measure against: never count as underground.
            underground = false;
        } else if (!Double.isNaN(top)) {
            // Hysteresis: crossing the surface by a couple of blocks shouldn't flicker the swap.
            boolean want = belowSurface(top);
            flipTicks = want != underground ? flipTicks + 1 : 0;
            if (flipTicks >= FLIP_TICKS) { underground = want; flipTicks = 0; }
        }
        // Written every tick, so toggling the see-through setting takes effect on the next tick.
        Xray.setOverride(underground && baseView.on());
    }

    /** Whether the free camera currently counts as underground. */
    public static boolean hideLod() {
        Freecam f = active();
        return f != null && f.underground;
    }

    @Override
    protected void onDisable() {
        // Cleared so hideLod and the override start from above ground on the next enable.
        underground = false;
        flipTicks = 0;
        Xray.setOverride(false);
        // Cave culling comes back only if Xray isn't also keeping it off.
        if (!Xray.active()) mc.field_1730 = true;
    }

    public static boolean caveView() {
        Freecam f = active();
        return f != null && f.caveView.on();
    }

    public static boolean bright() {
        Freecam f = active();
        return f != null && f.bright.on();
    }

    // --- module glue ---

    @Override
    public void onJoinWorld() { switchOffForNewWorld(); }

    @Override
    public void onLeaveWorld() { switchOffForNewWorld(); }

    @Override
    public void onDimensionChange() { switchOffForNewWorld(); }

    /** Turn Freecam off when the world underneath it changes. */
    private void switchOffForNewWorld() {
        if (on()) setEnabled(false);
    }

    @Override
    public void onTick() {
        // Ends the flight on method_29504 before any damage check runs.
        if (mc.field_1724.method_29504()) { setEnabled(false); return; }
        // Losing health or getting a fresh hurt flash ends the flight.
        if (autoOff.on() && (mc.field_1724.method_6032() < lastHealth
                || mc.field_1724.field_6235 > lastHurtTime)) {
            setEnabled(false);
            return;
        }
        // Baselines move every tick, even with autoOff off, so only a drop since the last tick
        // counts and switching autoOff on later doesn't fire for old damage.
        lastHealth = mc.field_1724.method_6032();
        lastHurtTime = mc.field_1724.field_6235;
        updateBaseView();
        // Seeing underground means skipping cave culling, or the chunk building throws away
        // every block in a room it thinks nobody could reach.
        mc.field_1730 = !seeUnderground.on() && !Xray.active();
    }

    /** Scroll wheel: up speeds up, down slows down, by 25% or at least 1 either way. */
    public void scroll(double wheel) {
        double now = speed.get().doubleValue();
        // Up from 12 gives max(13, 15) = 15, up from 2 gives 3; down from 12 gives min(11, 9.6) =
        // 9.6. A wheel value of 0 counts as down.
        speed.set(wheel > 0 ? Math.max(now + 1, now * 1.25) : Math.min(now - 1, now / 1.25));
        mc.field_1705.method_1758(class_2561.method_43470("Freecam speed " + speed.text()), false);
    }

    /** Camera rotation from mouse movement. */
    public void turn(double dx, double dy) {
        // 0.15 degrees per unit of mouse movement; yaw is left unbounded while pitch is clamped.
        yaw += (float) dx * 0.15f;
        pitch = class_3532.method_15363(pitch + (float) dy * 0.15f, -90.0f, 90.0f);
    }

    /** Move the camera. Per frame so the camera glides instead of stepping tick to tick. */
    public void frame() {
        long now = System.nanoTime();
        // Capped at 0.1 s so a stall doesn't throw the camera far. The clock updates before the
        // menu check, so closing a menu doesn't bring a catch-up step.
        double dt = Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;
        if (mc.field_1755 != null) return; // standing still while a menu is open

        // Read the movement, jump and sneak keys straight from the options.
        class_315 opts = mc.field_1690;
        double fwd = (opts.field_1894.method_1434() ? 1 : 0) - (opts.field_1881.method_1434() ? 1 : 0);
        double strafe = (opts.field_1913.method_1434() ? 1 : 0) - (opts.field_1849.method_1434() ? 1 : 0);
        double vert = (opts.field_1903.method_1434() ? 1 : 0) - (opts.field_1832.method_1434() ? 1 : 0);
        if (fwd == 0 && strafe == 0 && vert == 0) return;

        // Holding field_1867 triples the speed: 12 blocks per second at 60 fps is about 0.2 blocks
        // a frame, 0.6 tripled.
        double step = speed.get().doubleValue() * (opts.field_1867.method_1434() ? 3 : 1) * dt;
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad), cos = Math.cos(rad);
        // Yaw 0 moves forward along +z; yaw 90 moves along -x.
        double mx = -sin * fwd + cos * strafe;
        double mz = cos * fwd + sin * strafe;
        double len = Math.sqrt(mx * mx + mz * mz);
        // Normalised so diagonal movement isn't about 1.41 times faster; vertical is added on top,
        // so climbing while moving covers more ground.
        if (len > 0) { mx /= len; mz /= len; }
        x += mx * step;
        z += mz * step;
        y += vert * step;
    }

    /** Pin the camera at a given spot and rotation. */
    public void place(double x, double y, double z, float yaw, float pitch) {
        // No pitch clamp here, unlike turn().
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }

    static Freecam get() { return Modules.get(Freecam.class); }
}
