package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.IntSetting;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

/**
 * Fast XP: throws experience bottles faster while you hold the use key, by
 * shortening the use cooldown counter (see FastXpMath).
 *
 * Servers can see the faster rate and may punish it. A beta module.
 */
public class FastXp extends dev.vantage.core.Module {

    public final IntSetting delay = add(new IntSetting("Delay",
        "Ticks between two throws while you hold the use key (vanilla is 4). "
            + "0 and 1 both mean one throw per tick, the most one client tick allows",
        1, 0, 4));

    public FastXp() {
        super("Fast XP",
            "Throws experience bottles faster while you hold the use key. "
                + "Servers can see the faster rate and may punish it",
            Category.CLIENT);
        beta();
    }

    /** The module if it is on, else null. */
    public static FastXp active() {
        FastXp f = Modules.get(FastXp.class);
        return f != null && f.on() ? f : null;
    }

    /**
     * Whether a bottle would be thrown: a bottle in the main hand, or an empty
     * main hand while the off hand holds one.
     */
    public static boolean bottleInUse(class_310 mc) {
        if (mc.field_1724 == null) return false;
        class_1799 main = mc.field_1724.method_6047();
        class_1799 off = mc.field_1724.method_6079();
        return main.method_31574(class_1802.field_8287)
            || (main.method_7960() && off.method_31574(class_1802.field_8287));
    }

    /**
     * The use cooldown counter, shortened while no screen is open, the use key is
     * held and a bottle is in hand; otherwise unchanged.
     */
    public static int adjust(class_310 mc, int counter) {
        FastXp f = active();
        if (f == null
            || counter <= 0                            // no cooldown running: untouched
            || mc.field_1755 != null
            || !mc.field_1690.field_1904.method_1434()) return counter;
        if (!bottleInUse(mc)) return counter;          // anything but a bottle: untouched
        return FastXpMath.cap(counter, f.delay.i());
    }
}
