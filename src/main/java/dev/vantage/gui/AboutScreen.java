/*
 * Shows a modal panel with the mod version, the first 12 characters of the running jar's SHA-256
 * and the absolute config folder, drawn over the screen it was opened from. The hash is worked out
 * once in the constructor, while the version and the folder are read again on every frame. Each
 * draw stores the OK button's corner in bx and by, and the click handler tests against those
 * values, so a click can only match after at least one frame has been drawn. Closing, by OK or by
 * Escape, hands control back to parent.
 */
package dev.vantage.gui;

import dev.vantage.core.Config;
import dev.vantage.core.Ui;
import dev.vantage.core.Updater;
import dev.vantage.core.util.Colors;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * About this build: the version, the running jar's short SHA-256 and the config folder.
 */
public class AboutScreen extends class_437 {

    /**
     * Panel and button sizes in UI units; mouse positions are divided by Ui.scale() before being
     * compared with them.
     */
    private static final float W = 420f, H = 170f, BW = 110f, BH = 28f;

    private final class_437 parent;
    /** Read once: hashing the jar every frame would be wasteful. */
    private final String sha;
    /**
     * Top-left corner of the OK button, written by each draw and read by the click handler; both
     * stay 0 until the first draw.
     */
    private float bx, by;

    public AboutScreen(class_437 parent) {
        super(class_2561.method_43470("About Vantage"));
        this.parent = parent;
        Path jar = Updater.jar();
        String s;
        // A null from Updater.jar() means there is no packaged jar to hash, so no hashing is
        // tried.
        if (jar == null) s = "none (running from a development tree)";
        else {
            try {
                // Only the first 12 characters of the digest are kept; any exception, from
                // reading, hashing or a digest shorter than 12 characters, shows as unreadable
                // instead of failing the screen.
                s = Updater.sha256(jar).substring(0, 12);
            } catch (Exception e) {
                s = "unreadable";
            }
        }
        sha = s;
    }

    /** The version of the "vantage" mod container, empty when it is not loaded. */
    public static String version() {
        return FabricLoader.getInstance().getModContainer("vantage")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // The parent is drawn first, with -1,-1 passed as the pointer, a position outside the
        // window, and then dimmed by a translucent fill.
        if (parent != null) parent.method_25394(g, -1, -1, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0x90050817);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        Ui.begin(g);
        float s = Ui.scale();
        float fx = mx / s, fy = my / s;

        float x = (Ui.W() - W) / 2f, y = (Ui.H() - H) / 2f;
        Ui.rr(g, x, y, W, H, 14f, Ui.WIN, Ui.WIN_LINE);
        Ui.chevron(g, x + 22, y + 22, 14f, 3, Ui.ACCENT);
        Ui.serif(g, "About", x + 46, y + 14, 0xFFE8ECF4, 1.9f, false);

        String v = version();
        // An empty version() result shows as unknown.
        String[][] rows = {
            {"Version", v.isEmpty() ? "unknown" : v},
            {"Jar SHA-256", sha},
            {"Config folder", Config.dir().toAbsolutePath().toString()},
        };
        float ry = y + 52;
        for (String[] r : rows) {
            Ui.text(g, r[0], x + 22, ry, 0xFF8A93A8, 0.9f, false);
            // Values are shortened by Ui.fit to W - 150 = 270 units, so a long config path stays
            // inside the panel.
            Ui.text(g, Ui.fit(r[1], W - 150, 0.9f), x + 128, ry, 0xFFE8ECF4, 0.9f, false);
            ry += 18;
        }

        bx = x + W - 22 - BW;
        by = y + H - 22 - BH;
        // Half-open bounds: a pointer exactly on the right or bottom edge is outside the button.
        boolean hot = fx >= bx && fx < bx + BW && fy >= by && fy < by + BH;
        Ui.rr(g, bx, by, BW, BH, 8f, Colors.mix(Ui.ACCENT, -1, hot ? 0.15f : 0f), 0);
        Ui.center(g, "OK", bx + BW / 2, by + (BH - 9) / 2, 0xFFE8ECF4, 1f, true);
        Ui.end(g);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        float s = Ui.scale();
        float fx = (float) event.comp_4798() / s, fy = (float) event.comp_4799() / s;
        // bx and by come from the last render.
        if (fx >= bx && fx < bx + BW && fy >= by && fy < by + BH) method_25419();
        // Every click is consumed, even one outside the button, so nothing behind the panel
        // receives it.
        return true;   // modal
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        return super.method_25404(event);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
