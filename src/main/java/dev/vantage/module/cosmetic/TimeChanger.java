/*
 * Supplies a client-side day-time in ticks: the static lookup finds the module and, when it is
 * enabled, maps the chosen preset or the Custom number to ticks, otherwise returns -1.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

/**
 * Client-side time-of-day override; only what you see changes.
 */
public class TimeChanger extends dev.vantage.core.Module {

    public final ModeSetting mode = add(new ModeSetting("Time", "A fixed time of day; Custom uses the number below",
            "Noon", "Sunrise", "Noon", "Sunset", "Night", "Midnight", "Custom"));
    public final NumberSetting custom = add(new NumberSetting("Custom time",
            "Ticks of the day, 0 = sunrise, 6000 = noon, 18000 = midnight", 6000, 0, 24000, 100));

    public TimeChanger() {
        super("Time Changer", "Always noon, always night, or any time you like, for your eyes only", Category.COSMETIC);
    }

    /** The day-time (ticks) to show, or -1 to leave the real time alone. */
    public static long override() {
        TimeChanger t = Modules.get(TimeChanger.class);
        if (t == null || !t.on()) return -1;
        // Custom falls through to default, as would any mode name not listed, so it returns the
        // Custom time setting, e.g. 18000 for midnight.
        return switch (t.mode.get()) {
            case "Sunrise" -> 23000L;
            case "Noon" -> 6000L;
            case "Sunset" -> 12500L;
            case "Night" -> 14000L;
            case "Midnight" -> 18000L;
            default -> t.custom.get().longValue();
        };
    }
}
