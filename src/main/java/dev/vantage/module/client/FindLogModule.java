package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.FindLog;
import dev.vantage.core.Hud;
import dev.vantage.core.Modules;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;

import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * The find log: every find from Base Finder and Stash Finder is written to a
 * session list, with position, distance, kind and time, viewable in a screen.
 * Nothing is saved, nothing is sent.
 */
public class FindLogModule extends dev.vantage.core.Module {

    public final BoolSetting counter = add(new BoolSetting("HUD counter",
        "A line on the HUD: Bases found: 3", true));
    public final ModeSetting corner = (ModeSetting) add(new ModeSetting("HUD corner", "Where the counter goes",
        "Top Right", Hud.CORNERS)).visibleIf(counter::on);

    /** How many times the counter line has been drawn. */
    public static int drawn;

    static {
        HudElements.declare("findlog", "Find Log", "Top Right", FindLogModule.class);
    }

    public FindLogModule() {
        super("Find Log",
            "Everything Base Finder and Stash Finder marked this session: kind, "
                + "distance, coordinates, time. Memory only, nothing is saved or sent",
            Category.CLIENT);
        beta();
        add(new ActionSetting("Open log", "The session list",
            () -> mc.method_1507(new dev.vantage.gui.FindLogScreen(mc.field_1755))));
        add(new ActionSetting("Clear log", "Forget the list and the counter", FindLog::clear));
    }

    /** The module if it is on, else null. */
    public static FindLogModule active() {
        FindLogModule m = Modules.get(FindLogModule.class);
        return m != null && m.on() ? m : null;
    }

    /** This session's find count. */
    @Override public String info() { return String.valueOf(FindLog.count(null)); }

    /** The counter line, "Bases found: 3", stashes appended when there are any. */
    public static String line() {
        int bases = FindLog.count("Base");
        int stashes = FindLog.count("Stash");
        return "Bases found: " + bases + (stashes > 0 ? "  \u00b7  Stashes: " + stashes : "");
    }

    /** One find, written down. */
    public void record(String kind, String detail, double x, double y, double z) {
        FindLog.add(kind, detail, x, y, z);
    }

    @Override public void onRender2D(class_332 g, class_9779 delta) {
        if (!counter.on() || Hud.hidden()) return;
        int bases = FindLog.count("Base");
        int stashes = FindLog.count("Stash");
        String s = "Bases found: " + bases + (stashes > 0 ? "  \u00b7  Stashes: " + stashes : "");
        float w = Ui.width(s, 0.9f, false) + 20f, h = 20f;
        float[] at = Hud.slot("findlog", corner.get(), w, h);
        if (at == null) return;
        Ui.begin(g);
        Ui.rr(g, at[0], at[1], w, h, 7, Ui.GLASS, Ui.BORDER);
        Ui.text(g, s, at[0] + 10, at[1] + 6, 0xFFE8ECF4, 0.9f, false);
        Ui.end(g);
        drawn++;
    }
}
