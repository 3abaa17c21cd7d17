/*
 * Pure angle arithmetic for a free-look camera, with no game state. Mouse deltas become yaw and
 * pitch turns, yaw wraps into [-180, 180) and pitch is clamped to ±90. orbit then places the
 * camera a set distance from a pivot along those angles.
 */
package dev.vantage.module.render;

/**
 * The angle rules behind Free Look, free of game state: mouse turns, the wrap and clamp
 * every camera angle passes through, and the orbit that puts the camera behind the pivot.
 */
public final class FreeLookMath {

    private FreeLookMath() {}

    /** Degrees per unit of raw mouse delta, as Freecam turns. */
    private static final float SENSITIVITY = 0.15f;

    /** Yaw after a horizontal mouse delta, wrapped to [-180, 180). */
    public static float turnYaw(float yaw, double dx) {
        // Example: yaw 170 with dx 100 turns by 15 to 185, which wraps to -175.
        return wrapDegrees(yaw + (float) dx * SENSITIVITY);
    }

    /** Pitch after a vertical mouse delta, held within ±90. */
    public static float turnPitch(float pitch, double dy) {
        // Pitch is clamped and not wrapped, so turning past straight up or down stops there.
        return clampPitch(pitch + (float) dy * SENSITIVITY);
    }

    /** Any angle to [-180, 180). */
    public static float wrapDegrees(float deg) {
        // Java's % keeps the sign of the dividend, leaving d in (-360, 360); the two folds below
        // bring it into range.
        float d = deg % 360f;
        // Example: 190 becomes -170, and exactly 180 becomes -180, keeping the upper bound open.
        if (d >= 180f) d -= 360f;
        // Example: -190 becomes 170.
        if (d < -180f) d += 360f;
        return d;
    }

    public static float clampPitch(float pitch) {
        return Math.max(-90f, Math.min(90f, pitch));
    }

    /**
     * Camera position {@code d} blocks behind the pivot, looking along yaw/pitch (degrees):
     * yaw 0 looks toward +z, positive pitch looks down, so the camera sits at -z and above.
     */
    public static double[] orbit(double px, double py, double pz, float yaw, float pitch, double d) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // h is the horizontal share of the distance; at pitch ±90 it is 0, so the camera sits
        // straight above or below the pivot.
        double h = Math.cos(p) * d;
        // Example: yaw 0, pitch 0, d 4 gives (px, py, pz - 4). Pitch 30 puts the camera 2 higher
        // and 3.46 back.
        return new double[]{ px + Math.sin(y) * h, py + Math.sin(p) * d, pz - Math.cos(y) * h };
    }
}
