/*
 * Edits the friends list kept by Friends, from a typed name or from players in the current tab
 * list. Each draw rebuilds hits with the Add button and one row for each visible entry in two
 * columns, friends on the left and online non-friends on the right; the click handler then runs
 * the first area under the pointer. scroll holds one offset per column, clamped during drawing
 * because both lists can change between frames. note and bad carry the result of the last action,
 * and typing clears them.
 */
package dev.vantage.gui;

import dev.vantage.core.Friends;
import dev.vantage.core.Ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_640;

import org.lwjgl.glfw.GLFW;

/**
 * The friends list: add by name, or click anyone online; remove from the list.
 */
public class FriendsScreen extends class_437 {

    /** Layout is in UI units; mouse positions are divided by Ui.scale() to match. */
    private static final float W = 640f, H = 440f, ROW = 28f, GAP = 6f, TOP = 136f, PAD = 24f, BTN = 96f;

    /**
     * A clickable rectangle in UI units and what a left click on it runs.
     */
    private record Hit(float x, float y, float w, float h, Runnable run) {}

    private final class_437 parent;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * First visible row of each column: index 0 is the friends column, index 1 the online column.
     */
    private final int[] scroll = new int[2];
    /**
     * Text typed into the name field.
     */
    private String name = "";
    private String note = "";
    /**
     * Whether note reports a refusal; it selects the warning colour.
     */
    private boolean bad;

    public FriendsScreen(class_437 parent) { super(class_2561.method_43470("Friends")); this.parent = parent; }

    private float x0() { return (Ui.W() - W) / 2f; }
    private float y0() { return (Ui.H() - H) / 2f; }
    /**
     * (440 - 136 - 40) / (28 + 6) = 7.76, so 7 rows per column.
     */
    private int visible() { return Math.max(1, (int) ((H - TOP - 40f) / (ROW + GAP))); }

