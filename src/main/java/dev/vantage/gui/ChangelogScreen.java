/*
 * Shows the changelog text bundled as a class-path resource in a scrolling window. The constructor
 * reads the file once into source. Every draw re-wraps those lines with TermsScreen.wrap, marks
 * the lines that come from headings, and shows the slice that scroll selects. The wheel moves
 * scroll, the draw clamps it, and Escape goes back to parent.
 */
package dev.vantage.gui;

import dev.vantage.core.Ui;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * What's new: the changelog bundled in this build, read from the class path (no web link).
 *
 * <p>In the file a line starting with "- " is an entry; any other line is a heading.
 */
public class ChangelogScreen extends class_437 {

    /**
     * Starts with a slash, so Class.getResourceAsStream resolves it from the class path root
     * instead of this class's package.
     */
    static final String FILE = "/assets/vantage/changelog.txt";
    private static final float W = 560, H = 480, PAD = 24, TOP = 74, LINE = 14;

    private final class_437 parent;
    private final List<String> source = new ArrayList<>();
    private int scroll;

    public ChangelogScreen(class_437 parent) {
        super(class_2561.method_43470("What's new"));
        this.parent = parent;
        try (InputStream in = ChangelogScreen.class.getResourceAsStream(FILE)) {
            // A missing resource gives null and leaves source empty, which the draw turns into a
            // single placeholder line.
            if (in != null) source.addAll(new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
        } catch (Exception ignored) {
            // An unreadable file shows like a missing one.
        }
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0x58050817);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        Ui.begin(g);
        float x = (Ui.W() - W) / 2, y = (Ui.H() - H) / 2;
        Ui.rr(g, x, y, W, H, 14, Ui.WIN, Ui.WIN_LINE);
        Ui.serif(g, "What's new", x + PAD, y + 22, 0xFFE8ECF4, 2.0f, false);
        Ui.text(g, "the changelog bundled in this build", x + PAD, y + 52, 0xFF8A93A8, 0.84f, false);

        // Each wrapped line keeps whether it is a heading; entries keep their dash on the first line.
        List<String> lines = new ArrayList<>();
        List<Boolean> heads = new ArrayList<>();
        for (String raw : source) {
            // A blank line becomes an empty spacer line, counted as body text.
            if (raw.isBlank()) { lines.add(""); heads.add(false); continue; }
            boolean entry = raw.startsWith("- ");
            // Entries lose their dash before wrapping and other lines are stripped; the width, W -
            // 48 - 14 = 498 units, leaves 14 units for the dash or indent added back.
            List<String> w = TermsScreen.wrap(entry ? raw.substring(2) : raw.strip(), W - PAD * 2 - 14, 0.9f);
            for (int i = 0; i < w.size(); i++) {
                // Only an entry's first wrapped line gets the dash; later lines get two spaces so
                // they line up under its text.
                lines.add(entry ? (i == 0 ? "- " : "  ") + w.get(i) : w.get(i));
                heads.add(!entry);
            }
        }
        if (lines.isEmpty()) lines.add("No changelog in this build.");

        // (480 - 74 - 34) / 14 = 26.57, so 26 lines fit on a page.
        int rows = Math.max(1, (int) ((H - TOP - 34) / LINE));
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - rows)));
        float ry = y + TOP;
        for (int i = scroll; i < lines.size() && i < scroll + rows; i++, ry += LINE) {
            // The size check covers the placeholder line, which has no entry in heads.
            boolean head = i < heads.size() && heads.get(i);
            Ui.text(g, lines.get(i), x + PAD, ry, head ? 0xFFE8ECF4 : 0xFFA3ACBE, head ? 1.0f : 0.9f, head);
        }
        if (lines.size() > rows) {
            Ui.right(g, (scroll + 1) + "-" + Math.min(lines.size(), scroll + rows) + " of " + lines.size()
                    + "  \u00b7  scroll", x + W - PAD, y + H - 20, 0xFF8A93A8, 0.80f, false);
        }
        Ui.text(g, "Esc = back", x + PAD, y + H - 20, 0xFF8A93A8, 0.80f, false);
        Ui.end(g);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // Three lines per wheel step; the upper bound is clamped on the next frame.
        scroll = Math.max(0, scroll - 3 * (int) Math.signum(vertical));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 e) {
        if (e.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Other keys are consumed as well, with no effect.
        return true;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
