/*
 * Remembers the last server joined, disconnects, and rejoins after a delay. The three static
 * fields are shared by relog(), a client tick handler and a hook on the disconnect screen.
 * pendingAt holds the wall-clock time of a pending rejoin, and the tick handler calls connect()
 * once that time has passed. On the disconnect screen (class_419) the hook adds a Reconnect button
 * and, when auto is on, arms an automatic rejoin and draws its countdown. register() installs
 * these listeners; enabling the module triggers one relog and switches it back off.
 */
package dev.vantage.module.client;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Modules;
import dev.vantage.core.Theme;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Fmt;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_419;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Leave and rejoin in one press, with a reconnect button and an optional automatic rejoin
 * on the disconnect screen.
 */
public class Relog extends dev.vantage.core.Module {
    public final NumberSetting delay = add(new NumberSetting("Delay",
            "Seconds to wait before joining again", 1.0, 0.0, 30.0, 0.5));
    public final BoolSetting button = add(new BoolSetting("Reconnect button",
            "Adds Reconnect to the disconnect screen", true));
    public final BoolSetting auto = add(new BoolSetting("Auto reconnect",
            "Rejoin by itself after a kick or lost connection", false));
    public final NumberSetting autoDelay = (NumberSetting) add(new NumberSetting("Auto delay",
            "Seconds before the auto rejoin", 5.0, 1.0, 120.0, 1.0)).visibleIf(auto::on);

    /**
     * This is refreshed every tick while on a server, so after a kick it still names the server to
     * rejoin.
     */
    private static class_642 last;
    /**
     * A value of -1 means nothing is pending; otherwise it is the millisecond time at which
     * connect() runs.
     */
    private static long pendingAt = -1L;
    /**
     * This is true for an automatic rejoin, which is dropped if the disconnect screen is left, and
     * false for a manual one.
     */
    private static boolean pendingAuto;

    public Relog() {
        super("Relog", "Leave and rejoin the server in one press, plus reconnect after kicks", Category.CLIENT);
    }

    private static Relog get() {
        return Modules.get(Relog.class);
    }

    @Override
    protected void onEnable() {
        relog();
        // Switching off at once makes enabling act like a button press.
        setEnabled(false);
    }

    /** Leave now and rejoin after the configured delay. */
    public void relog() {
        if (mc.field_1687 == null || mc.method_1542() || mc.method_1558() == null) {
            Chat.info("relog only works on a server");
            return;
        }
        // The server is captured before disconnecting, while method_1558 still returns it.
        last = mc.method_1558();
        mc.method_73360(class_2561.method_43470("Relogging"));
        mc.method_1507(new class_500(new class_442()));
        // A delay of 1.5 gives 1500 ms from now; a delay of 0 fires on the next tick.
        pendingAt = System.currentTimeMillis() + Math.round(delay.get() * 1000);
        pendingAuto = false;
    }

    private static void connect() {
        var m = class_310.method_1551();
        pendingAt = -1L;
        if (last == null) return;
        // Clearing pendingAt first makes each arming fire at most once, even when no server is
        // known.
        class_412.method_36877(new class_500(new class_442()), m,
                class_639.method_2950(last.field_3761), last, false, null);
    }

    /** Track the server each tick, run pending rejoins, and put the button on the disconnect screen. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.field_1687 != null && !mc.method_1542() && mc.method_1558() != null)
                last = mc.method_1558();
            if (pendingAt < 0) return;
            // Only an automatic rejoin is cancelled this way; a manual relog proceeds whatever
            // screen is open.
            if (pendingAuto && !(mc.field_1755 instanceof class_419)) {
                pendingAt = -1L; // left the disconnect screen, do not pull the player away
                return;
            }
            if (System.currentTimeMillis() >= pendingAt) connect();
        });
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            // Without a known server there is nothing to reconnect to, so the screen is left
            // unchanged.
            if (!(screen instanceof class_419) || last == null) return;
            Relog r = get();
            if (r == null) return;
            if (pendingAt >= 0 && !pendingAuto) return; // a manual relog is already pending
            if (r.button.on()) {
                // The button goes 4 below the lowest existing button, and never above mid-screen.
                // For example, with h = 240 and buttons ending at y 140, bottom is 140 and the
                // button sits at y 144, 200 wide and centred.
                int bottom = h / 2;
                for (class_339 b : Screens.getButtons(screen))
                    bottom = Math.max(bottom, b.method_46427() + b.method_25364());
                Screens.getButtons(screen).add(class_4185.method_46430(
                                class_2561.method_43470("Reconnect"), x -> connect())
                        .method_46434(w / 2 - 100, bottom + 4, 200, 20).method_46431());
            }
            if (r.auto.on()) {
                // Each time this screen initialises, the countdown restarts from now.
                pendingAt = System.currentTimeMillis() + Math.round(r.autoDelay.get() * 1000);
                pendingAuto = true;
            }
            ScreenEvents.afterRender(screen).register((s, g, mx, my, d) -> {
                if (pendingAt < 0 || !pendingAuto) return;
                // The remaining time is clamped at 0, so the text never goes negative; for
                // example, 2340 ms left shows "2.3s".
                long left = Math.max(0, pendingAt - System.currentTimeMillis());
                String t = "Reconnecting to " + last.field_3761 + " in " + Fmt.fixed(left / 1000.0, 1) + "s";
                Ui.begin(g);
                float tw = Ui.width(t, 0.95F, false) + 24.0F;
                // The pill is centred horizontally, 10 from the top, with its width fitted to the
                // text plus 24.
                Ui.rr(g, Ui.W() / 2.0F - tw / 2.0F, 10.0F, tw, 20.0F, 10.0F, Ui.GLASS, Ui.BORDER);
                Ui.center(g, t, Ui.W() / 2.0F, 16.0F, Theme.accent(), 0.95F, false);
                Ui.end(g);
            });
        });
    }
}
