package dev.vantage.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.vantage.core.Modules;
import dev.vantage.core.Ui;
import dev.vantage.core.Vantage;
import dev.vantage.module.client.ClickGuiModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_155;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9848;

/**
 * The Vantage loading screen, drawn instead of vanilla's overlay while the
 * game is loading.
 *
 * <ul>
 *   <li>The progress bar follows the load fraction the caller passes in; it is
 *       only smoothed and never moves backwards.</li>
 *   <li>When the fade-out leads to {@link VantageTitleScreen}, the wordmark
 *       glides as one piece to its place on the title screen.</li>
 *   <li>All text and images are drawn from baked textures. If any of them is
 *       missing, the vanilla loading screen is used instead.</li>
 * </ul>
 */
public final class VantageLoading {

    /** Backdrop colour. */
    private static final int BG = 0xFF07061A;
    /** Tint of the cool secondary bloom. */
    private static final int COOL = 0x3B6BFF;

    /** Baked texture sizes: wordmark widths, Inter sizes and mark sizes. */
    private static final int[] WORD = {256, 512, 1024};
    private static final int[] INTER = {12, 16, 20, 26, 34, 48};
    private static final int[] MARK = {64, 192};

    // Wordmark metrics, as fractions of the em.
    private static final float W_BEAR = -0.0216f;
    private static final float W_INK = 2.7600f;
    private static final float W_H = 0.9380f;
    private static final float W_ADV = 2.7406f;
    private static final float SERIF_TOP = -0.0730f;
    /** Cap top below the line top, as a fraction of the size. */
    private static final float CAP_TOP = 0.084f;
    private static final float CAP = 0.727f;
    /** Ink width scale at which the wordmark lands. */
    private static final float LANDED = 0.982f;
    /** Wordmark em on the title screen, where the glide lands. */
    private static final float TITLE_SERIF = 52.9f;
    /** Base UI em. */
    private static final float UI_EM = 9.5f;

    public static final long REVEAL_MS = 300;

    private static final float REVEAL = 0.30f;
    private static final float CLEAR = 0.60f;
    /** Fade time of the stage when the fade-out does not lead to the title. */
    private static final float GONE = 0.50f;
    private static final float GLIDE_AT = 0.05f, GLIDE = 0.60f;
    private static final float LAND_AT = 0.54f, LAND = 0.14f;
    private static final float FOOT_AT = 0.60f, FOOT = 0.30f;
    private static boolean textures, failed;
    private static long first = -1;
    /** Wall-clock millis at which the fade-out toward the title began. */
    private static long outWall = -1;

    private static float progress;
    /**
     * One advance per sheet cell, in ems: index is char minus 32 for printable ASCII (0..94) and
     * 95 for the centred dot, matching the 16×6 sheet.
     */
    private static final float[] ADV = new float[96];
    private static final int[] wordH = new int[WORD.length];
    private static String version;

    private VantageLoading() {
    }

    /** Off when the Interface screens toggle is off or an earlier load failed. */
    public static boolean enabled() {
        if (failed) return false;
        try {
            var m = Modules.get(ClickGuiModule.class);
            // A module that is not registered counts as on.
            return m == null || m.screens.on();
        } catch (Throwable t) {
            return true; // on by default when the module can't be read
        }
    }

    // ---- Textures -------------------------------------------------------------------------------

    /** Linear-filtered texture over a baked PNG. */
    private static final class Baked extends class_1043 {
        Baked(class_2960 id, class_1011 img) {
            super(id::toString, img);
            // Swaps in a linear sampler so that bakes drawn smaller than their native size are
            // filtered.
            field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        }
    }

    private static class_2960 id(String name) {
        return class_2960.method_60655("vantage", "load/" + name);
    }

