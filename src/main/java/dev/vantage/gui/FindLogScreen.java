/*
 * Lists FindLog.list() entries newest first in a scrollable panel and copies a clicked row's
 * floored coordinates, confirming with a toast. Each frame works out how many rows fit, clamps
 * scroll and records the rectangle of every drawn row in rowRects. Click handling maps a
 * rectangle's index plus scroll back to an entry, so it relies on the list being the same as at
 * the last frame. The public frames, rowsDrawn and rowRects expose what the last frame drew.
 */
package dev.vantage.gui;

import dev.vantage.core.FindLog;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The panel that lists everything Stash Finder and Base Finder marked this session, newest first.
 *
 * <p>The record is {@link FindLog}. Clicking a row copies its coordinates.
 */
public class FindLogScreen extends class_437 {

    private static final float W = 560, H = 480;
    private static final float ROW = 30, GAP = 6, PAD = 24, TOP = 78;

    private final class_437 parent;
    private int scroll;

    public int frames;
    public int rowsDrawn;
    public final List<float[]> rowRects = new ArrayList<>();

    public FindLogScreen(class_437 parent) {
        super(class_2561.method_43470("Find Log"));
        this.parent = parent;
    }

    private float x0() {
        return (Ui.W() - W) / 2;
    }

    private float y0() {
        return (Ui.H() - H) / 2;
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0x58050817);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        float s = Ui.scale(); // real pixels -> panel points
        float fx = mx / s, fy = my / s;
        frames++;
        // Cleared each frame so it holds only the rows of the current draw, in top-to-bottom
        // order.
        rowRects.clear();
        Ui.begin(g);
        float x = x0(), y = y0();
        Ui.rr(g, x, y, W, H, 14, Ui.WIN, Ui.WIN_LINE);

        Ui.serif(g, "Find Log", x + PAD, y + 22, 0xFFE8ECF4, 2.0f, false);
        Ui.text(g, "this session only: nothing is saved or sent. Click a row to copy its coordinates", x + PAD, y + 52, 0xFF8A93A8, 0.84f, false);

        List<FindLog.Entry> all = FindLog.list();
        Ui.right(g, all.size() + (all.size() == 1 ? " find" : " finds"), x + W - PAD, y + 28, 0xFF8A93A8, 0.84f, false);

        // Newest first, at the top.
        float ry = y + TOP;
        float bottom = y + H - 34;
        // With H 480 the rows span 446 - 78 = 368 points; 368 / 36 is 10.2, so 10 rows fit. At
        // least one row is always allowed.
        int rows = Math.max(1, (int) ((bottom - ry) / (ROW + GAP)));
        // Keeps scroll within 0 to size - rows; with 25 entries and 10 rows the top limit is 15.
        // The wheel can push scroll past it, and this clamps it on the next frame.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, all.size() - rows)));

        if (all.isEmpty()) {
            Ui.text(g, "Nothing marked yet. Base Finder and Stash Finder add a line here when they mark something new.", x + PAD, ry + 8, 0xFF8A93A8, 0.90f, false);
        }

        int drawn = 0;
        for (int i = scroll; i < all.size() && drawn < rows; i++, drawn++) {
            // With 25 entries and scroll 2, the first row shows list index 22.
            FindLog.Entry e = all.get(all.size() - 1 - i); // newest first: low index, top
            float rx = x + PAD, rw = W - PAD * 2;
            boolean hov = fx >= rx && fx < rx + rw && fy >= ry && fy < ry + ROW;
            Ui.rr(g, rx, ry, rw, ROW, 7, hov ? 0xF0191838 : Ui.CARD, Ui.CARD_LINE);
            Ui.text(g, e.kind(), rx + 14, ry + 10, 0xFFE8ECF4, 1.0f, true);
            float cx = rx + 110;
            int d = e.distance();
            // A negative distance is shown as another dimension instead of a number.
            Ui.text(g, d < 0 ? "other dimension" : d + " m", cx, ry + 11, 0xFFA3ACBE, 0.86f, false);
            Ui.text(g, e.coords(), cx + 110, ry + 11, 0xFFA3ACBE, 0.86f, false);
            // Details over 16 chars are cut to 15 plus "..".
            String dt = e.detail().length() > 16 ? e.detail().substring(0, 15) + ".." : e.detail();
            Ui.text(g, dt, cx + 250, ry + 11, 0xFF8A93A8, 0.82f, false);
            Ui.right(g, FindLog.ago(e.time()) + " ago", rx + rw - 14, ry + 11, 0xFF8A93A8, 0.82f, false);
            rowRects.add(new float[]{rx, ry, rw, ROW});
            ry += ROW + GAP;
        }
        rowsDrawn = drawn;

        if (all.size() > rows) {
            // For scroll 15 and 10 drawn rows of 25 this reads "16-25 of 25".
            Ui.right(g, (scroll + 1) + "-" + (scroll + drawn) + " of " + all.size() + "  \u00b7  scroll", x + W - PAD, y + H - 20, 0xFF8A93A8, 0.80f, false);
        }
        Ui.text(g, "Esc = back", x + PAD, y + H - 20, 0xFF8A93A8, 0.80f, false);
        Ui.end(g);
    }

    @Override
    public boolean method_25402(class_11909 e, boolean dbl) {
        // Double clicks and any button other than 0 go to the default handling.
        if (dbl || e.method_74245() != 0) return super.method_25402(e, dbl);
        float s = Ui.scale();
        float fx = (float) e.comp_4798() / s, fy = (float) e.comp_4799() / s;
        List<FindLog.Entry> all = FindLog.list();
        for (int i = 0; i < rowRects.size(); i++) {
            float[] r = rowRects.get(i);
            if (fx >= r[0] && fx < r[0] + r[2] && fy >= r[1] && fy < r[1] + r[3]) {
                // The same index mapping as the draw loop, so it points to the entry shown in that
                // rectangle.
                FindLog.Entry entry = all.get(all.size() - 1 - (scroll + i));
                // floor rounds negative coordinates down, so -3.5 becomes -4 instead of -3.
                String c = (int) Math.floor(entry.x()) + " " + (int) Math.floor(entry.y()) + " " + (int) Math.floor(entry.z());
                field_22787.field_1774.method_1455(c);
                Toasts.ok("Find Log", "Copied " + c);
                return true;
            }
        }
        return super.method_25402(e, dbl);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // Each wheel event moves one row by the sign of vertical; upward motion lowers scroll, and
        // only the draw method applies the upper bound.
        scroll = Math.max(0, scroll - (int) Math.signum(vertical));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 e) {
        if (e.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Keys other than Escape are consumed and ignored.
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
