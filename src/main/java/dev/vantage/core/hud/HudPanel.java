package dev.vantage.core.hud;

import dev.vantage.core.Hud;
import dev.vantage.core.Ui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.class_332;

/**
 * The panel kit: one object that knows when it is painted, where it lands, that it measures
 * before it draws, and the guards around painting. All placement is {@link Hud}'s.
 *
 * <pre>new HudPanel(e).size(m -> { … }).draw((g, x, y, w, h) -> { … }).render(g);</pre>
 */
public final class HudPanel {

    /** How a panel measures itself before its slot is asked for — {@code out[]} written as {width, height}. */
    @FunctionalInterface
    public interface Size {
        void measure(float[] out);
    }

    /** How a panel paints itself, inside the {@link Ui#begin depth frame this class opens}, at the placed {@code x,y,w,h}. */
    @FunctionalInterface
    public interface Draw {
        void draw(class_332 g, float x, float y, float w, float h);
    }

    private final HudElement element;
    private final float[] wh = new float[2];
    private BooleanSupplier when = () -> true;
    private Supplier<String> corner;
    private boolean overScreens;
    private Size size;
    private Draw draw;

    public HudPanel(HudElement element) {
        this.element = element;
    }

    /** The element this panel places; its default corner is used unless {@link #corner} overrides. */
    public HudElement element() {
        return element;
    }

    /** The panel's own gate beyond the global/element hide. */
    public HudPanel when(BooleanSupplier condition) {
        this.when = condition;
        return this;
    }

    /** Read the corner live each frame. */
    public HudPanel corner(Supplier<String> live) {
        this.corner = live;
        return this;
    }

    /** Render even while the HUD is hidden. */
    public HudPanel overScreens() {
        this.overScreens = true;
        return this;
    }

    public HudPanel size(Size size) {
        this.size = size;
        return this;
    }

    public HudPanel draw(Draw draw) {
        this.draw = draw;
        return this;
    }

    /** Gate, measure, place, and paint. Silent when hidden for any reason or when no slot is given. */
    public void render(class_332 g) {
        // The global hide is skipped only for overScreens panels. The element hide and the panel's
        // own gate always apply.
        if ((!overScreens && Hud.hidden()) || element.hidden() || !when.getAsBoolean()) {
            return;
        }
        // size and draw must be set before render. wh is reused every frame, so measure must write
        // both entries or last frame's value stays.
        size.measure(wh);
        // The live corner is read on every render. Without one, the element's default corner is
        // used.
        float[] at = Hud.slot(element.id(), corner == null ? element.defaultCorner() : corner.get(), wh[0], wh[1]);
        // When there is no slot, nothing is drawn and no depth frame is opened.
        if (at == null) {
            return;
        }
        // The depth is recorded before begin. unwind runs in finally, so a draw that throws still
        // returns Ui to that depth.
        int mark = Ui.depth();
        Ui.begin(g);
        try {
            draw.draw(g, at[0], at[1], wh[0], wh[1]);
        } finally {
            Ui.unwind(g, mark);
        }
    }
}
