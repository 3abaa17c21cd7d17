/*
 * Draws a fading-in pause menu through MenuKit and routes clicks by id to act. Each frame,
 * method_25394 lays out the title, a location line from where(), the main buttons, a choice
 * between LAN and reporting, and a server-supplied or feedback button. It then adds a disconnect
 * button, three corner pills, and update and version text. The extra button's label and its click
 * both come from additions(), which reads the server's registries each time it is called. The
 * leaving flag, set by the first disconnect click, changes that button's last argument and blocks
 * a second disconnect request.
 */
package dev.vantage.gui;

import dev.vantage.core.Streamer;
import dev.vantage.core.Ui;
import dev.vantage.core.Updater;
import dev.vantage.core.Vantage;

import net.minecraft.class_11419;
import net.minecraft.class_11422;
import net.minecraft.class_11455;
import net.minecraft.class_11469;
import net.minecraft.class_11909;
import net.minecraft.class_155;
import net.minecraft.class_2378;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_436;
import net.minecraft.class_447;
import net.minecraft.class_457;
import net.minecraft.class_5244;
import net.minecraft.class_5522;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7924;
import net.minecraft.class_8216;
import net.minecraft.class_9782;

/**
 * The pause menu in Vantage's style: where you are, the vanilla pause actions, and Vantage's own
 * screens. "Back to game" closes the screen and grabs the mouse again.
 */
public class VantagePauseScreen extends class_433 implements VantageScreen {
    private final MenuKit kit = new MenuKit();
    /**
     * Start time for every fade computed in in(), set when method_25426 runs.
     */
    private long opened;
    /**
     * Set by the first disconnect click. From then on the disconnect button gets false as its last
     * argument, and act ignores further disconnect ids.
     */
    private boolean leaving;

    private static final long IN_MS = 260;
    private static final float LIFT = 10f;

    public VantagePauseScreen() {
        super(true); // show the full pause menu
    }

    @Override
    protected void method_25426() {
        opened = System.currentTimeMillis();
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta); // the world shows through this one
        g.method_25294(0, 0, field_22789, field_22790, 0x4A07061A);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        kit.begin(g, mx, my);
        long now = System.currentTimeMillis();
        float x = kit.x0(), y = kit.y0(), H = MenuKit.H();
        float cx = x + MenuKit.W() / 2f;

        float a = in(now, 0);
        Ui.alpha = a;
        Ui.serif(g, "Paused", cx - Ui.serifWidth("Paused", 3.2f, false) / 2f, y + H * 0.14f + LIFT * (1 - a), 0xFFE8ECF4, 3.2f, false);
        a = in(now, 60);
        Ui.alpha = a;
        Ui.center(g, where(), cx, y + H * 0.14f + 56 + LIFT * (1 - a), 0xFFA3ACBE, 1f, false);

