package dev.vantage.module.render;

import dev.vantage.render.R3;

import net.minecraft.class_238;
import net.minecraft.class_243;

/** Shared world-ESP drawing, routed through {@link EspStyle}. */
final class Esp {

    static void draw(R3 r, class_238 box, int color, String mode, int fillAlpha, float width, boolean tracer) {
        // fillAlpha is divided by 20, so 20 gives a multiplier of 1 and 10 gives 0.5. Any mode
        // other than Fill or Outline draws both.
        EspStyle.box(r, box, color, !mode.equals("Fill"), !mode.equals("Outline"), width, fillAlpha / 20f, true);
        if (tracer) EspStyle.tracer(r, box.method_1005(), color);
    }

    /** Middle of a box, for tracers and labels. */
    static class_243 center(class_238 box) { return box.method_1005(); }

    private Esp() {}
}
