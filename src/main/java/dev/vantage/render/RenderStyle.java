/*
 * Public fields, set elsewhere and not checked here, carry the shared render choices. Its two
 * methods turn a distance into a fade factor and a line width.
 */
package dev.vantage.render;

/** Render settings shared by the modules. */
public final class RenderStyle {
    public static final float WEIGHT = 1.4f;
    public boolean reveal;
    public boolean merge;
    public boolean declutter;
    public boolean fillsFade;
    public boolean depth;
    public boolean glow;
    public boolean shrink;
    public boolean labelBacking;
    public boolean farLabels;
    public boolean groupBoxes;
    public boolean groupOutline;
    public boolean groupFill;
    public boolean fadeOn;
    public float minLabel = 1f;
    /** Label text scale. */
    public float labelSize = 1f;
    public float labelRange = 512f;
    /** Multiplier on line widths; see widthAt. */
    public float lineScale = 1f;
    public int groupMin, maxBoxes, maxLabels;

    /** Fade factor for a distance; 1 when fading is off. */
    public float fade(double dist) {
        return fadeOn ? R3.fadeAt(dist) : 1f;
    }

    /**
     * Line width scaled by lineScale. With fading on it thins by up to 30% out to 256
     * blocks.
     */
    public float widthAt(float base, double dist) {
        float w = base * lineScale;
        if (!fadeOn) return w;
        // Example: base 2 with lineScale 1.5 gives 3; at 128 blocks the factor is 1 − 0.3·0.5 =
        // 0.85, giving 2.55; at 256 blocks or more it stays at 0.7, giving 2.1.
        return w * (float) (1.0 - 0.3 * Math.min(1.0, dist / 256.0));
    }
}
