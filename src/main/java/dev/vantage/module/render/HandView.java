/*
 * Scales first-person hand animation for callers: swingTicks stretches or shortens a swing length
 * by the Swing speed slider, and itemSize gives a held-item scale; both return vanilla values (the
 * ticks passed in, or 1) when the module is missing or off.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.NumberSetting;

/** Tunes the first-person hand: swing speed and how big held items look. */
public class HandView extends dev.vantage.core.Module {

    public final NumberSetting speed = add(new NumberSetting("Swing speed",
            "Below 1 is slower, above 1 is faster", 1.0, 0.2, 3.0, 0.05));
    public final NumberSetting size = add(new NumberSetting("Item size",
            "Size of held items in first person", 1.0, 0.3, 2.5, 0.05));

    public HandView() {
        super("Hand View", "Slow or fast arm swing, bigger or smaller held items", Category.RENDER);
    }

    public static int swingTicks(int ticks) {
        HandView m = Modules.get(HandView.class);
        // Dividing by speed means faster swings take fewer ticks: 6 ticks at speed 2 gives 3, at
        // 0.5 gives 12; max(1, …) stops a 1-tick swing at speed 3 from rounding to 0.
        return (m != null && m.on()) ? Math.max(1, Math.round(ticks / m.speed.f())) : ticks;
    }

    public static float itemSize() {
        HandView m = Modules.get(HandView.class);
        return (m != null && m.on()) ? m.size.f() : 1f;
    }
}
