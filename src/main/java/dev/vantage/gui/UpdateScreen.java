/*
 * Shows a modal update prompt over the parent screen and lets the user start an update or leave.
 * Each frame reads Updater.pending(), state() and busy() afresh to pick the text and either a
 * single OK or Update plus Later. The frame also stores the primary button's corner in bx and by,
 * and clicks hit-test against that last drawn layout. OK, Later and Escape all reopen the parent.
 */
package dev.vantage.gui;

import dev.vantage.core.Ui;
import dev.vantage.core.Updater;
import dev.vantage.core.util.Colors;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * The update prompt. Nothing downloads until the user presses Update.
 */
public class UpdateScreen extends class_437 {

    private static final float W = 380f, H = 150f;

    private final class_437 parent;
    /**
     * bx and by hold the primary button's top-left in gui px from the last render; bw and bh size
     * both buttons.
     */
    private float bx, by, bw = 110, bh = 28;

    public UpdateScreen(class_437 parent) {
        super(class_2561.method_43470("Vantage update"));
        this.parent = parent;
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        if (parent != null) parent.method_25394(g, -1, -1, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0x90050817);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        Ui.begin(g);
        float s = Ui.scale();
        float fx = mx / s, fy = my / s;

        // Centres the fixed 380 by 150 window; with Ui.W() at 480, x is 50.
        float x = (Ui.W() - W) / 2f, y = (Ui.H() - H) / 2f;
        Ui.rr(g, x, y, W, H, 14f, Ui.WIN, Ui.WIN_LINE);
        Ui.chevron(g, x + 22, y + 22, 14f, 3, Ui.ACCENT);
        Ui.serif(g, "Update", x + 46, y + 14, 0xFFE8ECF4, 1.9f, false);

        Updater.Release r = Updater.pending();
        String line1 = r != null ? "A newer build of Vantage is on GitHub (" + Updater.state() + ")."
                                 : Updater.state();
        String line2 = r == null ? ""
            : !r.verifiable() ? "It does not install unchecked builds, so nothing was downloaded."
                              : "It is checked against the release's SHA-256, then runs from the next launch (your old jar is kept).";
        // An unchecked release overwrites line1, so the state string is not shown in that case.
        if (r != null && !r.verifiable())
            line1 = "A newer build is on GitHub, but it has no checksum (SHA-256), so Vantage cannot check it.";
        // Ui.fit keeps each line within W - 40 = 340 px, inside the 22 px left inset.
        Ui.text(g, Ui.fit(line1, W - 40, 0.9f), x + 22, y + 52, 0xFFA3ACBE, 0.9f, false);
        if (!line2.isEmpty()) Ui.text(g, Ui.fit(line2, W - 40, 0.9f), x + 22, y + 66, 0xFF8A93A8, 0.9f, false);

        // Nothing left to ask when there is no checked build to install and no download running.
        boolean done = (r == null || !r.verifiable()) && !Updater.busy();
        // Primary button sits 22 px in from the bottom-right corner: bx = x + 380 - 22 - 110 = x +
        // 248. Later is drawn bw + 10 = 120 px to its left.
        bx = x + W - 22 - bw;
        by = y + H - 22 - bh;
        if (done) {
            button(g, "OK", bx, by, fx, fy, true);
        } else {
            // While a download runs, the label changes and clicks on it are ignored.
            button(g, Updater.busy() ? "Downloading..." : "Update", bx, by, fx, fy, true);
            button(g, "Later", bx - bw - 10, by, fx, fy, false);
        }
        Ui.end(g);
    }

    private void button(class_332 g, String label, float x, float y, float fx, float fy, boolean primary) {
        boolean hot = fx >= x && fx < x + bw && fy >= y && fy < y + bh;
        int bg = primary ? Colors.mix(Ui.ACCENT, -1, hot ? 0.15f : 0f)
                         : Colors.mix(Ui.SELECT, -1, hot ? 0.10f : 0f);
        Ui.rr(g, x, y, bw, bh, 8f, bg, primary ? 0 : Ui.WIN_LINE);
        Ui.center(g, label, x + bw / 2, y + (bh - 9) / 2, 0xFFE8ECF4, 1f, true);
    }

    private boolean in(float fx, float fy, float x, float y) {
        return fx >= x && fx < x + bw && fy >= y && fy < y + bh;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        float s = Ui.scale();
        float fx = (float) event.comp_4798() / s, fy = (float) event.comp_4799() / s;
        // Same test as the render, so the click acts on the buttons that frame drew.
        boolean done = (Updater.pending() == null || !Updater.pending().verifiable()) && !Updater.busy();
        if (in(fx, fy, bx, by)) {
            if (done) method_25419();
            else if (!Updater.busy()) Updater.update();
            return true;
        }
        // Later exists only when not done, so this hit-test is skipped otherwise.
        if (!done && in(fx, fy, bx - bw - 10, by)) { method_25419(); return true; }
        // Clicks outside the buttons are still consumed, keeping the screen behind unreachable.
        return true;   // modal
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Escape leaves like OK and Later; other keys fall through to the default handling.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        return super.method_25404(event);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
