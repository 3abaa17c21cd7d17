package dev.vantage.gui;

import dev.vantage.core.Ui;
import dev.vantage.module.donut.DonutWheel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Two-column wheel editor. Left: the current folder's actions.
 * Right: the selected action's editor, or shortcuts that add new actions.
 */
public class WheelEditScreen extends class_437 {

    private static final float W = 704, H = 582;

    private final class_437 parent;
    private final DonutWheel wheel;
    /**
     * Edits go to this tree. wheel.setRoot(root) runs only from Apply and testApply, so Cancel
     * leaves the wheel as it was.
     */
    private final DonutWheel.Node root;

    private record Hit(float x, float y, float w, float h, Runnable run) {
        boolean at(float mx, float my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    };

    /**
     * The top is the open folder. Root is pushed first and Back needs size > 1, so root is never
     * popped.
     */
    private final Deque<DonutWheel.Node> path = new ArrayDeque<>();
    private final List<Hit> hits = new ArrayList<>();
    private DonutWheel.Node selected;
    /**
     * Picks which field of selected the keystrokes edit.
     */
    private int typing; // 0 none, 1 name, 2 action
    private float mouseX, mouseY;

    public WheelEditScreen(class_437 parent, DonutWheel wheel) {
        super(class_2561.method_43470("Edit Donut Wheel"));
        this.parent = parent;
        this.wheel = wheel;
        this.root = wheel.copyRoot();
        path.push(root);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    private DonutWheel.Node here() {
        return path.peek();
    }

    private String trail() {
        List<String> names = new ArrayList<>();
        // The descending iterator walks root first, e.g. root "Wheel" then "Homes" gives "WHEEL /
        // HOMES".
        path.descendingIterator().forEachRemaining(n -> names.add(n.name));
        return String.join(" / ", names).toUpperCase().replace(" / ", " / ");
    }

    private void button(class_332 g, String label, float x, float y, float w, float h, int bg, int color, Runnable run) {
        // Hover uses the mouse stored by the last draw.
        boolean hot = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        Ui.rr(g, x, y, w, h, 3.5f, hot ? 0x40FFFFFF : bg, Ui.BORDER);
        Ui.text(g, label, x + 8, y + h / 2 - 4, color, 0.95f, false);
        hits.add(new Hit(x, y, w, h, run));
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        float s = Ui.scale();
        mouseX = mx / s;
        mouseY = my / s;
        hits.clear();

        Ui.begin(g);
        float x = (Ui.W() - W) / 2f;
        float y = (Ui.H() - H) / 2f + 8;

        Ui.rr(g, x, y, W, H, 8, 0xE8141826, Ui.BORDER);
        Ui.text(g, "EDIT DONUT WHEEL", x + 15, y + 15, 0xFFA3ACBE, 0.9f, false);

        // folder trail + back
        Ui.text(g, trail(), x + 15, y + 36, 0xFFE8ECF4, 1.0f, false);
        if (path.size() > 1) {
            button(g, "<  Back", x + W - 105, y + 17, 90, 30, 0x20FFFFFF, 0xFFE8ECF4, () -> {
                path.pop();
                selected = null;
                typing = 0;
            });
        }

        Ui.hline(g, x + 15, y + 62, W - 30, 0x24FFFFFF);
        Ui.vline(g, x + 221, y + 72, 446, 0x24FFFFFF);

        // ---- left column: current folder ----
        float lx = x + 13, ly = y + 73, lw = 193;
        for (DonutWheel.Node n : new ArrayList<>(here().kids)) {
            // Folder rows give up 42 units: 6 gap plus the 36-wide ">" button, so 151 + 6 + 36 =
            // 193.
            float w = n.folder() ? lw - 42 : lw;
            int bg = n == selected ? 0x50808CFF : 0x20FFFFFF;
            button(g, n.name, lx, ly, w, 31, bg, 0xFFE8ECF4, () -> {
                selected = n;
                typing = 0;
            });
            if (n.folder()) {
                button(g, ">", lx + w + 6, ly, 36, 31, 0x20FFFFFF, 0xFFA3ACBE, () -> {
                    path.push(n);
                    selected = null;
                    typing = 0;
                });
            }
            ly += 34;
        }

        float by = y + H - 196;
        // Folders can only be added at root, so through this screen they nest one level deep.
        if (path.size() == 1) {
            button(g, "+ Action", lx, by, 93, 31, 0x20FFFFFF, 0xFFE8ECF4, () -> {
                add(new DonutWheel.Node("Action", "/"));
                // Goes straight to the command field of the new action.
                typing = 2;
            });
            button(g, "+ Folder", lx + 100, by, 93, 31, 0x20FFFFFF, 0xFFE8ECF4, this::folder);
        } else {
            button(g, "+ Action", lx, by, lw, 31, 0x20FFFFFF, 0xFFE8ECF4, () -> {
                add(new DonutWheel.Node("Action", "/"));
                typing = 2;
            });
        }

        Ui.text(g, path.size() > 1 ? "Select an action to edit" : "Click > to open a folder", lx, y + H - 80,
                0xFFA3ACBE, 0.85f, false);

        // ---- right column: editor ----
        float rx = x + 236, ry = y + 76;
        if (selected != null) {
            editor(g, rx, ry);
        } else {
            shortcuts(g, rx, ry);
        }

        Ui.hline(g, x + 15, y + H - 50, W - 30, 0x24FFFFFF);
        Ui.text(g, "Saved in config/vantage/wheel.json", x + 15, y + H - 30, 0xFFA3ACBE, 0.85f, false);
        button(g, "Cancel", x + W - 268, y + H - 39, 94, 30, 0x20FFFFFF, 0xFFE8ECF4, this::method_25419);
        button(g, "Apply changes", x + W - 164, y + H - 39, 149, 30, 0x50584EC8, 0xFFE8ECF4, () -> {
            wheel.setRoot(root);
            method_25419();
        });

        Ui.end(g);
    }

    private void add(DonutWheel.Node n) {
        here().kids.add(n);
        selected = n;
    }

    private void folder() {
        DonutWheel.Node n = new DonutWheel.Node("Folder");
        n.kids = new ArrayList<>();
        add(n);
        typing = 1;
    }

    private void shortcuts(class_332 g, float x, float y) {
        Ui.text(g, "Add a shortcut", x, y, 0xFFE8ECF4, 1.1f, false);
        Ui.text(g, "These buttons add actions to the current folder.", x, y + 31, 0xFFA3ACBE, 0.95f, false);
        float w = 146, gap = 7.5f;
        y += 70;
        Ui.text(g, "Homes", x, y - 7, 0xFFA3ACBE, 0.95f, false);
        y += 15;
        for (int i = 1; i <= 3; i++) {
            int n = i;
            button(g, "Home " + n, x + (i - 1) * (w + gap), y, w, 33, 0x20FFFFFF, 0xFFA3ACBE,
                    () -> add(new DonutWheel.Node("Home " + n, "/home " + n)));
        }
        y += 68;
        Ui.text(g, "Buy", x, y - 7, 0xFFA3ACBE, 0.95f, false);
        y += 15;
        String[][] buy = {{ "Totems", "/ah totem of undying" }, { "Pearls", "/ah ender pearl" }, { "Rockets", "/ah firework rocket" }};
        for (int i = 0; i < 3; i++) {
            String[] b = buy[i];
            button(g, b[0], x + i * (w + gap), y, w, 33, 0x20FFFFFF, 0xFFA3ACBE, () -> add(new DonutWheel.Node(b[0], b[1])));
        }
        y += 68;
        Ui.text(g, "More shortcuts", x, y - 7, 0xFFA3ACBE, 0.95f, false);
        y += 15;
        String[][] more = {{ "Sell inventory", "/sell" }, { "Auction", "/ah" }, { "RTP", "/rtp" }};
        for (int i = 0; i < 3; i++) {
            String[] b = more[i];
            button(g, b[0], x + i * (w + gap), y, w, 33, 0x20FFFFFF, 0xFFA3ACBE, () -> add(new DonutWheel.Node(b[0], b[1])));
        }
        y += 69;
        // Two buttons plus one gap span the three-button row: (438 + 15 - 7.5) / 2 = 222.75, and 2
        // * 222.75 + 7.5 = 453.
        float hw = (w * 3 + gap * 2 - gap) / 2;
        button(g, "Custom command", x, y, hw, 33, 0x20FFFFFF, 0xFFA3ACBE, () -> {
            add(new DonutWheel.Node("Command", "/"));
            typing = 2;
        });
        button(g, "Toggle module", x + hw + gap, y, hw, 33, 0x20FFFFFF, 0xFFA3ACBE, () -> {
            add(new DonutWheel.Node("Module", "toggle:Base Finder"));
            typing = 2;
        });
        Ui.text(g, "Select an existing action on the left to edit it.", x, y + 52, 0xFFA3ACBE, 0.95f, false);
    }

    private void field(class_332 g, String label, String value, float x, float y, float w, int id) {
        Ui.text(g, label, x, y, 0xFFA3ACBE, 0.95f, false);
        float fy = y + 14;
        Ui.rr(g, x, fy, w, 30, 3.5f, Ui.FIELD, typing == id ? Ui.ACCENT : Ui.BORDER);
        Ui.text(g, Ui.fit(value + (typing == id ? "_" : ""), w - 16, 1.0f), x + 8, fy + 10, 0xFFE8ECF4, 1.0f, false);
        // Clicking a field starts typing into it.
        hits.add(new Hit(x, fy, w, 30, () -> typing = id));
    }

    private void editor(class_332 g, float x, float y) {
        DonutWheel.Node n = selected;
        Ui.text(g, n.folder() ? "Edit folder" : "Edit action", x, y, 0xFFE8ECF4, 1.1f, false);
        // 704 - 228 - 23 = 453, the same width as the shortcut rows.
        float w = W - 228 - 23;
        field(g, "Name", n.name, x, y + 32, w, 1);
        if (!n.folder()) {
            field(g, "Command, or toggle:<module>", n.action, x, y + 88, w, 2);
            Ui.text(g, "One press sends this once. Nothing repeats by itself.", x, y + 142, 0xFFA3ACBE, 0.92f, false);
        }
        float by = y + 170;
        // Captured at draw time. Back clears selected, so this list is always the one holding n.
        List<DonutWheel.Node> kids = here().kids;
        button(g, "Move up", x, by, 100, 31, 0x20FFFFFF, 0xFFE8ECF4, () -> move(kids, n, -1));
        button(g, "Move down", x + 107, by, 100, 31, 0x20FFFFFF, 0xFFE8ECF4, () -> move(kids, n, +1));
        button(g, "Delete", x + 214, by, 100, 31, 0x20FF6060, 0xFFE8ECF4, () -> {
            kids.remove(n);
            selected = null;
            typing = 0;
        });
        button(g, "Done", x + w - 100, by, 100, 31, 0x20FFFFFF, 0xFFE8ECF4, () -> {
            selected = null;
            typing = 0;
        });
    }

    private static void move(List<DonutWheel.Node> kids, DonutWheel.Node n, int dir) {
        int i = kids.indexOf(n), j = i + dir;
        // A move past either end does nothing.
        if (j < 0 || j >= kids.size()) return;
        kids.set(i, kids.get(j));
        kids.set(j, n);
    }

    @Override
    public boolean method_25402(net.minecraft.class_11909 evt, boolean doubleClick) {
        float s = Ui.scale();
        float mx = (float) evt.comp_4798() / s, my = (float) evt.comp_4799() / s;
        // Walked backwards so the piece added last takes the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).at(mx, my)) {
                hits.get(i).run.run();
                return true;
            }
        }
        // A click on empty space ends typing and is not consumed.
        typing = 0;
        return false;
    }