        // A 320-wide column with two halves of 156 and an 8-unit gap, so the right half starts at
        // bx + 164. The by += steps put the rows 54, 44, 44 and then 64 apart, and fades start at
        // 110, 150, 190, 230, 280 and 330 ms.
        float bw = 320, bx = cx - bw / 2f, by = y + H * 0.36f, half = bw / 2f - 4;
        a = in(now, 110);
        Ui.alpha = a;
        kit.button(g, "back", "Back to game", bx, by + LIFT * (1 - a), bw, true, true);
        a = in(now, 150);
        Ui.alpha = a;
        kit.button(g, "advancements", "Advancements", bx, (by += 54) + LIFT * (1 - a), half, false, true);
        kit.button(g, "stats", "Statistics", bx + bw / 2f + 4, by + LIFT * (1 - a), half, false, true);
        a = in(now, 190);
        Ui.alpha = a;
        kit.button(g, "options", "Options", bx, (by += 44) + LIFT * (1 - a), half, false, true);
        kit.button(g, "settings", "Vantage settings", bx + bw / 2f + 4, by + LIFT * (1 - a), half, false, true);
        a = in(now, 230);
        Ui.alpha = a;
        // "Open to LAN" in a singleplayer world not yet opened to LAN, otherwise player reporting.
        boolean lan = field_22787.method_1496()
                && !field_22787.method_1576().method_3860();
        // lan is true only when method_1496 is true and method_1576().method_3860() is false, and
        // the button id switches with it, so act receives either lan or social.
        kit.button(g, lan ? "lan" : "social", lan ? "Open to LAN" : "Player reporting", bx, (by += 44) + LIFT * (1 - a), half,
                false, true);
        // The server's own links or dialog when it sends them, otherwise feedback.
        java.util.Optional<? extends class_6880<class_11419>> extra = additions();
        // The server entry's label is fitted by Ui.fit to half - 20 = 136 units.
        if (extra.isPresent())
            kit.button(g, "dialog", Ui.fit(extra.get().comp_349().comp_4305().method_71695().getString(), half - 20, 1f),
                    bx + bw / 2f + 4, by + LIFT * (1 - a), half, false, true);
        else
            kit.button(g, "feedback", "Give feedback", bx + bw / 2f + 4, by + LIFT * (1 - a), half, false, true);

        a = in(now, 280);
        Ui.alpha = a;
        // The label comes from class_5244.method_71951 given method_1542(), and the last argument
        // drops to false after the first disconnect click.
        kit.button(g, "disconnect", class_5244.method_71951(field_22787.method_1542())
                .getString(), bx, (by += 64) + LIFT * (1 - a), bw, false, !leaving);

        // Vantage's own screens as pills in the corner.
        a = in(now, 330);
        Ui.alpha = a;
        // Pills are laid out right to left from px = x + W - 40: HUD editor at px - 100, Friends
        // at px - 192 and Waypoints at px - 300, each 8 units apart.
        float px = x + MenuKit.W() - 40, py = y + H - 40 - 24;
        kit.pill(g, "hud", "HUD editor", px - 100, py, 100, 0xFF62D6B0);
        kit.pill(g, "friends", "Friends", px - 100 - 8 - 84, py, 84, 0xFFB1D069);
        kit.pill(g, "waypoints", "Waypoints", px - 100 - 8 - 84 - 8 - 100, py, 100, Ui.ACCENT);
        // Update state above the version line.
        float iy = y + H - 40 - 20;
        // The update line appears only when Updater.state() is non-empty. It sits 18 above the
        // version text and uses a different colour while Updater.pending() is non-null.
        String state = Updater.state();
        if (!state.isEmpty())
            Ui.text(g, "Update: " + state, x + 40, iy - 18, Updater.pending() != null ? 0xFFE5C05C : 0xFF8A93A8, 0.84f, false);
        Ui.text(g, "Vantage  \u00b7  Minecraft " + class_155.method_16673().comp_4025(), x + 40, iy, 0xFF8A93A8, 0.84f, false);

