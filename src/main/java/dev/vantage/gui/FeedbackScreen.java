/*
 * Collects up to 1000 code points of typed or pasted text, sends the cleaned text through
 * Presence.sendFeedback and shows the outcome as a colored status line. Key and character handlers
 * feed type and backspace; the draw method wraps the text, shows its last 11 lines with a blinking
 * caret and lays out the Send and Cancel/Close buttons, whose positions click handling and
 * buttons() read back. The send callback may arrive on another thread, so it only writes the
 * volatile result and sending fields, and the next frame applies the result while the status still
 * reads "Sending...". A successful send clears the text and sets finished, which the next call to
 * type resets.
 */
package dev.vantage.gui;

import dev.vantage.core.Feedback;
import dev.vantage.core.Presence;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Colors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * A window for writing feedback to the developer and seeing whether it arrived.
 *
 * <p>It sends with {@link Presence#sendFeedback}, carrying only the text, the Vantage version and
 * the Minecraft version. What you wrote lives only while the window does.
 */
public class FeedbackScreen extends class_437 {

    /**
     * Sizes are in panel points, the unit left after mouse coordinates are divided by Ui.scale().
     */
    private static final float W = 480, H = 340;
    private static final float BOX_H = 150, BTN_W = 120, BTN_H = 28;
    /**
     * TEXT is the text scale passed to Ui.text and Ui.width; LINE is the vertical step between
     * wrapped lines.
     */
    private static final float TEXT = 0.90f, LINE = 12;

    private final class_437 parent;

    private final StringBuilder text = new StringBuilder();
    private volatile Presence.FeedbackResult result;
    /**
     * finished stays true from a SENT result until the next call to type; it turns the Cancel
     * label into Close and stops the draw method from applying the result again.
     */
    private volatile boolean sending, finished;
    /**
     * The exact string "Sending..." also marks a pending result for the draw method, so send and
     * the check in the draw method must use the same text.
     */
    private String status = "";
    private int statusColor = 0xFFA3ACBE;
    /**
     * Written by every frame and read by clicks and buttons(); until the first frame they are all
     * zero.
     */
    private float sendX, cancelX, btnY;
    private boolean drawn;
    private int frames;

    public FeedbackScreen(class_437 parent) {
        super(class_2561.method_43470("Send feedback"));
        this.parent = parent;
    }

    public String text() {
        return text.toString();
    }

    /**
     * Counts code points, so a surrogate pair counts once toward the 1000 limit.
     */
    public int count() {
        return text.codePointCount(0, text.length());
    }

    public String status() {
        return status;
    }

    public boolean sending() {
        return sending;
    }

    public Presence.FeedbackResult result() {
        return result;
    }

    /**
     * Appends typed or pasted text, dropping carriage returns and control characters, and stops at
     * 1000 code points.
     */
    public void type(String s) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\r') continue;
            boolean allowed = cp == '\n' || cp >= 32 && (cp < 127 || cp > 159);
            if (!allowed) continue;
            if (count() >= 1000) break;
            text.appendCodePoint(cp);
        }
        // Any call clears a finished status, even one that appends nothing.
        if (finished) {
            finished = false;
            status = "";
        }
    }

    private void backspace() {
        // Stepping back one code point removes a whole surrogate pair rather than leaving half of
        // it.
        if (text.length() > 0) text.setLength(text.offsetByCodePoints(text.length(), -1));
    }

    public void send() {
        // A second click while a request is pending does nothing.
        if (sending) return;
        // Only the cleaned copy is checked and sent; the builder keeps what was typed.
        String t = Feedback.clean(text.toString());
        if (t.isEmpty()) {
            show(Presence.FeedbackResult.EMPTY); // instantaneous: no request to go out
            return;
        }
        sending = true;
        status = "Sending...";
        statusColor = 0xFFA3ACBE;
        Presence.sendFeedback(t, Feedback.vantageVersion(), Feedback.minecraftVersion(), this::arrived);
    }

    // May run off the render thread: only stores the result, the next frame applies it.
    private void arrived(Presence.FeedbackResult r) {
        // result is written before sending is cleared; the other order could let a frame see
        // sending false beside the previous send's result and apply that.
        result = r;
        sending = false;
    }

    /**
     * Runs on the caller's thread and applies at once, with no wait for a frame.
     */
    private void show(Presence.FeedbackResult r) {
        result = r;
        apply(r);
    }

    /**
     * Only SENT clears the text; every failing case keeps it so the user can retry. The default
     * case leaves status and color as they are.
     */
    private void apply(Presence.FeedbackResult r) {
        switch (r) {
            case SENT -> {
                status = "Sent. Thank you!";
                statusColor = Ui.ACCENT;
                text.setLength(0);
                finished = true;
            }
            case EMPTY -> {
                status = "Write something first: the text is empty.";
                statusColor = 0xFFE0A050;
            }
            case TOO_MANY -> {
                status = "Too many messages for now. Try again in a while.";
                statusColor = 0xFFE0A050;
            }
            case OFFLINE -> {
                status = "Offline: could not reach the service. Your text is kept, try again later.";
                statusColor = 0xFFE07070;
            }
            case TERMS -> {
                status = "Confirm the terms first (nothing is sent until you do).";
                statusColor = 0xFFE0A050;
            }
            case FAILED -> {
                status = "The service did not accept it. Your text is kept, try again later.";
                statusColor = 0xFFE07070;
            }
            default -> {
            }
        }
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // The parent is drawn with mouse at -1, -1 so none of its parts react to the cursor, then
        // a translucent fill dims the whole screen.
        if (parent != null) parent.method_25394(g, -1, -1, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0x90050817);
    }

    /** Word wrap measured in the font's real width; a word wider than a line is broken. */
    private static List<String> wrap(String s, float w) {
        // split with -1 keeps trailing empty pieces: "ab\n" gives paragraphs "ab" and "", so a
        // trailing newline yields an empty last line where the caret is drawn, and double spaces
        // keep an empty word.
        List<String> out = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (Ui.width(tryLine, TEXT, false) <= w) {
                    line.setLength(0);
                    line.append(tryLine);
                    continue;
                }
                if (line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                String rest = word;
                // A word that fits on no line is cut into the longest prefixes that fit, at least
                // one char each so the loop ends; the leftover starts the next line.
                while (Ui.width(rest, TEXT, false) > w && rest.length() > 1) {
                    int n = rest.length();
                    while (n > 1 && Ui.width(rest.substring(0, n), TEXT, false) > w) n--;
                    out.add(rest.substring(0, n));
                    rest = rest.substring(n);
                }
                line.append(rest);
            }
            // Every paragraph adds its current line, even an empty one.
            out.add(line.toString());
        }
        return out;
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        frames++;
        // True only between the callback and the first frame that applies it, since every handled
        // result replaces the "Sending..." status.
        if (result != null && !finished && !sending && status.equals("Sending...")) apply(result);

        Ui.begin(g);
        float s = Ui.scale();
        // Mouse position converted into panel points to match the layout below.
        float fx = mx / s, fy = my / s;
        float x = (Ui.W() - W) / 2, y = (Ui.H() - H) / 2;
        Ui.rr(g, x, y, W, H, 14, Ui.WIN, Ui.WIN_LINE);

        Ui.chevron(g, x + 22, y + 22, 14, 3, Ui.ACCENT);
        Ui.serif(g, "Send feedback", x + 46, y + 14, 0xFFE8ECF4, 1.6f, false);
        Ui.text(g, "Tell the developer what is wrong or what you would like.", x + 22, y + 48, 0xFFA3ACBE, 0.88f, false);

        float bx = x + 22, by = y + 68, bw = W - 44;
        Ui.rr(g, bx, by, bw, BOX_H, 8, Ui.SELECT, Ui.WIN_LINE);
        List<String> lines = wrap(text.toString(), bw - 20);
        int maxLines = 11;
        int from = Math.max(0, lines.size() - maxLines); // follows the end as you type
        if (text.length() == 0) Ui.text(g, "Type here...", bx + 10, by + 8, 0xFF8A93A8, TEXT, false);
        for (int i = from; i < lines.size(); i++) {
            float ly = by + 8 + (i - from) * LINE;
            String l = lines.get(i);
            Ui.text(g, l, bx + 10, ly, 0xFFE8ECF4, TEXT, false);
            // frames / 30 alternates, so the caret shows for 30 frames and hides for 30; it is
            // drawn only after the last line and never while sending.
            if (i == lines.size() - 1 && (frames / 30) % 2 == 0 && !sending) {
                Ui.text(g, "|", bx + 10 + Ui.width(l, TEXT, false) + 1, ly, Ui.ACCENT, TEXT, false);
            }
        }

        int n = count();
        // The counter turns amber once the 1000 limit is reached.
        Ui.right(g, n + " / 1000", bx + bw - 6, by + BOX_H + 5, n >= 1000 ? 0xFFE0A050 : 0xFF8A93A8, 0.82f, false);

        // The status is fitted to bw - 90 so it stops short of the right-aligned counter on the
        // same row.
        Ui.text(g, Ui.fit(status, bw - 90, 0.88f), bx, by + BOX_H + 5, statusColor, 0.88f, false);

        String sent = Feedback.sentLine();
        float ty = by + BOX_H + 26;
        for (String l : wrap(sent, bw)) {
            Ui.text(g, l, bx, ty, 0xFFA3ACBE, TEXT, false);
            ty += LINE;
        }

        // Cancel sits 22 points from the right edge and Send 12 points to its left; these fields
        // feed click tests and buttons().
        btnY = y + H - 22 - BTN_H;
        cancelX = x + W - 22 - BTN_W;
        sendX = cancelX - BTN_W - 12;
        button(g, "Send", sendX, fx, fy, true);
        button(g, finished ? "Close" : "Cancel", cancelX, fx, fy, false);

        // Lets buttons() report positions from now on.
        drawn = true;
        Ui.end(g);
    }

    private void button(class_332 g, String label, float x, float fx, float fy, boolean primary) {
        // While sending, Send loses hover and draws grey; a click still reaches send, which
        // returns early.
        boolean off = primary && sending;
        boolean hot = !off && fx >= x && fx < x + BTN_W && fy >= btnY && fy < btnY + BTN_H;
        int bg = primary ? Colors.mix(Ui.ACCENT, 0xFFFFFFFF, hot ? 0.15f : 0f) : Colors.mix(Ui.SELECT, 0xFFFFFFFF, hot ? 0.10f : 0f);
        if (off) bg = Colors.mix(Ui.SELECT, 0xFFFFFFFF, 0f);
        Ui.rr(g, x, btnY, BTN_W, BTN_H, 8, bg, primary ? 0 : Ui.WIN_LINE);
        Ui.center(g, label, x + BTN_W / 2, btnY + 9.5f, off ? 0xFF8A93A8 : 0xFFE8ECF4, 1.0f, true);
    }

    /**
     * Same rectangle test as the hover check in button, using the positions stored by the last
     * frame.
     */
    private boolean in(float fx, float fy, float x) {
        return fx >= x && fx < x + BTN_W && fy >= btnY && fy < btnY + BTN_H;
    }

    /** Centers of Send and Cancel and their shared Y, in real pixels; null before the first frame. */
    public float[] buttons() {
        if (!drawn) return null;
        float s = Ui.scale();
        // Multiplying by the scale turns panel points back into real pixels.
        return new float[]{(sendX + BTN_W / 2) * s, (cancelX + BTN_W / 2) * s, (btnY + BTN_H / 2) * s};
    }

    @Override
    public boolean method_25402(class_11909 e, boolean dbl) {
        float s = Ui.scale();
        float fx = (float) e.comp_4798() / s, fy = (float) e.comp_4799() / s;
        // Clicks anywhere else are consumed too, since the method returns true.
        if (in(fx, fy, sendX)) send();
        else if (in(fx, fy, cancelX)) method_25419();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 e) {
        int keyCode = e.comp_4795();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // When this check holds, the string from method_1460 goes through type, so pasted text
        // gets the same filtering and limit as typed text.
        if (e.method_74243()) {
            type(field_22787.field_1774.method_1460());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            type("\n");
            return true;
        }
        // Every other key is consumed without effect.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) backspace();
        return true;
    }

    @Override
    public boolean method_25400(class_11905 e) {
        if (e.method_74227()) type(e.method_74226());
        return true;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Leaving hands control back to the screen that opened this one.
        field_22787.method_1507(parent);
    }
}
