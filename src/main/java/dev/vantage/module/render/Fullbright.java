package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.NumberSetting;

/**
 * Everything's lit, no torches needed. Freecam and X-Ray turn it on while they're on too.
 */
public class Fullbright extends dev.vantage.core.Module {

    public final NumberSetting gamma = add(new NumberSetting("Gamma",
            "How bright (1 = vanilla max)", 16.0, 1.0, 16.0, 0.5));

    public Fullbright() {
        super("Fullbright", "Everything lit, no torches needed", Category.RENDER);
    }

    /** True whenever the gamma override should be read: this module, X-Ray, or Freecam's
     *  own Fullbright option. */
    public static boolean active() {
        Fullbright f = Modules.get(Fullbright.class);
        // Any one of the three is enough to turn the gamma override on.
        return (f != null && f.on()) || Xray.active() || Freecam.bright();
    }

    /** The gamma to use: your slider while Fullbright is on, else a flat 16. */
    public static double gamma() {
        Fullbright f = Modules.get(Fullbright.class);
        // When only X-Ray or Freecam asks for it, the slider is ignored and the full 16 is used.
        return f != null && f.on() ? f.gamma.get().doubleValue() : 16.0;
    }
}
