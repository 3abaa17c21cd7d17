package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.render.R3;
import dev.vantage.render.RenderStyle;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.Header;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * The look of the game-drawn ESP family: merged outlines, glow, distance fade, label
 * size, and the beta declutter options.
 *
 * The queries below read live settings, with defaults for when this module is off,
 * so the drawing modules stay correct either way.
 */
public class EspStyle extends dev.vantage.core.Module {

    public final BoolSetting merge = add(new BoolSetting("Merge outlines", "Touching blocks of one kind share one outline instead of a cube each", true));
    public final BoolSetting glow = add(new BoolSetting("Glow", "A soft wide line under every outline", true));
    /**
     * These distances match fade(): full strength to 64 blocks, 0.45 at 256.
     */
    public final BoolSetting fade = add(new BoolSetting("Distance fade", "Boxes, fills and labels fade out past 64 blocks, down to 45% at 256", true));
    public final NumberSetting lines = add(new NumberSetting("Line width", "Scales every outline", 1.0, 0.5, 2.0, 0.1));
    public final BoolSetting shrink = add(new BoolSetting("Shrink labels", "Labels get smaller with distance instead of staying one size", true));
    public final NumberSetting minLabel = add(new NumberSetting("Min label size", "How small a far label may get", 0.55, 0.3, 1.0, 0.05)).visibleIf(shrink::on);
    public final BoolSetting fillsFade = add(new BoolSetting("Fade fills too", "Distance fade also thins the translucent fills", true)).visibleIf(fade::on);
    public final BoolSetting depth = add(new BoolSetting("Depth cue", "What you can see draws crisp, what is behind blocks draws dimmer", true));
    public final BoolSetting reveal = add(new BoolSetting("Reveal", "New outlines fade in over a third of a second instead of popping", true));
    public final NumberSetting fillOpacity = add(new NumberSetting("Fill opacity", "Scales every translucent fill (16% fill alone, 11% next to an outline at 1.0)", 1.0, 0.25, 2.0, 0.05));
    public final NumberSetting labelSize = add(new NumberSetting("Label size", "Scales every world label", 0.8, 0.5, 1.6, 0.05));
    public final BoolSetting labelBacking = add(new BoolSetting("Label backing", "A small dark pill behind world labels (off: plain text with a shadow)", true));
    /**
     * 512 is also the fallback labelRange() returns while this module is off.
     */
    public final NumberSetting labelRange = add(new NumberSetting("Label range", "Labels fade out over the last third of this distance and are gone past it", 512.0, 64.0, 1024.0, 32.0));

    /** Declutter settings, shown only while beta is unlocked. */
    public final Header declutterHead =
            add(new Header("Declutter (beta)")).visibleIf(Modules::betaUnlocked);
    /**
     * Declutter only applies while beta is unlocked, whatever this toggle says; see declutter().
     */
    public final BoolSetting declutter = add(new BoolSetting("Declutter", "Beta: touching boxes of one kind become one outline with a count, at most Max boxes and Max labels draw, labels never overlap, far ones fade", true)).visibleIf(Modules::betaUnlocked);
    public final BoolSetting groupBoxes = add(new BoolSetting("Group boxes", "Touching marks of one kind share one outline and one label (\"32 chests\")", true)).visibleIf(() -> Modules.betaUnlocked() && declutter.on());
    /** Outline hugs the cluster's actual shape (L-shaped clusters stay L-shaped);
     *  Box is the plain bounding-box cube. */
    public final ModeSetting groupShape = add(new ModeSetting("Group shape", "Outline follows the real outline of the cluster (L-shapes stay L-shaped); Box is the plain box round it", "Outline", "Outline", "Box")).visibleIf(() -> Modules.betaUnlocked() && declutter.on() && groupBoxes.on());
    /** Off by default so group fills do not stack into solid slabs. */
    public final BoolSetting groupFillSet = add(new BoolSetting("Group fill", "A translucent fill on group outlines (off: outline only, so groups do not stack into slabs)", false)).visibleIf(() -> Modules.betaUnlocked() && declutter.on() && groupBoxes.on());
    public final NumberSetting groupMin = add(new NumberSetting("Group from", "A cluster needs at least this many marks to become one outline", 3, 2, 12, 1)).visibleIf(() -> Modules.betaUnlocked() && declutter.on() && groupBoxes.on());
    public final NumberSetting maxBoxes = add(new NumberSetting("Max boxes", "Most separate boxes (groups count as one) drawn at once, nearest first; the rest fold into \"+N more\"", 40, 10, 300, 5)).visibleIf(() -> Modules.betaUnlocked() && declutter.on());
    public final NumberSetting maxLabels = add(new NumberSetting("Max labels", "Most world labels drawn at once; the less important of two that would overlap is hidden", 24, 5, 100, 1)).visibleIf(() -> Modules.betaUnlocked() && declutter.on());
    public final BoolSetting farLabels = add(new BoolSetting("Fade far labels", "Labels past about 40 blocks fade towards half strength", true)).visibleIf(() -> Modules.betaUnlocked() && declutter.on());

