package dev.vantage.gui;

import dev.vantage.core.Keys;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Presence;
import dev.vantage.core.Ui;
import dev.vantage.core.Welcome;
import dev.vantage.module.client.ClickGuiModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * A plain page with the same header and cards as the menu: the menu key,
 * three modules to start with and what the client sends.
 *
 * Width is fixed. {@link #lines} holds every string drawn last frame.
 */
public class WelcomeScreen extends class_437 {
    private static final float W = 600, H = 560, PAD = 28;

    private final class_437 parent;
    public int frames;
    /** What was shown last frame. */
    public final List<String> lines = new ArrayList<>();
    /**
     * Each entry is {x, y, w, h, tag, Runnable} in scaled units, rebuilt every frame. Clicks and
     * spot() therefore only see what the last frame drew, and nothing before the first frame.
     */
    private final List<Object[]> hits = new ArrayList<>();

    public WelcomeScreen(class_437 parent) {
        super(class_2561.method_43470("Welcome"));
        this.parent = parent;
        // The page counts as shown as soon as it is constructed, even if it never gets drawn.
        Welcome.markShown();
    }

    /** The menu key as the player has it, or "?" without the menu module. */
    public static String menuKey() {
        ClickGuiModule gui = Modules.get(ClickGuiModule.class);
        return gui == null ? "?" : Keys.name(gui.bind);
    }

    private float x0() {
        // Centres the fixed panel, e.g. a width of 854 gives (854 - 600) / 2 = 127. On anything
        // narrower than 600 it goes negative.
        return (Ui.W() - W) / 2;
    }

    private float y0() {
        return (Ui.H() - H) / 2;
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0x90050817);
    }

    // ---- text, remembered in lines ------------------------------------

    private void text(class_332 g, String s, float x, float y, int col, float scale, boolean bold) {
        // Recorded before drawing, so lines keeps draw order.
        lines.add(s);
        Ui.text(g, s, x, y, col, scale, bold);
    }

    // ---- pieces -------------------------------------------------------

    /**
     * One switch you can flip straight from the page.
     */
    private void row(class_332 g, float x, float y, float w, String name, String sub,
            boolean on, String tag, Runnable flip, float fx, float fy) {
        // Half-open box: the right and bottom edges miss, matching the click test.
        boolean hov = fx >= x && fx < x + w && fy >= y && fy < y + 36;
        Ui.rr(g, x, y, w, 36, 8, hov ? 0xF0191838 : Ui.CARD, on ? Ui.tone(0xFF3B3786) : Ui.CARD_LINE);
        if (on) Ui.rr(g, x + 1.5f, y + 9, 3, 18, 1.5f, Ui.ACCENT, 0);
        text(g, name, x + 16, y + 8, 0xFFE8ECF4, 1.0f, true);
        // Leaves 110 units at the right for the toggle at w - 42 and its margin.
        text(g, Ui.fit(sub, w - 110, 0.8f), x + 16, y + 21, 0xFFA3ACBE, 0.8f, false);
        Ui.toggle(g, x + w - 42, y + 10.5f, on);
        // Height is boxed as a Float literal because spot() and the click test cast every slot to
        // Float; an int here would throw ClassCastException.
        hits.add(new Object[] {x, y, w, 36f, tag, flip});
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        float s = Ui.scale();
        // Mouse in layout units, e.g. scale 2 and mx 400 gives 200.
        float fx = mx / s, fy = my / s;
        frames++;
        // Both lists restart each frame so stale strings and targets vanish.
        lines.clear();
        hits.clear();
        Ui.begin(g);

        float x = x0(), y = y0();
        float cw = W - PAD * 2;
        float cx = x + PAD;

        Ui.rr(g, x, y, W, H, 14, Ui.WIN, Ui.WIN_LINE);

        // ---- header ---------------------------------------------------
        Ui.serif(g, "Welcome to Vantage", cx, y + 22, 0xFFE8ECF4, 2.0f, false);
        // Ui.serif is called directly, so the header is added to lines by hand. BETA is never
        // added.
        lines.add("Welcome to Vantage");
        // Badge is text width plus 5 padding each side, right-aligned to the inner edge.
        float tw = Ui.width("BETA", 0.66f, false) + 10;
        Ui.rr(g, x + W - PAD - tw, y + 28, tw, 12, 6, Ui.fade(Ui.ACCENT, 0.18f), Ui.fade(Ui.ACCENT, 0.7f));
        Ui.text(g, "BETA", x + W - PAD - tw + 5, y + 31, Ui.ACCENT, 0.66f, false);

        float ry = y + 66;

        Ui.rr(g, cx, ry, cw, 40, 8, 0x40101522, Ui.CARD_LINE);
        text(g, "Menu key", cx + 16, ry + 8, 0xFFA3ACBE, 0.8f, false);
        String key = menuKey();
        text(g, "Press  " + key + "  to open the menu. You can change it in Settings.",
                cx + 16, ry + 22, 0xFFE8ECF4, 0.95f, false);
        ry += 54;

        // ---- three modules --------------------------------------------
        text(g, "THREE MODULES TO START WITH", cx + 2, ry, 0xFFA3ACBE, 0.74f, true);
        ry += 16;
        String[][] start = {
                {"Base Finder", "Scores every chunk you load and marks the likely bases."},
                {"Base ESP", "Boxes storage and redstone clusters below Y 0, with a card on how sure it is."},
                {"Sound Detector", "Finds farms, storage and hidden players from the sounds the server sends you."},
        };
        for (String[] m : start) {
            Module mod = Modules.byName(m[0]);
            // An unresolved name draws nothing, but ry still advances, so the later sections keep
            // fixed positions.
            if (mod != null)
                row(g, cx, ry, cw, m[0], m[1], mod.on(), "mod:" + m[0], mod::toggle, fx, fy);
            ry += 42;
        }
        ry += 4;
        Ui.rr(g, cx, ry, cw, 50, 8, 0x40101522, 0x60E5C05C);
        text(g, "Careful", cx + 16, ry + 8, 0xFFE5C05C, 0.8f, true);
        text(g, Ui.fit("Clients like this can get you banned on servers that forbid them. Read a server's rules first.",
                cw - 32, 0.9f), cx + 16, ry + 24, 0xFFE8ECF4, 0.9f, false);
        ry += 64;

        text(g, "WHAT THIS CLIENT SENDS", cx + 2, ry, 0xFFA3ACBE, 0.74f, true);
        ry += 16;
        ClickGuiModule gui = Modules.get(ClickGuiModule.class);
        // Without the menu module this reads as off and its flip does nothing.
        boolean up = gui != null && gui.updates.on();
        row(g, cx, ry, cw, "Update check",
                up ? "On: asks github.com once at start whether a newer build exists. Nothing else."
                   : "Off: it never looks for updates.",
                up, "updates", () -> { if (gui != null) gui.updates.set(!gui.updates.on()); }, fx, fy);
        ry += 42;
        // The row shows Presence.enabled(), while the flip writes gui.presence.
        boolean pr = Presence.enabled();
        row(g, cx, ry, cw, "Presence",
                pr ? "On: tells the presence service your UUID and a hash of the server address, once a minute."
                   : "Off: nothing is sent, nobody sees a mark on you.",
                pr, "presence", () -> { if (gui != null) gui.presence.set(!gui.presence.on()); }, fx, fy);
        ry += 42;
        text(g, "Switch both here or in the menu under Settings. You can open this screen again from Settings.",
                cx + 2, ry + 2, 0xFF8A93A8, 0.8f, false);

        // ---- close ----------------------------------------------------
        float bw = 110;
        float bx = x + W - PAD - bw;
        float by = y + H - 46;
        boolean hov = fx >= bx && fx < bx + bw && fy >= by && fy < by + 28;
        Ui.rr(g, bx, by, bw, 28, 14, hov ? Ui.fade(Ui.ACCENT, 0.35f) : Ui.fade(Ui.ACCENT, 0.20f), Ui.ACCENT);
        Ui.center(g, "Got it", bx + bw / 2, by + 9, 0xFFE8ECF4, 0.95f, true);
        lines.add("Got it");
        // The cast gives the method reference a target type inside an Object[].
        hits.add(new Object[] {bx, by, bw, 28f, "close", (Runnable) this::method_25419});

        Ui.end(g);
    }

    /** Where a clickable piece was drawn last frame, or null. */
    public float[] spot(String tag) {
        // First tag match wins. Null before any frame, or when that row was skipped.
        for (Object[] h : hits)
            if (h[4].equals(tag))
                return new float[] {(Float) h[0], (Float) h[1], (Float) h[2], (Float) h[3]};
        return null;
    }

    @Override
    public boolean method_25402(net.minecraft.class_11909 e, boolean dbl) {
        // Only single presses of button 0 are handled here.
        if (dbl || e.method_74245() != 0)
            return super.method_25402(e, dbl);
        float s = Ui.scale();
        float fx = (float) e.comp_4798() / s, fy = (float) e.comp_4799() / s;
        for (Object[] h : hits)
            if (fx >= (Float) h[0] && fx < (Float) h[0] + (Float) h[2]
                    && fy >= (Float) h[1] && fy < (Float) h[1] + (Float) h[3]) {
                ((Runnable) h[5]).run();
                return true;
            }
        return super.method_25402(e, dbl);
    }

    @Override
    public boolean method_25404(net.minecraft.class_11908 e) {
        int k = e.comp_4795();
        // These three codes leave the page. Every other key is consumed too, so none reach super.
        if (k == GLFW.GLFW_KEY_ESCAPE || k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) { method_25419(); return true; }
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
