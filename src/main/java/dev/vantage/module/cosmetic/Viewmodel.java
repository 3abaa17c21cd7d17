package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

/**
 * Viewmodel editor (cosmetic): moves, scales and tilts your first-person hands, with an
 * optional mirrored off hand or a hidden one.
 */
public class Viewmodel extends dev.vantage.core.Module {

    /**
     * Offsets range over ±1.5 in steps of 0.05. The default 0 leaves the hands where they are.
     */
    public final NumberSetting x = add(new NumberSetting("Sideways", "Push the hands outward (+) or inward (-)", 0.0, -1.5, 1.5, 0.05));
    public final NumberSetting y = add(new NumberSetting("Height", "Raise (+) or lower (-) the hands", 0.0, -1.5, 1.5, 0.05));
    public final NumberSetting z = add(new NumberSetting("Depth", "Pull the hands closer (+) or push them away (-)", 0.0, -1.5, 1.5, 0.05));
    public final NumberSetting scale = add(new NumberSetting("Size", "Size of both hands and what they hold", 1.0, 0.3, 2.0, 0.05));
    public final NumberSetting tilt = add(new NumberSetting("Tilt", "Roll the hands outward in degrees", 0.0, -45, 45, 1));
    /**
     * Mirroring affects only sideways and tilt; height, depth and size stay the same for both
     * hands.
     */
    public final BoolSetting mirror = add(new BoolSetting("Mirror off hand",
            "Sideways and tilt flip for the off hand, so both hands stay symmetric", true));
    public final BoolSetting offHand = add(new BoolSetting("Show off hand",
            "Off = the off hand is not drawn at all", true));

    public Viewmodel() {
        super("3D Hand", "Move, scale and tilt your first-person hands", Category.COSMETIC);
    }

    /** The active transform if the module is on, else null. */
    public static Viewmodel active() {
        // Returns null when the module is absent or off, so callers must check before reading
        // settings.
        Viewmodel v = Modules.get(Viewmodel.class);
        return v != null && v.on() ? v : null;
    }

    /** Count of hand transforms applied. */
    public static int applied;
}