    private static boolean textures() {
        if (textures) return true;
        try {
            // The baked height of each wordmark width is kept so it can be drawn with its true
            // aspect.
            for (int i = 0; i < WORD.length; i++) wordH[i] = load("wordmark_" + WORD[i]);
            for (int em : INTER) load("inter_" + em);
            for (int m : MARK) load("mark_" + m);
            load("glow");
            try (InputStream in = VantageLoading.class.getResourceAsStream(
                    "/assets/vantage/textures/gui/load/inter.adv")) {
                if (in == null) throw new IllegalStateException("inter.adv");
                String[] p = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim().split(" ");
                // A file with fewer than 96 numbers throws here and is caught below, so the whole
                // screen falls back to vanilla.
                for (int i = 0; i < ADV.length; i++) ADV[i] = Float.parseFloat(p[i]);
            }
            textures = true;
        } catch (Throwable t) {
            Vantage.LOG.warn("Loading screen textures missing, vanilla loading screen instead: {}", t.toString());
            // Once set, enabled() reports false for the rest of the session, so a failed load is
            // not retried by that path.
            failed = true;
        }
        return textures;
    }

    private static int load(String name) throws Exception {
        String path = "/assets/vantage/textures/gui/load/" + name + ".png";
        try (InputStream in = VantageLoading.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException(path);
            class_1011 img = class_1011.method_4309(in);
            // The height is read before the image is handed to the texture manager.
            int h = img.method_4323();
            class_310.method_1551().method_1531().method_4616(id(name), new Baked(id(name), img));
            return h;
        }
    }

    // ---- Handoff --------------------------------------------------------------------------------

    /**
     * Eased fraction of the wordmark's landing after the fade-out toward the
     * title began; 1 when no such fade-out has started.
     */
    public static float landed(long nowWall) {
        // The landing starts 0.54 s into the fade-out and lasts 0.14 s.
        return outWall < 0 ? 1f : Ui.ease((((nowWall - outWall) / 1000f) - LAND_AT) / LAND);
    }

    /** Linear fraction of the footer's handoff; 1 when no fade-out toward the title has started. */
    public static float footer(long nowWall) {
        return outWall < 0 ? 1f : class_3532.method_15363((((nowWall - outWall) / 1000f) - FOOT_AT) / FOOT, 0f, 1f);
    }

    // ---- Public surface --------------------------------------------------------------------------

    public static String versionLine() {
        return "Minecraft " + class_155.method_16673().comp_4025() + "  ·  Fabric  ·  client side";
    }

    private static String version() {
        if (version == null) version = FabricLoader.getInstance().getModContainer("vantage")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
        return version;
    }

    // ---- Overlay ---------------------------------------------------------------------------------

    /** Design unit in framebuffer pixels; falls back to window height / 720. */
    private static float px() {
        try {
            float p = dev.vantage.core.Ui.px();
            if (p > 0.05f) return p;
        } catch (Throwable ignored) {
        }
        // Used when Ui.px() throws or reports 0.05 or less.
        return class_310.method_1551().method_22683().method_4506() / 720f;
    }

    /** Eased progress of a beat that starts at {@code from} and lasts {@code len} ms. */
    private static float span(long t, long from, long len) {
        return dev.vantage.core.Ui.ease((float) (t - from) / len);
    }