        Ui.alpha = 1;
        kit.end(g);
        // After kit.end, and only when method_71842() is true, class_11469.method_71810 draws
        // last, over the menu.
        if (method_71842()) class_11469.method_71810(g, field_22793);
    }

    /**
     * Without a method_1558 entry, or when method_1542 is true, the line names the local world if
     * method_1496 is true and otherwise reads in game. In other cases it names the server and adds
     * the ping only when it is above 0, so 42 gives on <label> · 42 ms and 0 gives just on
     * <label>.
     */
    private String where() {
        class_642 s = field_22787.method_1558();
        if (s == null || field_22787.method_1542())
            return field_22787.method_1496()
                    ? Streamer.serverLabel(field_22787.method_1576().method_27728().method_150()) + "  \u00b7  singleplayer"
                    : "in game";
        return "on " + Streamer.serverLabel(s.field_3761) + (s.field_3758 > 0 ? "  \u00b7  " + s.field_3758 + " ms" : "");
    }

    // The server's pause-screen entry: the single tagged dialog, a list if there are several,
    // the server links if any, else nothing.
    private java.util.Optional<? extends class_6880<class_11419>> additions() {
        // With exactly one entry in the class_11455.field_60663 tag, that entry is returned, and
        // with several the field_60627 entry is returned. With none, the result is empty when
        // links.method_60657() is true and the field_60626 entry otherwise. Any exception, such as
        // a null field_1724, yields empty.
        try {
            class_2378<class_11419> registry = field_22787.field_1724.field_3944
                    .method_29091().method_30530(class_7924.field_60818);
            java.util.Optional<? extends class_6885<class_11419>> tagged =
                    registry.method_46733(class_11455.field_60663);
            if (tagged.isPresent() && tagged.get().method_40247() > 0)
                return tagged.get().method_40247() == 1
                        ? java.util.Optional.of(tagged.get().method_40240(0))
                        : registry.method_46746(class_11422.field_60627);
            class_9782 links = field_22787.field_1724.field_3944.method_72016();
            return links.method_60657() ? java.util.Optional.empty()
                    : registry.method_46746(class_11422.field_60626);
        } catch (Exception ignored) {
            return java.util.Optional.empty();
        }
    }

    /**
     * The fraction stays 0 until delay ms after opening and reaches 1 at delay + 260 ms; for the
     * pills, with delay 330, that is 590 ms.
     */
    private float in(long now, long delay) {
        return Ui.ease(Math.min(1f, Math.max(0f, (now - opened - delay) / (float) IN_MS)));
    }

    @Override
    public void act(String id) {
        // Maps a MenuKit id to its action; unknown ids are only logged.
        switch (id) {
            case "back" -> {
                field_22787.method_1507(null);
                field_22787.field_1729.method_1612(); // grab the mouse again
            }
            case "advancements" -> field_22787.method_1507(new class_457(
                    field_22787.field_1724.field_3944.method_2869(), this));
            case "stats" -> field_22787.method_1507(new class_447(this,
                    field_22787.field_1724.method_3143()));
            // Constructs a plain class_429 with field_1690 rather than VantageOptionsScreen.
            case "options" -> field_22787.method_1507(new class_429(this, field_22787.field_1690));
            case "settings" -> {
                // ClickGui.showSettings() is called before the ClickGui is constructed.
                ClickGui.showSettings();
                field_22787.method_1507(new ClickGui(this));
            }
            case "lan" -> field_22787.method_1507(new class_436(this));
            case "social" -> field_22787.method_1507(new class_5522(this));
            // additions() is resolved again at click time, so if it is now empty nothing is
            // opened.
            case "dialog" -> additions().ifPresent(h ->
                    field_22787.field_1724.field_3944.method_72154(h, this));
            case "feedback" -> class_407.method_61033(this,
                    class_155.method_16673().comp_4031() ? class_8216.field_43124 : class_8216.field_43123);
            case "disconnect" -> {
                // The guard and flag keep a repeated click from calling method_46552 a second
                // time.
                if (leaving) return;
                leaving = true;
                field_22787.method_44377().method_46552(field_22787, this,
                        () -> field_22787.method_73360(class_638.field_61021), true);
            }
            case "hud" -> field_22787.method_1507(new HudEditScreen(this));
            case "friends" -> field_22787.method_1507(new FriendsScreen(this));
            case "waypoints" -> field_22787.method_1507(new WaypointScreen(this));
            default -> Vantage.LOG.info("Pause screen: no action {}", id);
        }
    }

    @Override
    public boolean method_25402(class_11909 e, boolean dbl) {
        // Only presses that hit an id are passed to act and return true; all others return false.
        String id = kit.hit(e.comp_4798(), e.comp_4799());
        if (id != null) {
            act(id);
            return true;
        }
        return false;
    }
}
