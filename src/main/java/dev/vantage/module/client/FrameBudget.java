package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Hud;
import dev.vantage.core.Perf;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.Locale;

import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * The frame budget: three beta faces of one task.
 *
 * 1. Each module's cost per frame, shown in the Active tab (see {@link Perf}).
 * 2. A scan budget in milliseconds per tick for the finders' chunk scans.
 * 3. A hint line naming the heaviest module when the frame rate is below the target.
 */
public class FrameBudget extends dev.vantage.core.Module {

    /** Scan time per tick. Without this module it is 2 ms. */
    public final NumberSetting budget = add(new NumberSetting("Scan budget (ms)",
        "Chunk scans of the finders may use this much time per tick together; "
            + "the rest waits for the next tick (without this module it is 2 ms)",
        3.0, 0.5, 10.0, 0.5));

    /** Whether the Active tab shows each card's ms-per-frame column. */
    public final BoolSetting column = add(new BoolSetting("ms column",
        "A ms per frame column on every card of the Active tab", true));

    /** The hint itself. Off = the hint is never drawn. */
    public final BoolSetting hint = add(new BoolSetting("Heaviest module hint",
        "While the frame rate is under the target, a HUD line names the module that costs "
            + "the most, but only one that takes at least 1 ms and at least 10% of the frame; "
            + "otherwise nothing is shown", true));

    /** Below this fps the hint appears. */
    public final NumberSetting target = (NumberSetting) add(new NumberSetting("FPS target",
        "The hint shows below this frame rate", 60, 20, 240, 5))
        .visibleIf(hint::on);

    /** The hint's own HUD slot. */
    public final ModeSetting corner = (ModeSetting) add(new ModeSetting("HUD corner", "Where the hint goes",
        "Bottom Left", Hud.CORNERS)).visibleIf(hint::on);

    /** How many times the hint line has been drawn. */
    public static int drawn;

    static {
        HudElements.declare("framebudget", "Frame Budget", "Bottom Left", FrameBudget.class);
    }

    public FrameBudget() {
        super("Frame Budget",
            "Which module costs what (ms per frame in the Active tab), a time budget for the "
                + "finders' chunk scans, and a hint naming the heaviest module when the frame "
                + "rate is low", Category.CLIENT);
        beta();
    }

    /** Measuring runs only while the module is on. */
    @Override protected void onEnable() { Perf.track = true; }
    @Override protected void onDisable() { Perf.track = false; }

    /** The heaviest module taking at least 1 ms and at least 10% of a frame at this fps, or null. */
    public static String heaviest(int fps) {
        return Perf.heaviest(Math.max(1.0, 100.0 / Math.max(1, fps)));
    }

    /** The hint's text, or null when there is no guilty module this frame. */
    public static String hintText(int fps) {
        String h = heaviest(fps);
        return h == null ? null : "fps " + fps + "  -  heaviest: " + h + " "
            + String.format(Locale.ROOT, "%.2f", Perf.msFor(h)) + " ms";
    }

    @Override public void onRender2D(class_332 g, class_9779 delta) {
        if (!hint.on() || Hud.hidden()) return;
        int fps = mc.method_47599();
        if (fps >= target.i()) return;
        String s = hintText(fps);
        if (s == null) return;
        float w = Ui.width(s, 0.9f, false) + 20f, h = 20f;
        float[] at = Hud.slot("framebudget", corner.get(), w, h);
        if (at == null) return;
        Ui.begin(g);
        Ui.rr(g, at[0], at[1], w, h, 7, Ui.GLASS, Ui.BORDER);
        Ui.text(g, s, at[0] + 10, at[1] + 6, 0xFFE5C05C, 0.9f, false);
        Ui.end(g);
        drawn++;
    }
}