    private static float inOut(float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /**
     * @return true once the fade-out has run its course
     */
    public static boolean render(class_332 g, class_310 mc, float actual,
                                 boolean fadeIn, long fadeInStart, long fadeOutStart, float delta) {
        if (!textures()) return false;
        long now = class_156.method_658();

        // A negative first marks a fresh session: progress and the handoff clock restart from
        // zero. It is reset when the fade-out ends.
        if (first < 0) {
            first = now;
            progress = 0;
            outWall = -1;
            Vantage.LOG.info("Vantage loading screen");
        }
        long t = now - first;
        int gw = g.method_51421(), gh = g.method_51443();

        // A value of -1 means that phase has not started. The fade-in is measured over 400 ms.
        float out = fadeOutStart > -1 ? (now - fadeOutStart) / 1000f : -1f;
        float in = fadeIn && fadeInStart > -1 ? (now - fadeInStart) / 400f : -1f;

        boolean toTitle = mc.field_1755 instanceof VantageTitleScreen;

        // Records the fade-out start on the wall clock, backdated by how long the fade has already
        // run, so landed() and footer() can be asked with System.currentTimeMillis(). It is set
        // only once per session.
        if (out >= 0 && outWall < 0 && toTitle) outWall = System.currentTimeMillis() - (now - fadeOutStart);

        float bgA = 1f;
        if (out >= REVEAL) {
            bgA = 1f - Ui.ease((out - REVEAL) / CLEAR);
        } else if (fadeIn && in < 1f) {
            // Fading in, the wash never drops below 0.15.
            bgA = class_3532.method_15363(in, 0.15f, 1f);
        }

        // While the wash is translucent, the screen or HUD underneath is drawn first so it shows
        // through.
        if (bgA < 1f) { // draw what lies beneath the wash
            if (mc.field_1755 != null) mc.field_1755.method_47413(g, 0, 0, delta);
            else mc.field_1705.method_72738();
            g.method_71048();
        }
        g.method_25294(0, 0, gw, gh, class_9848.method_61330(class_3532.method_15386(bgA * 255f), BG));

        // Toward the title the stage clears in 0.22 s, which is faster than GONE.
        float gone = out >= 0 ? Ui.ease(out / (toTitle ? 0.22f : GONE)) : 0f;
        // Toward the title the stage ignores the wash, because the title screen is drawn beneath
        // it.
        float rest = (1f - gone) * (toTitle ? 1f : bgA);

        // Smoothed toward `actual`, never moving backwards.
        progress = Math.max(progress, progress * 0.88f + actual * 0.12f);
        progress = class_3532.method_15363(progress, 0f, 1f);

        // Undoes the GUI scale, so everything below is laid out in framebuffer pixels.
        float unscale = 1f / (float) mc.method_22683().method_4495();
        float u = px();
        int W = mc.method_22683().method_4489(), H = mc.method_22683().method_4506();
        g.method_51448().pushMatrix();
        g.method_51448().scale(unscale, unscale);
        float cx = W / 2f;
        float cy = H * 0.455f;

        // Backdrop blooms.
        float light = span(t, 0, 600) * (out >= 0 ? 1f - Ui.ease(out / 0.45f) : 1f)
                * (toTitle ? 1f : bgA);
        // The glow breathes by ±3%, with a period of about 6.9 s (2π × 1100 ms).
        float breathe = 1f + 0.03f * (float) Math.sin(t / 1100.0);
        float gs = Math.min(W, H) * 1.05f * breathe;
        blit(g, id("glow"), cx - gs / 2f, cy - gs / 2f, gs, gs, 512, 512, dev.vantage.core.Ui.ACCENT, 0.42f * light);

        float cs = Math.min(W, H) * 0.90f;
        float dx = W * 0.27f + (float) Math.sin(t / 5200.0) * W * 0.03f;
        float dy = H * 0.30f + (float) Math.cos(t / 4300.0) * H * 0.03f;
        blit(g, id("glow"), cx + dx - cs / 2f, cy + dy - cs / 2f, cs, cs, 512, 512, COOL, 0.16f * light);
        blit(g, id("glow"), cx - dx * 1.2f - cs / 2f, cy - dy * 1.3f - cs / 2f, cs, cs, 512, 512,
                dev.vantage.core.Ui.ACCENT, 0.10f * light);

        // Wordmark.
        float w0 = 300f * u;
        // The height follows the ink aspect: at u = 1, 300 × 0.938 / 2.76 ≈ 102.
        float h0 = w0 * W_H / W_INK;
        float x0 = cx - w0 / 2f;
        float y0 = cy - h0 * 0.62f;

        float wIn = span(t, 250, 650);
        float wx = x0, wy = y0 + 10f * u * (1f - wIn);
        float ww = w0;
        float wa = wIn;
        if (out >= 0 && toTitle) {
            // Glide to the title screen's wordmark, then fade once it has landed.
            float em = TITLE_SERIF * u;
            float e = inOut((out - GLIDE_AT) / GLIDE);
            // The landing ink width at u = 1 is 2.76 × 52.9 × 0.982 ≈ 143.4.
            float w1 = W_INK * em * LANDED;
            float x1 = cx - W_ADV * em / 2f + -0.008759992f * em;
            float y1 = H * 0.16f + SERIF_TOP * em;
            ww = class_3532.method_16439(e, w0, w1);
            wx = class_3532.method_16439(e, x0, x1);
            wy = class_3532.method_16439(e, y0, y1);
            // The fade starts at LAND_AT + 0.07 = 0.61 s and reaches zero at 0.75 s, while the
            // glide runs from 0.05 s to 0.65 s.
            wa = wIn * (1f - class_3532.method_15363(((out - LAND_AT) - 0.07f) / LAND, 0f, 1f));
        } else if (out >= 0) {
            wy -= 28f * u * gone;
            wa = wIn * rest;
        } else {
            wa *= bgA; // follow the fade-in
        }
        // Smallest baked width at least as wide as drawn, else the largest.
        int lv = 0;
        while (lv < WORD.length - 1 && WORD[lv] < ww) lv++;
        blit(g, id("wordmark_" + WORD[lv]), wx, wy, ww, ww * wordH[lv] / WORD[lv], WORD[lv], wordH[lv],
                0xFFE8ECF4, wa);

        // Mark glyph.
        float mIn = span(t, 120, 520);
        float ms = 26f * u * (0.82f + 0.18f * mIn);
        // Bakes of 64 are used up to 64 px, and 192 above that.
        blit(g, id(ms > 64 ? "mark_192" : "mark_64"), cx - ms / 2f,
                y0 - 40f * u - ms / 2f + 6f * u * (1f - mIn), ms, ms, ms > 64 ? 192 : 64, ms > 64 ? 192 : 64,
                dev.vantage.core.Ui.ACCENT, mIn * rest);

        // Tagline.
        float tIn = span(t, 480, 520);
        float tem = UI_EM * 1.12f * u;
        String tag = "finders, leaks and a clean view";
        text(g, tag, cx - width(tag, tem) / 2f, y0 + h0 + 16f * u + 6f * u * (1f - tIn), tem, 0xFFA3ACBE, tIn * rest);

        // Groove and fill.
        float bIn = span(t, 640, 520);
        float bw = 220f * u * bIn;
        // The bar is never thinner than 2 px.
        float bh = Math.max(2f, Math.round(1.5f * u));
        float bx = cx - bw / 2f, by = y0 + h0 + 74f * u;
        fill(g, bx, by, bw, bh, class_9848.method_61330(class_3532.method_15386(26f * bIn * rest), 0xFFFFFF));
        float fw = bw * progress;
        if (fw > 0.5f) {
            fill(g, bx, by, fw, bh, class_9848.method_61330(class_3532.method_15386(255f * bIn * rest), dev.vantage.core.Ui.ACCENT));
            float hs = bh * 10f; // glow at the tip
            blit(g, id("glow"), bx + fw - hs / 2f, by + bh / 2f - hs / 2f, hs, hs, 512, 512,
                    dev.vantage.core.Ui.ACCENT, 0.9f * bIn * rest);
        }

        // Percent with tabular digits: every digit takes the same advance, so
        // the line doesn't jitter as the number changes.
        float pIn = span(t, 800, 400);
        float pem = UI_EM * 0.84f * u;
        String pct = Math.round(progress * 100f) + "%";
        // Index 16 is '0' (48 − 32). Each digit is centred in a cell of that width.
        float slot = ADV[16] * pem; // '0'
        float pw = 0f;
        for (int i = 0; i < pct.length(); i++)
            pw += Character.isDigit(pct.charAt(i)) ? slot : ADV[pct.charAt(i) - 32] * pem;
        float px = cx - pw / 2f;
        for (int i = 0; i < pct.length(); i++) {
            char c = pct.charAt(i);
            // Direct indexing is valid here only because pct holds nothing but digits and '%'.
            float a = ADV[c - 32] * pem;
            float cell = Character.isDigit(c) ? slot : a;
            text(g, String.valueOf(c), px + (cell - a) / 2f, by + 14f * u, pem, 0xFF8A93A8, pIn * rest);
            px += cell;
        }

        // Footer: game line on the left, mod version on the right.
        float fIn = span(t, 600, 500);
        float fem = UI_EM * 0.84f * u;
        // Footer layout is in design units: a column of at most 1180, inset by 40, sitting 60
        // above the bottom edge.
        float column = Math.min(W / u, 1180f);
        float fx = (W / u - column) / 2f + 40f;
        float fy = H / u - 40f - 20f;
        // Toward the title this fade uses the same timing as footer(), from 0.60 s to 0.90 s. The
        // right-hand line fades with the stage instead.
        float fa = fIn * (out < 0 ? bgA : toTitle ? 1f - class_3532.method_15363((out - FOOT_AT) / FOOT, 0f, 1f) : rest);
        text(g, versionLine(), fx * u, fy * u + CAP_TOP * fem, fem, 0xFF8A93A8, fa);
        String ver = "Vantage " + version();
        text(g, ver, (fx + column - 80f) * u - width(ver, fem), fy * u + CAP_TOP * fem, fem, 0xFF8A93A8, fIn * rest);
        g.method_51448().popMatrix();

        // A fade-out counts as finished at about 0.95 s. Clearing first lets the next load start a
        // fresh session.
        boolean done = out >= 0.95000005f;
        if (done) first = -1;
        return done;
    }

    /**
     * One line of baked Inter. Fonts are baked at sizes 12/16/20/26/34/48 and
     * each line is drawn from the smallest bake at least as large as its em
     * (the largest when none is), scaled down to fit.
     */
    private static void text(class_332 g, String s, float x, float top, float em, int color, float alpha) {
        if (alpha <= 0.004f) return;
        int size = INTER[INTER.length - 1];
        // The loop walks down from the largest size, so the last match is the smallest size at
        // least em. For em 18 it picks 20, and any em above 48 keeps 48.
        for (int i = INTER.length - 1; i >= 0; i--) if (INTER[i] >= em) size = INTER[i];
        // Cells carry a 2px pad on each side.
        int cw = size + 4, ch = class_3532.method_15386(size * 1.40f) + 4;
        int base = 2 + size;
        float k = em / size;
        int argb = class_9848.method_61330(class_3532.method_15386(class_3532.method_15363(alpha, 0f, 1f) * (color >>> 24)), color);
        class_2960 sheet = id("inter_" + size);
        g.method_51448().pushMatrix();
        // The origin is moved to the baseline, CAP em below the line top. Glyph cells are then
        // drawn base texels above it.
        g.method_51448().translate(x, top + CAP * em);
        g.method_51448().scale(k, k);
        float pen = 0f;
        for (int i = 0; i < s.length(); i++) {
            int c = cell(s.charAt(i));
            if (c != 0) {
                // 2px side bearing from the cell pad.
                g.method_25293(class_10799.field_56883, sheet, Math.round(pen) - 2, -base,
                        (c % 16) * cw, (c / 16) * ch, cw, ch, cw, ch, cw * 16, ch * 6, argb);
            }
            // The pen advances even for cells that are not drawn, such as the space.
            pen += ADV[c] * size;
        }
        g.method_51448().popMatrix();
    }

    /** Glyph index in the baked sheet: centered dot at 95, anything else '?'. */
    private static int cell(char c) {
        // Cell 31 is '?' (63 − 32).
        return c == '·' ? 95 : c >= 32 && c < 127 ? c - 32 : 31;
    }

    private static float width(String s, float em) {
        float w = 0;
        for (int i = 0; i < s.length(); i++) w += ADV[cell(s.charAt(i))] * em;
        return w;
    }

    /** Scaled, tinted quad. `tw`/`th` are the baked (native) texel dimensions. */
    private static void blit(class_332 g, class_2960 id, float x, float y, float w, float h,
                             int tw, int th, int color, float alpha) {
        // Nearly transparent or empty quads are skipped.
        if (alpha <= 0.004f || w <= 0f || h <= 0f) return;
        g.method_51448().pushMatrix();
        g.method_51448().translate(x, y);
        g.method_51448().scale(w / tw, h / th);
        g.method_25293(class_10799.field_56883, id, 0, 0, 0, 0, tw, th, tw, th, tw, th,
                class_9848.method_61330(class_3532.method_15386(class_3532.method_15363(alpha, 0f, 1f) * 255f), color));
        g.method_51448().popMatrix();
    }

    private static void fill(class_332 g, float x, float y, float w, float h, int color) {
        // Fully transparent fills and fills narrower than half a pixel are skipped.
        if (color >>> 24 == 0 || w < 0.5f) return;
        g.method_25294(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), color);
    }
}