    /**
     * Adds to the open folder and selects it, without a click.
     */
    public void testAdd(String name, String action) {
        add(new DonutWheel.Node(name, action));
    }

    /**
     * Same effect as the Apply changes button.
     */
    public void testApply() {
        wheel.setRoot(root);
        method_25419();
    }

    @Override
    public boolean method_25400(net.minecraft.class_11905 evt) {
        // With no active field, characters are left unconsumed.
        if (typing == 0 || selected == null) return false;
        String c = evt.method_74226();
        // No length limit; the field only trims what it displays.
        if (typing == 1) selected.name += c;
        else selected.action += c;
        return true;
    }

    @Override
    public boolean method_25404(net.minecraft.class_11908 evt) {
        if (typing != 0 && selected != null) {
            if (evt.comp_4795() == GLFW.GLFW_KEY_BACKSPACE) {
                // Drops the last UTF-16 unit; an empty value stays empty.
                if (typing == 1 && !selected.name.isEmpty()) selected.name = selected.name.substring(0, selected.name.length() - 1);
                if (typing == 2 && !selected.action.isEmpty()) selected.action = selected.action.substring(0, selected.action.length() - 1);
                return true;
            }
            if (evt.comp_4795() == GLFW.GLFW_KEY_ENTER || evt.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
                typing = 0;
                return true;
            }
            // While typing, every other key is swallowed so none reach super.method_25404.
            return true;
        }
        return super.method_25404(evt);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