    /** Outline weight at the standard width setting {@link #STD}. */
    public static final float WEIGHT = 1.4f;
    /** Translucent-fill alpha out of 255 when the fill is alone / next to an outline. */
    public static final int FILL_ONLY = 30, FILL_WITH = 14;
    /** Standard line-width setting. */
    public static final float STD = 2.0f;

    /**
     * This is the last constructed instance. The static queries fall back to defaults while it is
     * null or off.
     */
    private static EspStyle instance;
    public EspStyle() {
        super("ESP Style", "The look of all world drawing: merged outlines, glow, distance fade, label size", Category.RENDER);
        onByDefault();
        instance = this;
    }

    /**
     * Every live() query returns its fallback when there is no instance or the module is off.
     */
    private static boolean live() { return instance != null && instance.on(); }
    public static boolean merge() { return live() && instance.merge.on(); }
    public static boolean glow() { return live() && instance.glow.on(); }
    public static boolean shrink() { return live() && instance.shrink.on(); }
    public static float minLabel() { return live() ? instance.minLabel.f() : 1f; }
    /** Overall outline width multiplier. */
    public static float lineScale() { return live() ? instance.lines.f() : 1f; }
    public static boolean fillsFade() { return live() && instance.fade.on() && instance.fillsFade.on(); }
    public static boolean depth() { return live() && instance.depth.on(); }
    /** Only while beta is unlocked. */
    public static boolean declutter() { return live() && Modules.betaUnlocked() && instance.declutter.on(); }
    public static boolean groupBoxes() { return declutter() && instance.groupBoxes.on(); }
    /** True when group outlines follow the cluster's real shape, not the cube. */
    public static boolean groupOutline() { return declutter() && instance.groupShape.is("Outline"); }
    public static boolean groupFill() { return declutter() && instance.groupFillSet.on(); }
    /**
     * These three read the instance without live(), so they need an instance to exist and return
     * setting values even while the module is off.
     */
    public static int groupMin() { return instance.groupMin.i(); }
    public static int maxBoxes() { return instance.maxBoxes.i(); }
    public static int maxLabels() { return instance.maxLabels.i(); }
    public static boolean farLabels() { return declutter() && instance.farLabels.on(); }
    public static boolean reveal() { return live() && instance.reveal.on(); }
    public static float labelSize() { return live() ? instance.labelSize.f() : 1f; }
    /**
     * Backing is on whenever the Style is not live.
     */
    public static boolean labelBacking() { return !live() || instance.labelBacking.on(); }
    public static float labelRange() { return live() ? instance.labelRange.f() : 512f; }
    /** Multiplier for translucent fill alphas. */
    public static float fillScale() { return live() ? instance.fillOpacity.f() : 1f; }

    /** One {@link RenderStyle}, refilled on each call rather than reallocated. */
    private static final RenderStyle SNAPSHOT = new RenderStyle();

    /**
     * This always returns the same object and overwrites it, so a caller must not keep it across
     * calls.
     */
    public static RenderStyle snapshot() {
        RenderStyle s = SNAPSHOT;
        s.reveal = reveal();
        s.merge = merge();
        s.declutter = declutter();
        s.fillsFade = fillsFade();
        s.depth = depth();
        s.glow = glow();
        s.shrink = shrink();
        s.minLabel = minLabel();
        s.labelSize = labelSize();
        s.labelBacking = labelBacking();
        s.labelRange = labelRange();
        s.farLabels = farLabels();
        s.groupBoxes = groupBoxes();
        s.groupOutline = groupOutline();
        s.groupFill = groupFill();
        // fadeOn is the plain fade toggle. fillsFade above also requires Fade fills too.
        s.fadeOn = live() && instance.fade.on();
        s.lineScale = lineScale();
        // These read the instance directly, so they need one to exist.
        boolean hasInstance = instance != null;
        // With no instance these become 0 instead of throwing.
        s.groupMin = hasInstance ? groupMin() : 0;
        s.maxBoxes = hasInstance ? maxBoxes() : 0;
        s.maxLabels = hasInstance ? maxLabels() : 0;
        return s;
    }

