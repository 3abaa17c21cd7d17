package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Friends;
import dev.vantage.core.Module;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.core.notify.Sound;
import dev.vantage.setting.BoolSetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_640;

/**
 * Notifies when non-friend players come into or leave view range, and
 * optionally when names join or leave the server's tab list.
 */
public class PlayerNotifier extends Module {

    public final BoolSetting visual = add(new BoolSetting("Render distance", "Player comes into / leaves view range", true));
    public final BoolSetting coords = add(new BoolSetting("Coords", "Add their coordinates", true));
    public final BoolSetting leave = add(new BoolSetting("Leaving", "Also tell when they leave view range", true));
    public final BoolSetting tab = add(new BoolSetting("Join / leave", "Server join and leave messages from the tab list", false));
    public final BoolSetting sound = add(new BoolSetting("Sound", "Ping when someone comes into view", true));

    /** Who had loaded in our range, last we looked. */
    private final Map<UUID, String> inView = new HashMap<>();

    /** This server's tab list, for join/leave diffing. */
    private final Set<String> tabNames = new HashSet<>();
    private boolean tabPrimed;
    /** Ticks to stay quiet after (re)entering a world, so nobody already around reads as "now in view". */
    private int settle;

    /** Per-player re-alert window. */
    private static final long VIEW_COOLDOWN_MS = 10_000L;

    public PlayerNotifier() {
        super("Player Notifier", "Alerts when players come into view or join", Category.FINDER);
    }

    @Override protected void onEnable() { reset(); }
    @Override public void onJoinWorld() { reset(); }
    @Override public void onLeaveWorld() { reset(); }
    @Override public void onDimensionChange() { reset(); }

    private void reset() {
        inView.clear();
        tabNames.clear();
        tabPrimed = false;
        settle = 40; // a couple of seconds before anyone already around can read as new
    }

    @Override
    public void onTick() {
        boolean quiet = settle > 0;
        if (settle > 0) settle--;

        Map<UUID, String> now = new HashMap<>();
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724 || Friends.is(p)) continue;
            now.put(p.method_5667(), p.method_5477().getString());
            if (!inView.containsKey(p.method_5667()) && visual.on() && !quiet) {
                class_2338 b = p.method_24515();
                String where = coords.on() ? "  " + Chat.coords(b.method_10263(), b.method_10264(), b.method_10260()) : "";
                Notify.post(this, Level.WARNING, "view:" + p.method_5667(), VIEW_COOLDOWN_MS,
                        p.method_5477().getString() + " came into view  " + (int) p.method_5739(mc.field_1724) + "m" + where,
                        sound.on() ? new Sound(0.6f) : null);
            }
        }
        if (visual.on() && leave.on() && !quiet) {
            for (Map.Entry<UUID, String> e : inView.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    Notify.info(this, "left:" + e.getKey(), VIEW_COOLDOWN_MS, e.getValue() + " left view");
                }
            }
        }
        inView.clear();
        inView.putAll(now);

        if (tab.on() && mc.method_1562() != null && mc.field_1687.method_75260() % 10L == 0L) {
            Set<String> names = new HashSet<>();
            for (class_640 pi : mc.method_1562().method_2880()) {
                if (!Friends.is(pi.method_2966().name())) names.add(pi.method_2966().name());
            }
            if (tabPrimed && !quiet) {
                for (String n : names) if (!tabNames.contains(n)) Notify.info(this, "tab+:" + n, VIEW_COOLDOWN_MS, n + " joined");
                for (String n : tabNames) if (!names.contains(n)) Notify.info(this, "tab-:" + n, VIEW_COOLDOWN_MS, n + " left");
            }
            tabNames.clear();
            tabNames.addAll(names);
            tabPrimed = true;
        }
    }
}
