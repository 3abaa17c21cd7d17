package dev.vantage.gui;

import dev.vantage.core.Terms;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Colors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The terms-and-conditions step. It can only be left through Confirm or Reject.
 */
public class TermsScreen extends class_437 {

    public static final float W = 520, PAD = 24f;
    /** Starting text size; it shrinks until the text fits the screen height. */
    private static final float SIZE = 0.90f, LEAD = 14f;
    private static final float BW = 150f, BH = 28f;

    /** Body paragraphs, in order. */
    public static final String[] PARAGRAPHS = {
        "Vantage is a free client mod for Minecraft. It comes with no warranty, and servers may ban you for using it.",

        "Once you confirm, Vantage tells its presence service your Minecraft name, your UUID and a hash of the server "
            + "address (or the word menu on the title screen and in singleplayer), once a minute. It also asks "
            + "github.com once at start whether a newer build exists. If you add or remove a friend in the "
            + "Friends screen, that friend's UUID is sent to the presence service too. Nothing else is sent.",

        "The owner of Vantage can see which accounts are online and on which server hash.",

        "Vantage updates itself: at game start it checks GitHub and installs a newer release whose checksum "
            + "matches. You can switch this off in Settings.",

        "The full Terms and the Privacy notice are on the Vantage website.",

        "Under 16: ask a parent first.",

        "Reject keeps Vantage switched off for this launch and you are asked again at the next start. "
            + "You can change the Presence switch later in Settings."
    };

    /**
     * Same wording as PARAGRAPHS[3]; a change to one needs the same change to the other.
     */
    public static final String UPDATE_SENTENCE =
        "Vantage updates itself: at game start it checks GitHub and installs a newer release whose checksum matches. "
            + "You can switch this off in Settings.";

    private final class_437 parent;
    public final List<String> lines = new ArrayList<>();   // what is on screen, in order
    public float[] box;                                    // real px: left, top, right, bottom
    public float textSize;                                 // what it fitted at
    private float confirmX, rejectX, btnY;

    public int frames;                                     // render passes
    private boolean drawn;

    public TermsScreen(class_437 parent) {
        super(class_2561.method_43470("Vantage terms"));
        this.parent = parent;
    }

