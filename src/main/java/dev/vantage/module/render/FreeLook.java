package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Keys;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_5498;
import org.lwjgl.glfw.GLFW;

/**
 * Look around with the camera while your own rotation stays frozen.
 *
 * <p>While active the view is switched to third person and the camera keeps its own yaw
 * and pitch, turned by the mouse through {@link #turn}. The player's rotation is only
 * written when it ends with Return off.
 */
public class FreeLook extends dev.vantage.core.Module {

    public final ModeSetting mode = add(new ModeSetting("Mode",
            "Hold: active while the key is held. Toggle: the key switches it on and off",
            "Hold", "Hold", "Toggle"));
    public final BoolSetting seeThrough = add(new BoolSetting("See through blocks",
            "The camera is not pushed in by walls and does not stop at them: it sits where you "
                    + "point it, inside the wall if need be. Off: the vanilla third person camera "
                    + "is pulled in", false));
    public final NumberSetting distance = add(new NumberSetting("Distance",
            "How far behind you the camera sits, in blocks (vanilla is 4)", 4, 1, 12, 0.5));
    public final BoolSetting returnView = add(new BoolSetting("Return",
            "When it ends the camera snaps back to where you look. Off: your player turns to "
                    + "where the camera was looking", true));

    private static FreeLook instance;

    public FreeLook() {
        super("Free Look", "Look around your player without turning it", Category.RENDER);
        beta();
        bind = GLFW.GLFW_KEY_LEFT_ALT; // left Alt
        instance = this;
    }

    @Override
    public boolean holdKey() {
        // The module handles its own hold/toggle logic in onTick.
        return true;
    }

    private boolean active;
    private boolean latched;

    /** Camera rotation, started from the player's and turned by the mouse. */
    private float yaw, pitch;

    /** True while this module has switched chunk culling off. */
    private boolean culled;

    /** Perspective to restore when it ends. */
    private class_5498 before;

    /** The module while it is driving the camera, else null. */
    public static FreeLook active() {
        FreeLook i = instance;
        // Freecam takes precedence: while it is active this returns null even if free look is
        // running.
        return i != null && i.active && i.on()
                && i.mc.field_1724 != null && Freecam.active() == null ? i : null;
    }

    @Override
    public void onBindPress() {
        // The latch only flips while Freecam is not active.
        if (mode.is("Toggle") && Freecam.active() == null) latched = !latched;
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null) return;

        // Freecam takes over when both are on.
        if (Freecam.active() != null) {
            // false means the player is never turned when Freecam takes over.
            stop(false);
            return;
        }

        // In Toggle mode the latch decides. In Hold mode the key must be bound (not -1),
        // field_1755 must be null and the key must be down. method_29504() forces false in both
        // modes.
        boolean want = mc.field_1724.method_29504() ? false
                : mode.is("Toggle") ? latched
                : bind != -1 && mc.field_1755 == null
                        && Keys.down(mc, bind);

        // start runs before the perspective is forced below, so before records the perspective
        // from before free look.
        if (want && !active) start();
        else if (!want && active) stop(true);
        if (!active) return;

        // Force third person while active.
        if (mc.field_1690.method_31044() != class_5498.field_26665)
            mc.field_1690.method_31043(class_5498.field_26665);

        // See through blocks: chunk culling stays off while active.
        if (seeThrough.on()) {
            // culled marks that this module turned culling off, so restoreCull only undoes its own
            // change.
            mc.field_1730 = false;
            culled = true;
        } else restoreCull();
    }

    private void start() {
        yaw = mc.field_1724.method_36454();
        pitch = mc.field_1724.method_36455();
        before = mc.field_1690.method_31044();
        active = true;
    }

    private void stop(boolean apply) {
        // Even when inactive, the latch is cleared so a later tick does not restart.
        if (!active) {
            latched = false;
            return;
        }
        active = false;
        latched = false;

        // Return off: the player turns to where the camera was looking.
        if (apply && !returnView.on() && mc.field_1724 != null) {
            // The setter and the field get the same value, for both yaw and pitch.
            mc.field_1724.method_36456(yaw); mc.field_1724.field_5982 = yaw;
            mc.field_1724.method_36457(pitch); mc.field_1724.field_6004 = pitch;
        }
        // The perspective is only restored if start captured one.
        if (before != null && mc.field_1690 != null) mc.field_1690.method_31043(before);
        before = null;
        restoreCull();
    }

    /** Whether this module currently holds chunk culling off. */
    public static boolean holdingCull() { return instance != null && instance.culled; }

    private void restoreCull() {
        if (!culled) return;
        culled = false;
        // Only put the cull back if Xray is not holding it.
        if (!Xray.active()) mc.field_1730 = true;
    }

    /**
     * Every exit path stops without applying the camera rotation to the player.
     */
    @Override protected void onDisable() { stop(false); }
    @Override public void onJoinWorld() { stop(false); }
    @Override public void onLeaveWorld() { stop(false); }
    @Override public void onDimensionChange() { stop(false); }

    /* ---------------- Camera driven by the mouse ---------------- */

    /** Feed the mouse deltas the game would have used to turn the player. */
    public void turn(double dx, double dy) {
        yaw = FreeLookMath.turnYaw(yaw, dx);
        pitch = FreeLookMath.turnPitch(pitch, dy);
    }

    /** Set the camera rotation directly. */
    public void place(float yaw, float pitch) {
        // Set values pass through the same wrap and clamp as mouse turns.
        this.yaw = FreeLookMath.wrapDegrees(yaw);
        this.pitch = FreeLookMath.clampPitch(pitch);
    }

    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public double distance() { return distance.get(); }
    public boolean seeThrough() { return seeThrough.on(); }
    public boolean isLatched() { return latched; }
}