    /** Players in the tab list with a player name, not yourself and not friends yet, by name. */
    private List<class_640> online() {
        List<class_640> out = new ArrayList<>();
        // With no connection the list is empty, and the right column then reports not being on a
        // server.
        if (field_22787.method_1562() == null) return out;
        // me is empty when there is no local player, so nobody is excluded as yourself.
        String me = field_22787.field_1724 == null ? "" : field_22787.field_1724.method_7334().name();
        for (class_640 p : field_22787.method_1562().method_2880()) {
            String n = p.method_2966().name();
            // Names must match Friends.NAME; yourself is matched ignoring case, and current
            // friends are left out so they cannot be added twice.
            if (Friends.NAME.matcher(n).matches() && !n.equalsIgnoreCase(me) && !Friends.is(n)) out.add(p);
        }
        out.sort(Comparator.comparing(p -> p.method_2966().name(), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private void add(String n, UUID id) {
        // A UUID is remembered only when one is known, that is for an online player; a typed name
        // of someone absent is added by name alone.
        if (id != null) Friends.remember(n, id);
        // toggle adds here, because both callers pass names that were not friends when checked.
        Friends.toggle(n);
        note = n + " added";
        bad = false;
    }

    private void submit() {
        String n = name.trim();
        // A refusal sets bad and keeps the typed text so it can be corrected.
        if (!Friends.NAME.matcher(n).matches()) { note = "That's not a player name"; bad = true; return; }
        if (Friends.is(n)) { note = n + " is already a friend"; bad = true; return; }
        UUID id = null;
        // The typed name is matched against online players ignoring case; the last match's UUID is
        // used, but the name is added as typed, not as the tab list spells it.
        for (class_640 p : online()) if (p.method_2966().name().equalsIgnoreCase(n)) id = p.method_2966().id();
        add(n, id);
        // The field is cleared only after a successful add.
        name = "";
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0x58050817);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        float s = Ui.scale();
        float fx = mouseX / s, fy = mouseY / s;
        hits.clear();
        Ui.begin(g);
        float x = x0(), y = y0();
        Ui.rr(g, x, y, W, H, 14f, Ui.WIN, Ui.WIN_LINE);
        Ui.serif(g, "Friends", x + PAD, y + 22f, 0xffe8ecf4, 2f, false);
        Ui.text(g, "Friends never get flagged and wear a star", x + PAD, y + 52f, 0xff8a93a8, 0.84f, false);
        List<String> friends = Friends.list();
        Ui.right(g, friends.size() + (friends.size() == 1 ? " friend" : " friends"), x + W - PAD, y + 28f, 0xff8a93a8, 0.84f, false);

        // name field and add button
        boolean typing = !name.isEmpty();
        boolean caret = typing && (System.currentTimeMillis() / 500) % 2 == 0;
        // The field is 488 units wide and ends 8 units before the Add button at W - PAD - BTN.
        Ui.rr(g, x + PAD, y + 72f, 488f, 28f, 14f, 0x40101522, typing ? Ui.ACCENT : 0xff262a52);
        Ui.text(g, typing ? name + (caret ? "_" : "") : "Player name to add", x + PAD + 14f, y + 81f,
                typing ? 0xffe8ecf4 : 0xff8a93a8, 0.94f, false);
        // The last add or remove, or why a name was refused, at the field's end until the next key.
        Ui.right(g, note, x + PAD + 474f, y + 81f, bad ? 0xffe06a6a : 0xff8a93a8, 0.86f, false);
        float bx = x + W - PAD - BTN;
        boolean addHover = fx >= bx && fx < bx + BTN && fy >= y + 72f && fy < y + 100f;
        Ui.rr(g, bx, y + 72f, BTN, 28f, 14f, addHover ? 0xff3b3786 : Ui.SELECT, 0xff3b3786);
        Ui.center(g, "Add", bx + BTN / 2f, y + 81f, 0xffe8ecf4, 0.94f, true);
        // The Add button runs the same submit as Enter.
        hits.add(new Hit(bx, y + 72f, BTN, 28f, this::submit));

        // Two columns: friends (click remove) and players online (click to add).
        List<class_640> on = online();
        // Each column is (640 - 48 - 16) / 2 = 288 units wide.
        float cw = (W - PAD * 2f - 16f) / 2f;
        // column() runs before the row loops, so the loops start from the clamped offset.
        column(g, 0, x + PAD, y, cw, "Your friends", friends.size(), "No friends yet");
        column(g, 1, x + PAD + cw + 16f, y, cw, "Online now", on.size(),
                field_22787.method_1562() == null ? "Not on a server" : "Nobody else online");
        int vis = visible();
        for (int i = scroll[0]; i < friends.size() && i < scroll[0] + vis; i++) {
            String n = friends.get(i);
            row(g, x + PAD, y + TOP + (i - scroll[0]) * (ROW + GAP), cw, fx, fy, n, "remove", 0xffe06a6a,
                    () -> { Friends.toggle(n); note = n + " removed"; bad = false; });
        }
        for (int i = scroll[1]; i < on.size() && i < scroll[1] + vis; i++) {
            class_640 p = on.get(i);
            row(g, x + PAD + cw + 16f, y + TOP + (i - scroll[1]) * (ROW + GAP), cw, fx, fy, p.method_2966().name(),
                    "add", Ui.ACCENT, () -> add(p.method_2966().name(), p.method_2966().id()));
        }
        Ui.text(g, "Enter = add the typed name  \u00b7  Esc = back", x + PAD, y + H - 20f, 0xff8a93a8, 0.8f, false);
        Ui.end(g);
    }

    /** A column's header and empty text; the scroll is clamped here since lists change between frames. */
    private void column(class_332 g, int c, float x, float y, float w, String title, int n, String empty) {
        // Clamped so the last page is full: with 10 names and 7 visible rows the offset stays
        // between 0 and 3.
        scroll[c] = Math.max(0, Math.min(scroll[c], Math.max(0, n - visible())));
        Ui.text(g, title, x, y + 114f, 0xffa3acbe, 0.9f, true);
        if (n > visible()) Ui.right(g, (scroll[c] + 1) + "-" + Math.min(n, scroll[c] + visible()) + " of " + n,
                x + w, y + 114f, 0xff8a93a8, 0.8f, false);
        if (n == 0) Ui.text(g, empty, x, y + TOP + 8f, 0xff8a93a8, 0.9f, false);
    }

    private void row(class_332 g, float x, float y, float w, float fx, float fy, String n, String act, int actColor, Runnable run) {
        boolean hov = fx >= x && fx < x + w && fy >= y && fy < y + ROW;
        Ui.rr(g, x, y, w, ROW, 7f, hov ? 0xf0191838 : Ui.CARD, Ui.CARD_LINE);
        Ui.text(g, n, x + 12f, y + 9f, 0xffe8ecf4, 1f, false);
        Ui.right(g, act, x + w - 12f, y + 10f, actColor, 0.86f, false);
        // The whole row is clickable, not only the action label.
        hits.add(new Hit(x, y, w, ROW, run));
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        float s = Ui.scale();
        float fx = (float) event.comp_4798() / s, fy = (float) event.comp_4799() / s;
        // The areas come from the last render.
        for (Hit h : hits) {
            if (fx >= h.x && fx < h.x + h.w && fy >= h.y && fy < h.y + h.h) {
                h.run.run();
                return true;
            }
        }
        return super.method_25402(event, dbl);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // The column under the pointer scrolls; the bound is clamped on the next frame.
        int c = mx / Ui.scale() < x0() + W / 2f ? 0 : 1;
        // One row per wheel step, opposite to the sign of v; the split is the window's vertical
        // midline, so a pointer left of the window scrolls the friends column.
        scroll[c] = Math.max(0, scroll[c] - (int) Math.signum(v));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        int k = key.comp_4795();
        // Enter and keypad Enter both submit the typed name.
        if (k == GLFW.GLFW_KEY_ESCAPE) method_25419();
        else if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) submit();
        else if (k == GLFW.GLFW_KEY_BACKSPACE && !name.isEmpty()) {
            name = name.substring(0, name.length() - 1);
            // Editing the name clears the last message.
            note = "";
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // Player names are at most 17 characters.
        if (event.method_74227() && name.length() < 17) name += event.method_74226();
        // note is cleared on every character event, even when the character is not appended.
        note = "";
        return true;
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
