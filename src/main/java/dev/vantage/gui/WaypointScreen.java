/*
 * Lists the current server's waypoints from Waypoints.get() with one text field that names a new
 * waypoint at the player's block position, or holds the new name while a row is being renamed.
 * Drawing and click handling compute the same layout from shared constants, so each row's zones
 * for swatch, name, show/hide and delete must stay in step in both places. Direct edits to a
 * waypoint's fields are followed by wm().save(); adding and removing go through the module's add
 * and remove. Typing, Enter, Backspace and Escape drive the field, and every key press is
 * consumed.
 */
package dev.vantage.gui;

import dev.vantage.core.Config;
import dev.vantage.core.Streamer;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Fmt;
import dev.vantage.module.finder.Waypoints;

import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Waypoints saved for the current server. Adds one at the player's position,
 * and lets each be renamed, recoloured, hidden or deleted.
 */
public class WaypointScreen extends class_437 {

    /**
     * Layout in unscaled UI units: a 640x440 panel, 32-high rows with 6-unit gaps starting 114
     * below the top, 24 units of padding and a 96-wide button.
     */
    private static final float W = 640f, H = 440f, ROW = 32f, GAP = 6f, TOP = 114f, PAD = 24f, BTN = 96f;

    private final class_437 parent;
    /**
     * Text of the field; when a rename starts, it is filled with the waypoint's current name.
     */
    private String name = "";
    private int scroll;
    /**
     * Waypoint whose name the field will replace on submit, or null when submitting adds a new
     * waypoint.
     */
    private Waypoints.Waypoint renaming;

    public WaypointScreen(class_437 parent) { super(class_2561.method_43470("Waypoints")); this.parent = parent; }

    private dev.vantage.module.finder.Waypoints wm() { return Waypoints.get(); }

    private float x0() { return (Ui.W() - W) / 2f; }
    private float y0() { return (Ui.H() - H) / 2f; }

