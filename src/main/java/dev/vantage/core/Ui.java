/*
 * Draws the mod's screens and HUD in units that don't depend on the window size. begin pushes a
 * scale from units to GUI pixels; drawing calls take unit coordinates plus the intro shift; the
 * shape helpers push a further scale down to framebuffer pixels so edges land on whole pixels. The
 * theme colours, alpha, zoom, panelSize, the shift and the frame depth are static and shared by
 * every caller, so begin and end must pair up, and alpha and the shift only last until the
 * outermost end. Text goes through the game font scaled by size, and project maps world positions
 * into the same units.
 */
package dev.vantage.core;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.vantage.core.util.Colors;
import dev.vantage.module.cosmetic.CustomFov;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_10799;
import net.minecraft.class_1041;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4184;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The drawing kit of the screens and the HUD. Everything is laid out in UI units: the screen is
 * 720 units tall at zoom and panel size 1, and begin/end open a frame scaled to them. Shapes are
 * snapped to device pixels, colours are faded by {@link #alpha}, and the HUD intro slide moves
 * everything by {@link #shiftX}/{@link #shiftY}.
 */
public final class Ui {
    // Theme.apply overwrites these; they start at the shipped palette, since some classes read
    // them at class init.
    public static int ACCENT = 0xFF7B6BFF, TITLE = 0xFF8D84F2, WIN = 0xF60B0A20, SIDE = 0xF2100F2C;
    public static int CARD = 0xE8131230, CARD_LINE = 0xFF1F1E44, SELECT = 0xFF26245C, WIN_LINE = 0xFF1E1C44;
    public static int BG = 0xE41B2132, GLASS = 0xD8151A28, FIELD = 0x70101522, BORDER = 0x60566080;

    /** Opacity of everything drawn, 1 by default; the outermost end puts it back. */
    public static float alpha = 1;
    /** Menu size, set by the ClickGUI while it draws. */
    public static float zoom = 1;
    /** Size of the panels, cards and the menu (HUD setting). */
    public static float panelSize = 1;
    /** The HUD intro slide, in units; the outermost end puts it back. */
    public static float shiftX, shiftY;

    /** Design height in units at size 1. */
    private static final float DESIGN_H = 720;
    /** Lean of serif italics, as x per y. */
    private static final float SLANT = 0.2f;

    /**
     * Number of open frames; end only pops while it is above 0, so only matrices that begin pushed
     * are popped.
     */
    private static int depth;
    /**
     * Weakly keyed, so a glyph texture view the game drops leaves the set without any removal.
     */
    private static final Set<GpuTextureView> SMOOTH = Collections.newSetFromMap(new WeakHashMap<>());

    // ── frame ──

    /** Opens a frame in UI units. */
    public static void begin(class_332 g) {
        Theme.sync();
        // Everything drawn after this until the matching end is in units.
        float s = scale();
        Matrix3x2fStack m = g.method_51448();
        m.pushMatrix();
        m.scale(s, s);
        depth++;
    }

    /** Closes the innermost frame; closing the outermost resets alpha and the slide. Never throws. */
    public static void end(class_332 g) {
        // An end with no open frame does nothing instead of popping a matrix begin never pushed.
        if (depth <= 0) return;
        depth--;
        try {
            g.method_51448().popMatrix();
        } catch (RuntimeException ignored) {
            // a faulting drawer may have popped our matrix already
        }
        // Only the outermost frame resets alpha and the slide, so nested frames keep the outer
        // fade and shift.
        if (depth == 0) {
            alpha = 1;
            shiftX = 0;
            shiftY = 0;
        }
    }

    public static int depth() {
        return depth;
    }

    /** Closes frames until the depth is back at mark. Never throws. */
    public static void unwind(class_332 g, int mark) {
        while (depth > Math.max(0, mark)) end(g);
    }

    // ── metrics ──

    /** Framebuffer pixels per unit. */
    public static float px() {
        // Example: a framebuffer 1080 pixels tall at zoom and panelSize 1 gives 1080 / 720 = 1.5
        // pixels per unit, and 0.75 at zoom 0.5; max(1, …) keeps a zero-height window from giving
        // 0.
        return Math.max(1, window().method_4506()) / DESIGN_H * zoom * panelSize;
    }

    /** GUI pixels per unit. */
    public static float scale() {
        // Dividing by the GUI scale gives GUI pixels per unit, e.g. 1.5 at GUI scale 3 is 0.5;
        // max(1.0, …) keeps a scale below 1 from enlarging it.
        return px() / (float) Math.max(1.0, window().method_4495());
    }

    /** Screen width in units. */
    public static float W() {
        // Example: 1920 pixels wide at 1.5 pixels per unit is 1280 units, while H() is always 720
        // at zoom and panelSize 1.
        return Math.max(1, window().method_4489()) / px();
    }

    /** Screen height in units. */
    public static float H() {
        return Math.max(1, window().method_4506()) / px();
    }

    private static class_1041 window() {
        return class_310.method_1551().method_22683();
    }

    /** Where a world position shows on screen, {x, y} in units, or null behind the camera. */
    public static float[] project(class_243 pos) {
        class_310 mc = class_310.method_1551();
        // With no renderer or no camera the result is null, the same as for a point behind the
        // camera.
        if (mc.field_1773 == null) return null;
        class_4184 cam = mc.field_1773.method_19418();
        if (cam == null) return null;
        class_243 c = cam.method_71156();
        // view space: x right, y up, looking down -z
        Vector3f v = new Vector3f((float) (pos.field_1352 - c.field_1352), (float) (pos.field_1351 - c.field_1351),
                (float) (pos.field_1350 - c.field_1350)).rotate(new Quaternionf(cam.method_23767()).conjugate());
        // Points behind the camera or closer in front than 0.05 are dropped, which avoids dividing
        // by a depth near zero and mirrored positions.
        if (v.z > -0.05f) return null;
        float w = W(), h = H();
        // t is the tangent of half the field of view that CustomFov.shown returns, in degrees.
        float t = (float) Math.tan(Math.toRadians(CustomFov.shown(mc)) / 2);
        // Perspective divide into the range -1..1, with x also divided by the aspect w / h; a
        // point straight ahead gives 0, 0 and lands at w / 2, h / 2.
        float nx = v.x / (-v.z * t * w / h), ny = v.y / (-v.z * t);
        // y is flipped because screen y grows downward while view y grows upward.
        return new float[]{(nx + 1) / 2 * w, (1 - ny) / 2 * h};
    }

    // ── text ──

    /** A text in the UI font; bold when asked. */
    public static class_2561 inter(String s, boolean bold) {
        return class_2561.method_43470(s).method_27696(class_2583.field_24360.method_10982(bold));
    }

    private static class_327 font() {
        return class_310.method_1551().field_1772;
    }

    /** Left-aligned text with its top at y. */
    public static void text(class_332 g, String s, float x, float y, int argb, float size, boolean bold) {
        draw(g, inter(s, bold), x, y, argb, size, false);
    }

    /** Text that ends at x. */
    public static void right(class_332 g, String s, float x, float y, int argb, float size, boolean bold) {
        text(g, s, x - width(s, size, bold), y, argb, size, bold);
    }

    /** Text centred on x. */
    public static void center(class_332 g, String s, float x, float y, int argb, float size, boolean bold) {
        text(g, s, x - width(s, size, bold) / 2, y, argb, size, bold);
    }

    public static float width(String s, float size, boolean bold) {
        // The font width of the unscaled text times size, which matches how draw scales by size.
        return font().method_27525(inter(s, bold)) * size;
    }

    /** The text, cut with an ellipsis to fit maxW. */
    public static String fit(String s, float maxW, float size) {
        // Shortens one character at a time and strips trailing spaces before the ellipsis; if no
        // prefix fits, only "…" is returned, even when it is wider than maxW.
        if (width(s, size, false) <= maxW) return s;
        for (int n = s.length() - 1; n > 0; n--) {
            String t = s.substring(0, n).stripTrailing() + "…";
            if (width(t, size, false) <= maxW) return t;
        }
        return "…";
    }

    /** Title text; the flag means italic. Returns its width. */
    public static float serif(class_332 g, String s, float x, float y, int argb, float size, boolean italic) {
        draw(g, inter(s, false), x, y, argb, size, italic);
        return serifWidth(s, size, italic);
    }

    /**
     * The reported width is the same with or without italics.
     */
    public static float serifWidth(String s, float size, boolean italic) {
        return width(s, size, false);
    }

    private static void draw(class_332 g, class_2561 t, float x, float y, int argb, float size, boolean italic) {
        int c = a(argb);
        // A colour that is fully transparent after the global fade, or a size of 0 or less, draws
        // nothing and pushes no matrix.
        if (c >>> 24 == 0 || size <= 0) return;
        Matrix3x2fStack m = g.method_51448();
        m.pushMatrix();
        // The position and the shift are applied before the scale, so both stay in units and are
        // not multiplied by size.
        m.translate(x + shiftX, y + shiftY);
        m.scale(size, size);
        // The shear moves each point by -SLANT times its y, and the translate by 9 * SLANT cancels
        // that at y 9, so that row stays put and the top leans right.
        if (italic) m.translate(9 * SLANT, 0).shearX(-SLANT);
        g.method_51439(font(), t, 0, 0, c, false);
        m.popMatrix();
    }

    /** Records a glyph page; pages of the mod's own fonts are sampled smoothly. */
    public static void markGlyphPage(String id, GpuTextureView view) {
        // Only glyph pages whose id contains "vantage:" are recorded; smoothGlyphs then looks
        // views up by identity.
        if (id != null && view != null && id.contains("vantage:")) SMOOTH.add(view);
    }

    public static boolean smoothGlyphs(GpuTextureView view) {
        return view != null && SMOOTH.contains(view);
    }

    // ── shapes ──

    /** Rounded rect; a fill or border of 0 is left out. The border is one unit wide. */
    public static void rr(class_332 g, float x, float y, float w, float h, float radius, int fill, int border) {
        if (w <= 0 || h <= 0) return;
        // A border of 0 stays 0 instead of being faded, because 0 selects the no-border path
        // below; a fill whose alpha ends at 0 is skipped later by fill.
        int f = a(fill), b = border == 0 ? 0 : a(border);
        float p = px();
        Matrix3x2fStack m = device(g, p);
        // Edges snap to device pixels, and X1 and Y1 stay at least one pixel past X and Y, so tiny
        // boxes still show.
        int X = Math.round((x + shiftX) * p), Y = Math.round((y + shiftY) * p);
        int X1 = Math.max(X + 1, Math.round((x + shiftX + w) * p)), Y1 = Math.max(Y + 1, Math.round((y + shiftY + h) * p));
        // The radius is capped at half the shorter side; e.g. a box 20 by 10 pixels with radius 8
        // gets R = 5.
        int R = Math.min(Math.round(radius * p), Math.min(X1 - X, Y1 - Y) / 2);
        // The border is about one unit, at least one device pixel, and never more than half the
        // shorter side.
        int t = border == 0 ? 0 : Math.min(Math.max(1, Math.round(p)), Math.min(X1 - X, Y1 - Y) / 2);
        // Only the top and bottom edge rows differ from one another; every row between them is
        // drawn the same way.
        int edge = Math.max(R, t);
        for (int row = Y; row < Y1; row++) {
            int r1 = row + 1;
            // the rows between the corners are one band
            if (row >= Y + edge && row < Y1 - edge) {
                if (row != Y + edge) continue;
                r1 = Y1 - edge;
            }
            int o = inset(row, Y, Y1, R);
            // Rows inside the top or bottom border, or every row when there is no border, are a
            // single span cut in by the corner curve.
            if (t == 0 || row < Y + t || row >= Y1 - t) {
                fill(g, X + o, row, X1 - o, r1, t == 0 ? f : b);
                continue;
            }
            // The inner edge follows a curve of radius R - t inside the border, so the border
            // keeps its thickness around the corners.
            int i = t + inset(row, Y + t, Y1 - t, Math.max(0, R - t));
            fill(g, X + o, row, X + i, r1, b);
            fill(g, X1 - i, row, X1 - o, r1, b);
            fill(g, X + i, row, X1 - i, r1, f);
        }
        m.popMatrix();
    }

    /** How far a row of a rounded box is cut in at its corners. */
    private static int inset(int row, int top, int bottom, int r) {
        // d is the distance to the nearer of the top and bottom rows; rows at least r in are not
        // cut.
        int d = Math.min(row - top, bottom - 1 - row);
        if (d >= r) return 0;
        // Measured at the row's centre: for r = 4 and the top row, d = 0, dy = 3.5, sqrt(16 -
        // 12.25) ≈ 1.94, so the cut is round(2.06) = 2 pixels.
        double dy = r - d - 0.5;
        return (int) Math.round(r - Math.sqrt(r * r - dy * dy));
    }

    public static void rect(class_332 g, float x, float y, float w, float h, int argb) {
        if (w <= 0 || h <= 0) return;
        float p = px();
        Matrix3x2fStack m = device(g, p);
        int X = Math.round((x + shiftX) * p), Y = Math.round((y + shiftY) * p);
        // Snapped like rr: each side is at least one device pixel.
        fill(g, X, Y, Math.max(X + 1, Math.round((x + shiftX + w) * p)), Math.max(Y + 1, Math.round((y + shiftY + h) * p)), a(argb));
        m.popMatrix();
    }

    /** A one-unit horizontal rule. */
    public static void hline(class_332 g, float x, float y, float w, int argb) {
        rect(g, x, y, w, 1, argb);
    }

    /** A one-unit vertical rule. */
    public static void vline(class_332 g, float x, float y, float h, int argb) {
        rect(g, x, y, 1, h, argb);
    }

    /** A straight stroke of the given width in units. */
    public static void line(class_332 g, float x1, float y1, float x2, float y2, float width, int argb) {
        int c = a(argb);
        if (c >>> 24 == 0) return;
        float p = px();
        Matrix3x2fStack m = device(g, p);
        float ax = (x1 + shiftX) * p, ay = (y1 + shiftY) * p, dx = (x2 - x1) * p, dy = (y2 - y1) * p;
        int t = Math.max(1, Math.round(width * p));
        // Steps run along the axis with the longer span.
        boolean flat = Math.abs(dx) >= Math.abs(dy);
        int n = Math.round(Math.max(Math.abs(dx), Math.abs(dy)));
        // one device pixel per step along the long axis, t pixels across it, so nothing overlaps
        for (int i = 0; i <= n; i++) {
            // A zero-length line (n = 0) draws a single stick at the start point.
            float k = n == 0 ? 0 : i / (float) n;
            int X = Math.round(ax + dx * k), Y = Math.round(ay + dy * k);
            // Each step fills a stick one pixel long and t pixels across, centred on the line;
            // e.g. t = 3 covers Y - 1 to Y + 1.
            if (flat) fill(g, X, Y - t / 2, X + 1, Y - t / 2 + t, c);
            else fill(g, X - t / 2, Y, X - t / 2 + t, Y + 1, c);
        }
        m.popMatrix();
    }

    /** The glass panel behind HUD elements. */
    public static void panel(class_332 g, float x, float y, float w, float h) {
        rr(g, x, y, w, h, 8, GLASS, BORDER);
    }

    /** A card with an accent stripe on its left; accent 0 draws none. */
    public static void card(class_332 g, float x, float y, float w, float h, int accent) {
        rr(g, x, y, w, h, 10, CARD, CARD_LINE);
        // The stripe is inset 9 units at the top and the bottom, so a card 18 units tall or less
        // gets none.
        if (accent != 0 && h > 18) rr(g, x + 1.5f, y + 9, 3, h - 18, 1.5f, accent, 0);
    }

    /** A chevron in a size box at x, y: dir 0 right, 1 down, 2 back, 3 the header mark. */
    public static void chevron(class_332 g, float x, float y, float size, int dir, int argb) {
        // The stroke is 14% of the box, 20% for the header mark, and at least 1 unit.
        float s = size, w = Math.max(1, s * (dir == 3 ? 0.2f : 0.14f));
        switch (dir) {
            case 0 -> { line(g, x + s * 0.3f, y, x + s * 0.7f, y + s / 2, w, argb); line(g, x + s * 0.7f, y + s / 2, x + s * 0.3f, y + s, w, argb); }
            case 2 -> { line(g, x + s * 0.7f, y, x + s * 0.3f, y + s / 2, w, argb); line(g, x + s * 0.3f, y + s / 2, x + s * 0.7f, y + s, w, argb); }
            case 1 -> { line(g, x, y + s * 0.3f, x + s / 2, y + s * 0.7f, w, argb); line(g, x + s / 2, y + s * 0.7f, x + s, y + s * 0.3f, w, argb); }
            // Any dir other than 0, 1 and 2 draws the header mark, a deeper V than dir 1.
            default -> { line(g, x, y + s * 0.15f, x + s / 2, y + s * 0.85f, w, argb); line(g, x + s / 2, y + s * 0.85f, x + s, y + s * 0.15f, w, argb); }
        }
    }

    public static void toggle(class_332 g, float x, float y, boolean on) {
        toggle(g, x, y, on ? 1f : 0f);
    }

    /** A 30 x 15 switch, t from off (0) to on (1). */
    public static void toggle(class_332 g, float x, float y, float t) {
        // t is clamped, so an animation value outside 0..1 can't push the knob past the track.
        t = Math.max(0, Math.min(1, t));
        rr(g, x, y, 30, 15, 7.5f, Colors.mix(CARD_LINE, ACCENT, t), Colors.mix(BORDER, ACCENT, t));
        // The knob moves 15 units: at x + 2 when off and at x + 17 when on, leaving 2 units to the
        // right end of the 30-unit track.
        rr(g, x + 2 + 15 * t, y + 2, 11, 11, 5.5f, Colors.mix(0xFFA3ACBE, 0xFFFFFFFF, t), 0);
    }

    public static void image(class_332 g, class_2960 id, float x, float y, float w, float h) {
        image(g, id, x, y, w, h, 0xFFFFFFFF);
    }

    /** The whole texture stretched over the box, tinted. */
    public static void image(class_332 g, class_2960 id, float x, float y, float w, float h, int tint) {
        int c = a(tint);
        if (c >>> 24 == 0 || w <= 0 || h <= 0) return;
        Matrix3x2fStack m = g.method_51448();
        m.pushMatrix();
        m.translate(x + shiftX, y + shiftY);
        // The texture is drawn as a 64 by 64 region and the matrix stretches it to w by h.
        m.scale(w / 64, h / 64);
        g.method_25293(class_10799.field_56883, id, 0, 0, 0, 0, 64, 64, 64, 64, 64, 64, c);
        m.popMatrix();
    }

    /** Pushes a matrix in device pixels of the current frame. */
    private static Matrix3x2fStack device(class_332 g, float p) {
        Matrix3x2fStack m = g.method_51448();
        m.pushMatrix();
        // On top of begin's scale p / GUI scale this leaves 1 / GUI scale, so one coordinate is
        // one framebuffer pixel; that only holds inside a frame.
        m.scale(1 / p, 1 / p);
        return m;
    }

    private static void fill(class_332 g, int x0, int y0, int x1, int y1, int c) {
        // Empty and fully transparent rectangles are skipped; every shape helper ends up here.
        if (x1 > x0 && y1 > y0 && c >>> 24 != 0) g.method_25294(x0, y0, x1, y1, c);
    }

    // ── colour and motion ──

    private static int a(int argb) {
        // At full alpha the colour passes through as it is, without a call to Colors.
        return alpha >= 1 ? argb : Colors.fade(argb, alpha);
    }

    /** The colour with its alpha scaled by k, clamped to 0..1. */
    public static int fade(int argb, float k) {
        return Colors.fade(argb, k);
    }

    /** The base colour at the theme's hue. */
    public static int tone(int base) {
        return Theme.tone(base);
    }

    /** Ease-out cubic, t clamped to 0..1. */
    public static float ease(float t) {
        float u = 1 - Math.max(0, Math.min(1, t));
        // Example: t = 0.5 gives u = 0.5 and 1 - 0.125 = 0.875.
        return 1 - u * u * u;
    }

    /** Moves cur toward target at rate per second over dt seconds, the same at any frame rate. */
    public static float glide(float cur, float target, float rate, float dt) {
        // After dt seconds the gap is multiplied by e^(-rate * dt), so two frames of 0.01 s end
        // where one of 0.02 s does; rate 10 over 0.1 s leaves about 37% of the gap.
        return target + (cur - target) * (float) Math.exp(-rate * dt);
    }

    private Ui() {}
}