    /** Outline weight for a width setting; the standard setting gives {@link #WEIGHT}. */
    public static float weight(float setting) { return WEIGHT * setting / STD; }

    /** Translucent-fill alpha, scaled by the Style's fill opacity and a caller
     *  multiplier, clamped to a visible floor and the byte ceiling. */
    public static int fillAlpha(boolean withOutline, float mult) {
        int base = withOutline ? FILL_WITH : FILL_ONLY;
        // At scale and multiplier 1 this is 14 next to an outline and 30 alone. The floor of 1
        // keeps even a zero multiplier from giving alpha 0.
        return Math.max(1, Math.min(255, Math.round(base * fillScale() * mult)));
    }

    /** The colour with its alpha replaced by the fill alpha. */
    public static int fill(int color, boolean withOutline, float mult) {
        // Only alpha is replaced; RGB is kept.
        return (color & 0x00FFFFFF) | (fillAlpha(withOutline, mult) << 24);
    }

    /** The one box drawer every filled/outlined box goes through: fill, then outline. */
    public static void box(R3 r, class_238 b, int color, boolean outline, boolean fill, float weightSetting, float fillMult, boolean depth) {
        // The fill is drawn before the outline, so the outline sits over it.
        if (fill) r.fill(b, fill(color, outline, fillMult), depth);
        if (outline) r.box(b, color, weight(weightSetting), depth);
    }

    /** Outline-only box at the standard width. */
    public static void box(R3 r, class_238 b, int color, boolean depth) {
        // A width setting of 2 is the standard STD width.
        box(r, b, color, true, false, STD, 1f, depth);
    }

    /** A flat box outline on the ground at height y, spanning x0..x1 and z0..z1,
     *  optionally filled. */
    public static void zone(R3 r, double x0, double z0, double x1, double z1, double y, int color, boolean outline, boolean fill, boolean depth) {
        // The fill alpha drops to FILL_WITH when the outline is also drawn.
        if (fill) r.flat(x0, z0, x1, z1, y, fill(color, outline, 1f), depth);
        if (outline) {
            float w = weight(STD);
            r.line(x0, y, z0, x1, y, z0, color, w, depth);
            r.line(x1, y, z0, x1, y, z1, color, w, depth);
            r.line(x1, y, z1, x0, y, z1, color, w, depth);
            r.line(x0, y, z1, x0, y, z0, color, w, depth);
        }
    }

    /** A vertical beam from y0 to y1 at (x, z), at the standard width, depth-tested. */
    public static void beam(R3 r, double x, double y0, double y1, double z, int color) {
        r.line(x, y0, z, x, y1, z, color, weight(STD), true);
    }

    /** Line from the crosshair to a point, at 80% alpha. */
    public static void tracer(R3 r, class_243 target, int color) { r.tracer(target, (color & 0x00FFFFFF) | 0xCC000000, 0.84000003f); }

    /** Alpha multiplier for boxes/fills/labels by camera distance: full up to 64
     *  blocks, down to 0.45 at 256. 1 when the Style or fade is off. */
    public static float fade(double dist) {
        if (!live() || !instance.fade.on() || dist <= 64) return 1;
        // Fading ramps over 192 blocks, from 64 to 256. At 160 blocks t is 0.5, giving 1 - 0.55 *
        // 0.25 = 0.8625. At 256 blocks and beyond it is 0.45.
        double t = Math.min(1, (dist - 64) / 192);
        return (float) (1 - 0.55 * t * t); // quadratic ease-in
    }

    /** Outline width scaled by the overall {@link #lineScale} then, with distance fade
     *  on, tapered down to 70% at 256 blocks. */
    public static float widthAt(float base, double dist) {
        float w = base * lineScale();
        // Unlike fade(), the taper starts at 0 blocks. At 128 blocks it gives 0.85 of the width,
        // and it holds at 0.7 from 256 on.
        return live() && instance.fade.on() ? w * (float) (1 - 0.3 * Math.min(1, dist / 256)) : w;
    }
}