    /**
     * (440-114-56)/38 is about 7.1, so seven rows; at least one is always shown.
     */
    private int visible() { return Math.max(1, (int) ((H - TOP - 56f) / (ROW + GAP))); }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0x58050817);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        float s = Ui.scale();
        // Mouse positions are divided by Ui.scale so they match the panel coordinates.
        float fx = mouseX / s, fy = mouseY / s;
        Ui.begin(g);

        float x = x0(), y = y0();
        Ui.rr(g, x, y, W, H, 14f, Ui.WIN, Ui.WIN_LINE);

        Ui.serif(g, "Waypoints", x + PAD, y + 22f, 0xffe8ecf4, 2f, false);
        Ui.text(g, "Beams and distance labels in the world; saved per server", x + PAD, y + 52f,
                0xff8a93a8, 0.84f, false);
        Ui.right(g, Streamer.serverLabel(Config.serverKey()),
                x + W - PAD, y + 28f, 0xff8a93a8, 0.84f, false);

        // name field and add button
        boolean typing = !name.isEmpty();
        float fw = 488f;
        Ui.rr(g, x + PAD, y + 72f, fw, 28f, 14f, 0x40101522,
                typing || renaming != null ? Ui.ACCENT : 0xff262a52);
        // The caret blinks, shown for 500 ms and then hidden for 500 ms.
        boolean caret = typing && (System.currentTimeMillis() / 500) % 2 == 0;
        String hint = renaming != null ? "New name for " + renaming.name : "Name for a waypoint at your position";
        Ui.text(g, typing ? name + (caret ? "_" : "") : hint, x + PAD + 14f, y + 81f,
                typing ? 0xffe8ecf4 : 0xff8a93a8, 0.94f, false);

        float bx = x + W - PAD - BTN;
        // Same rectangle that method_25402 tests before calling submit.
        boolean addHover = fx >= bx && fx < bx + BTN && fy >= y + 72f && fy < y + 100f;
        Ui.rr(g, bx, y + 72f, BTN, 28f, 14f, addHover ? 0xff3b3786 : Ui.SELECT, 0xff3b3786);
        Ui.center(g, renaming != null ? "Rename" : "Add here", bx + BTN / 2f, y + 81f,
                0xffe8ecf4, 0.94f, true);

        List<dev.vantage.module.finder.Waypoints.Waypoint> list = wm().list();
        int vis = visible();
        // Clamped here as well, because removals can shrink the list under the current scroll.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - vis)));

        float ry = y + TOP;
        if (list.isEmpty()) {
            Ui.text(g, "No waypoints on this server yet", x + PAD, ry + 6f, 0xff8a93a8, 0.9f, false);
        }
        for (int i = scroll; i < list.size() && i < scroll + vis; i++) {
            var w = list.get(i);
            boolean hov = fx >= x + PAD && fx < x + W - PAD && fy >= ry && fy < ry + ROW;
            Ui.rr(g, x + PAD, ry, W - PAD * 2f, ROW, 7f, hov ? 0xf0191838 : Ui.CARD,
                    renaming == w ? 0xff3b3786 : Ui.CARD_LINE);

            // Colour swatch; a click cycles to the next palette colour.
            Ui.rr(g, x + PAD + 10f, ry + (ROW - 14f) / 2f, 14f, 14f, 4f, 0xff000000 | w.color, 0x40ffffff);

            // Fitted to 170 units so the name stops before the coordinates, which start 212 in.
            Ui.text(g, Ui.fit(w.name, 170f, 1f), x + PAD + 32f, ry + 11f,
                    w.visible ? 0xffe8ecf4 : 0xff8a93a8, 1f, false);

            // The dimension id is shortened, for example minecraft:the_nether becomes nether.
            String coords = Streamer.coords(w.x + " " + w.y + " " + w.z) + "  " + w.dim.replace("minecraft:", "").replace("the_", "");
            Ui.text(g, coords, x + PAD + 212f, ry + 11f, 0xffa3acbe, 0.86f, false);

            String dist = "";
            if (field_22787.field_1724 != null) {
                // Distance is measured from the player's method_73189 position; when shownPos
                // returns null, the label stays blank.
                class_243 pos = wm().shownPos(w);
                if (pos != null) dist = Fmt.distance(field_22787.field_1724.method_73189().method_1022(pos));
            }
            Ui.text(g, dist, x + PAD + 400f, ry + 11f, 0xffa3acbe, 0.86f, false);

            // visibility toggle and delete, right-aligned
            float right = x + W - PAD;
            float cy = ry + 11f;
            // The labels end at right-54 and right-12, inside the 110 and 50 click zones tested in
            // method_25402.
            Ui.right(g, w.visible ? "hide" : "show", right - 54f, cy, 0xffa3acbe, 0.86f, false);
            Ui.right(g, "delete", right - 12f, cy, 0xffe06a6a, 0.86f, false);

            ry += ROW + GAP;
        }
        if (list.size() > vis) {
            Ui.right(g, (scroll + 1) + "-" + Math.min(list.size(), scroll + vis) + " of " + list.size()
                    + "  ·  scroll", x + W - PAD, y + H - 20f, 0xff8a93a8, 0.8f, false);
        }

        Ui.text(g, "Click a name to rename  ·  colour square = next colour  ·  Esc = back",
                x + PAD, y + H - 20f, 0xff8a93a8, 0.8f, false);
        Ui.end(g);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        float s = Ui.scale();
        // Converted by the same scale as rendering so both use one coordinate space.
        float fx = (float) event.comp_4798() / s, fy = (float) event.comp_4799() / s;
        float x = x0(), y = y0();

        float bx = x + W - PAD - BTN;
        if (fx >= bx && fx < bx + BTN && fy >= y + 72f && fy < y + 100f) {
            submit();
            return true;
        }

        List<dev.vantage.module.finder.Waypoints.Waypoint> list = wm().list();
        if (fx >= x + PAD && fx < x + W - PAD && fy >= y + TOP) {
            // Row index from the offset below TOP; rel is the position within the 38-unit pitch,
            // so a click in the 6-unit gap (rel of 32 or more) misses. For example, 100 below TOP
            // with scroll 2 gives 100/38 = 2, index 4 and rel 24, which is a hit.
            int i = scroll + (int) Math.floor((fy - y - TOP) / (ROW + GAP));
            float rel = (fy - y - TOP) % (ROW + GAP);
            if (i >= 0 && i < list.size() && i < scroll + visible() && rel < ROW) {
                var w = list.get(i);
                float right = x + W - PAD;
                // Zones are tested from the right: the last 50 deletes, the next 60 toggles, the
                // first 30 cycles colour, and up to 210 renames. A click elsewhere on a row is
                // still consumed.
                if (fx >= right - 50f) {                  // delete
                    wm().remove(w);
                    // Drops a rename of the removed waypoint so submit does not rename it.
                    if (renaming == w) renaming = null;
                } else if (fx >= right - 110f) {          // show / hide
                    w.visible = !w.visible;
                    wm().save();
                } else if (fx < x + PAD + 30f) {          // swatch: next colour
                    // Takes the colour after the current one; a colour not found in PALETTE leaves
                    // idx at 0, and the modulo wraps the last colour back to the first.
                    int idx = 0;
                    for (int k = 0; k < dev.vantage.module.finder.Waypoints.PALETTE.length; k++) {
                        if (dev.vantage.module.finder.Waypoints.PALETTE[k] == w.color) idx = k + 1;
                    }
                    w.color = dev.vantage.module.finder.Waypoints.PALETTE[idx % dev.vantage.module.finder.Waypoints.PALETTE.length];
                    wm().save();
                } else if (fx < x + PAD + 210f) {          // name : rename
                    renaming = w;
                    name = w.name;
                }
                return true;
            }
        }

        // Clicks outside the button and rows fall through to super.
        return super.method_25402(event, dbl);
    }

    /**
     * In rename mode a blank field keeps the old name but still ends the rename; otherwise it adds
     * a waypoint, which needs a player.
     */
    private void submit() {
        if (renaming != null) {
            if (!name.isBlank()) renaming.name = name.trim();
            renaming = null;
            name = "";
            wm().save();
            return;
        }
        if (field_22787.field_1724 == null) return;
        class_2338 pos = field_22787.field_1724.method_24515();
        // The default label numbers from the count before the add, so three waypoints give Point
        // 4; the colour cycles through PALETTE by the same count.
        String label = name.isBlank() ? "Point " + (wm().list().size() + 1) : name.trim();
        wm().add(label, pos.method_10263(), pos.method_10264(), pos.method_10260(),
                dev.vantage.module.finder.Waypoints.PALETTE[wm().list().size() % dev.vantage.module.finder.Waypoints.PALETTE.length]);
        name = "";
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        scroll = Math.max(0, Math.min(Math.max(0, wm().list().size() - visible()),
                scroll - (int) Math.signum(v)));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        int k = key.comp_4795();
        if (k == GLFW.GLFW_KEY_ESCAPE) {
            // Escape first cancels a rename; a second press closes the screen.
            if (renaming != null) {
                renaming = null;
                name = "";
                return true;
            }
            method_25419();
            return true;
        }

        if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
            return true;
        }

        if (k == GLFW.GLFW_KEY_BACKSPACE) {
            if (!name.isEmpty()) name = name.substring(0, name.length() - 1);
            return true;
        }
        // Every other key is consumed and returns true without calling super.
        return true;
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // Appends only when method_74227 is true, and caps the field at 32 characters.
        if (event.method_74227() && name.length() < 32) name += event.method_74226();
        return true;
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
