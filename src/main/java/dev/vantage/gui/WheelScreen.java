package dev.vantage.gui;

import dev.vantage.core.Keys;
import dev.vantage.core.Ui;
import dev.vantage.module.donut.DonutWheel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * The wheel, in-world: a donut — a ring, not a disc, so the middle stays the player's. The slice under
 * the cursor lights and names itself. Hold the key to summon it, let go to use what's lit; a pinned
 * wheel stays open until something is chosen.
 */
public class WheelScreen extends class_437 {
    private static final float R = 180f;   // donut outer radius
    private static final float HUB = 82f;  // donut hole
    private static final long FOLDER_MS = 280; // how long the cursor must rest on a folder before it opens

    private final DonutWheel wheel;
    private final boolean pinned; // opened with a click rather than held — stays open until chosen

    private final Deque<DonutWheel.Node> path = new ArrayDeque<>();
    private int hover = -1;
    private long hoverSince;       // when the cursor settled on the current slice — folders open on a dwell
    private boolean editHover;    // cursor is on the edit button

    public WheelScreen(DonutWheel wheel, boolean pinned) {
        super(class_2561.method_43470("Donut Wheel"));
        this.wheel = wheel;
        this.pinned = pinned;
        path.push(wheel.root());
    }

    private DonutWheel.Node here() { return path.peek(); }
    private List<DonutWheel.Node> items() { return here().kids; }

    // The held key isn't ours to consume, so the screen never swallows Escape — letting go is how you leave.
    @Override public boolean method_25421() { return false; }

    @Override public void method_25420(class_332 g, int mx, int my, float delta) {}

    /** Slice under a point measured from the centre, or -1 when inside the hub or the wheel is empty. */
    private int slice(float dx, float dy) {
        int n = items().size();
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (n == 0 || dist < HUB) return -1;
        double ang = Math.toDegrees(Math.atan2(dx, -dy)) + 180.0 / n;
        return Math.floorMod((int) Math.floor(ang / (360.0 / n)), n);
    }

    /** Point the wheel at a slice, as the cursor does. */
    public void pick(int i) { hover = i; }

    /** Run what the wheel is pointing at: open a folder a level deeper, or perform the leaf and close. */
    public void useHovered() {
        if (hover < 0 || hover >= items().size()) return;
        DonutWheel.Node n = items().get(hover);
        if (n.folder()) open(n);
        else { field_22787.method_1507(null); wheel.run(n); }
    }

    private void open(DonutWheel.Node n) { path.push(n); hover = -1; }

    @Override public void method_25393() {
        // Opened live by a keypress? Letting go chooses. A pinned open stays until used.
        if (!pinned && !Keys.down(field_22787, wheel.bind)) {
            useHovered();
            if (field_22787.field_1755 == this) field_22787.method_1507(null);
        }
    }

    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        float s = Ui.scale();
        float cx = Ui.W() / 2f, cy = Ui.H() / 2f;
        float dx = mx / s - cx, dy = my / s - cy;
        // A held wheel follows the cursor; a pinned one is only pointed through pick().
        if (!pinned) {
            int h = slice(dx, dy);
            if (h != hover) { hover = h; hoverSince = System.currentTimeMillis(); } // the dwell resets per slice
            // Rest on a folder and it opens. A dwell, not a glance: easing across a slice as you reach
            // for another must not fling you into a submenu.
            if (h >= 0 && h < items().size() && items().get(h).folder()
                    && System.currentTimeMillis() - hoverSince > FOLDER_MS) open(items().get(h));
        }
        editHover = Math.abs(dx) < 48 && dy > 32 && dy < 56; // cursor on the edit button, inside the hub

        Ui.begin(g);

        // Above the ring: the name of the menu you're in.
        Ui.center(g, here().name.toUpperCase(), cx, cy - R - 34, 0xFFA3ACBE, 0.9f, false);

        disc(g, cx, cy); // the ring