    /** Splits {@code text} at spaces into lines no wider than {@code width} at {@code size}. */
    static List<String> wrap(String text, float width, float size) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = cur.length() == 0 ? word : cur + " " + word;
            // A word is only moved down when the line already holds text, so a single word wider
            // than width gets a line of its own instead of leaving an empty line.
            if (cur.length() > 0 && Ui.width(next, size, false) > width) {
                out.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur.setLength(0);
                cur.append(next);
            }
        }
        // Flushes the last line. Empty text gives an empty list.
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** The parent screen, drawn under a dark shade. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // Mouse at -1, -1 so the parent draws without reacting to the real pointer.
        if (parent != null) parent.method_25394(g, -1, -1, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0xB0050817);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        frames++;
        Ui.begin(g);
        float s = Ui.scale();
        // Mouse position in gui px; everything below works in gui px.
        float fx = mx / s, fy = my / s;

        float size = SIZE;
        List<String> wrapped = new ArrayList<>();
        List<Integer> paraEnds = new ArrayList<>();
        float h;
        while (true) {
            wrapped.clear(); paraEnds.clear();
            for (String p : PARAGRAPHS) {
                wrapped.addAll(wrap(p, W - PAD * 2, size));
                // paraEnds holds the running line count after each paragraph, e.g. {3, 8, ...}.
                // Drawing uses it to add the 6 px gaps and to know which paragraph a line belongs
                // to.
                paraEnds.add(wrapped.size());
            }
            // Header 56, then the lines at lead, 6 per paragraph, 20 before the buttons, then BH
            // and PAD. With 30 lines at size 0.90: 56 + 420 + 42 + 20 + 28 + 24 = 590.
            h = 56 + wrapped.size() * (LEAD * size / SIZE) + paraEnds.size() * 6 + 20 + BH + PAD;
            // Shrinks by 0.05 per pass from 0.90 and stops once size is below 0.5, so there are
            // about ten passes at most; at that floor the height can still exceed the screen.
            if (h <= Ui.H() - 16 || size < 0.5f) break;
            size -= 0.05f;
        }
        textSize = size;
        // Line spacing scales with size: 14 at 0.90, 7 at 0.45.
        float lead = LEAD * size / SIZE;

        float x = (Ui.W() - W) / 2f, y = (Ui.H() - h) / 2f;
        Ui.rr(g, x, y, W, h, 14f, Ui.WIN, Ui.WIN_LINE);

        Ui.chevron(g, x + PAD, y + 26, 14f, 3, Ui.ACCENT);
        Ui.serif(g, "Vantage terms", x + PAD + 24, y + 16, 0xFFE8ECF4, 1.6f, false);

        lines.clear();
        float ty = y + 56;
        int line = 0;
        for (int pi = 0; pi < paraEnds.size(); pi++) {
            for (; line < paraEnds.get(pi); line++) {
                String l = wrapped.get(line);
                // The paragraphs on what the owner sees and on self-updating are drawn brighter.
                boolean warn = pi == 2 || pi == 3;
                Ui.text(g, l, x + PAD, ty, warn ? 0xFFE8ECF4 : 0xFFA3ACBE, size, false);
                lines.add(l);
                ty += lead;
            }
            ty += 6;
        }

        btnY = y + h - PAD - BH;
        rejectX = x + W - PAD - BW;
        confirmX = rejectX - BW - 12;
        button(g, "Confirm", confirmX, btnY, fx, fy, true);
        button(g, "Reject", rejectX, btnY, fx, fy, false);

        // The window rectangle in real pixels.
        box = new float[]{ x * s, y * s, (x + W) * s, (y + h) * s };
        drawn = true;
        Ui.end(g);
    }

    private void button(class_332 g, String label, float x, float y, float fx, float fy, boolean primary) {
        boolean hot = fx >= x && fx < x + BW && fy >= y && fy < y + BH;
        int bg = primary
            ? Colors.mix(Ui.ACCENT, -1, hot ? 0.15f : 0f)
            : Colors.mix(Ui.SELECT, -1, hot ? 0.10f : 0f);
        Ui.rr(g, x, y, BW, BH, 8f, bg, primary ? 0 : Ui.WIN_LINE);
        Ui.center(g, label, x + BW / 2, y + (BH - 9) / 2, 0xFFE8ECF4, 1f, true);
    }

    private boolean in(float fx, float fy, float x) {
        return fx >= x && fx < x + BW && fy >= btnY && fy < btnY + BH;
    }

    // What the Confirm and Reject buttons do.
    public void confirm() { Terms.confirm(); leave(); }
    public void reject()  { Terms.reject();  leave(); }

    private void leave() {
        field_22787.method_1507(parent);   // null when it was opened over nothing, which closes to the game
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        float s = Ui.scale();
        float fx = (float) event.comp_4798() / s, fy = (float) event.comp_4799() / s;
        // Hit tests use the button positions stored by the last render.
        if (in(fx, fy, confirmX))      confirm();
        else if (in(fx, fy, rejectX))  reject();
        return true;   // modal: nothing behind it is reachable
    }

    /** Where the two buttons are, as {@code {confirmCx, rejectCx, cy}}, in real pixels. */
    public float[] buttons() {
        // Positions are set by render, so there is nothing to report before the first pass.
        if (!drawn) return null;
        float s = Ui.scale();
        return new float[]{ (confirmX + BW / 2) * s, (rejectX + BW / 2) * s, (btnY + BH / 2) * s };
    }

    @Override public boolean method_25404(class_11908 event) { return true; }   // swallow every key, Escape included
    @Override public boolean method_25422() { return false; }

    @Override public void method_25419() { /* not closable: Confirm or Reject is the way out */ }
}