        // Options around the donut, half-way across the ring.
        List<DonutWheel.Node> list = items();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(i * 360.0 / n);
            float lx = cx + (float) Math.sin(a) * (R + HUB) / 2;
            float ly = cy - (float) Math.cos(a) * (R + HUB) / 2;
            DonutWheel.Node node = list.get(i);
            Ui.center(g, node.name, lx, ly - 11, 0xFFE8ECF4, 1.1f, false);
            Ui.center(g, Ui.fit(node.hint(), 104, 0.9f), lx, ly + 11, 0xFFA3ACBE, 0.9f, false);
        }

        // Centre: what's under the cursor, or how to use the wheel.
        DonutWheel.Node hot = (hover >= 0 && hover < n) ? list.get(hover) : null;
        Ui.center(g, hot != null ? hot.name : here().name, cx, cy - 38, 0xFFE8ECF4, 1.25f, false);
        Ui.center(g, hot != null ? Ui.fit(hot.hint(), 130, 0.92f)
                : path.size() > 1 ? "Click to go back" : "Hover an action", cx, cy - 8, 0xFFA3ACBE, 0.92f, false);

        // Edit button, low in the hub.
        Ui.rr(g, cx - 48, cy + 32, 96, 24, 4, editHover ? 0x40FFFFFF : 0x28101420, Ui.BORDER);
        Ui.text(g, "Edit wheel", cx - 40, cy + 40, 0xFFA3ACBE, 0.92f, false);
        Ui.center(g, "Hover to use   |   Release to close   |   E: Edit", cx, cy + R + 26, Ui.fade(0xFFA3ACBE, 0.75f), 0.85f, false);
        Ui.end(g);
    }

    /** The donut, filled row by row in device pixels: base ring, lit slice, hub, and rims on both edges. */
    private void disc(class_332 g, float cx, float cy) {
        float d = Ui.px();
        g.method_51448().pushMatrix();
        g.method_51448().scale(1f / d, 1f / d);
        int X = Math.round(cx * d), Y = Math.round(cy * d);
        int RO = Math.round(R * d), RI = Math.round(HUB * d);
        int n = Math.max(1, items().size());
        double step = 2 * Math.PI / n;
        int base = 0xD0141826, hub = 0xE0121624, lit = 0xE0262D45, edge = 0x70808AB0;
        for (int y = -RO; y <= RO; y++) {
            int xo = (int) Math.sqrt((double) RO * RO - (double) y * y);
            int xi = Math.abs(y) < RI ? (int) Math.sqrt((double) RI * RI - (double) y * y) : -1;
            int row = Y + y;
            if (xi < 0) {
                span(g, X, row, -xo, xo, y, step, n, base, lit);
            } else {
                span(g, X, row, -xo, -xi, y, step, n, base, lit);
                g.method_25294(X - xi, row, X + xi, row + 1, hub);
                span(g, X, row, xi, xo, y, step, n, base, lit);
                g.method_25294(X - xi - 1, row, X - xi + 1, row + 1, edge);
                g.method_25294(X + xi - 1, row, X + xi + 1, row + 1, edge);
            }
            g.method_25294(X - xo - 1, row, X - xo + 1, row + 1, edge);
            g.method_25294(X + xo - 1, row, X + xo + 1, row + 1, edge);
        }
        g.method_51448().popMatrix();
    }

    /** One row of ring from a to b, split into runs where it enters and leaves the hovered slice. */
    private void span(class_332 g, int X, int row, int a, int b, int y, double step, int n, int base, int lit) {
        if (hover < 0) { g.method_25294(X + a, row, X + b, row + 1, base); return; }
        int start = a;
        boolean cur = inHover(a, y, step, n);
        for (int x = a + 1; x <= b; x++) {
            boolean in = x < b && inHover(x, y, step, n);
            if (in != cur || x == b) {
                g.method_25294(X + start, row, X + x, row + 1, cur ? lit : base);
                start = x;
                cur = in;
            }
        }
    }

    /** Whether a pixel offset from the centre lies in the hovered slice — the same split as slice(). */
    private boolean inHover(int x, int y, double step, int n) {
        double a = Math.atan2(x, -y) + step / 2;
        return Math.floorMod((int) Math.floor(a / step), n) == hover;
    }

    @Override public boolean method_25402(class_11909 evt, boolean doubleClick) {
        if (evt.method_74245() != 0) return false;
        if (editHover) { edit(); return true; }
        if (hover >= 0) { useHovered(); return true; }
        // Clicking the empty middle backs out one level at a time.
        if (path.size() > 1) { path.pop(); hover = -1; return true; }
        return false;
    }

    /** Hand off to the wheel editor. */
    private void edit() {
        field_22787.method_1507(new WheelEditScreen(null, wheel));
    }


    @Override public boolean method_25404(class_11908 evt) {
        if (evt.comp_4795() == GLFW.GLFW_KEY_E) { edit(); return true; }
        return super.method_25404(evt);
    }
}
