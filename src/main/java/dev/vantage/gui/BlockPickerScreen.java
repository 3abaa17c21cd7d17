/*
 * Edits the id list held by a BlockListSetting, drawing a centred window with a search field,
 * optional preset buttons and a three-column grid of block ids. The constructor snapshots every
 * registry id once. On each frame, entries() filters that snapshot against the search text and
 * puts ids already in the setting ahead of the rest. Each draw also rebuilds hits with the
 * clickable areas and their actions, and the click handler walks that list, so clicks always act
 * on what was last drawn. Key and character events edit search, and Escape goes back to parent.
 */
package dev.vantage.gui;

import dev.vantage.core.Ui;
import dev.vantage.setting.BlockListSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

/**
 * Picks the blocks of a {@link BlockListSetting} from the block registry: type to search, click a
 * block to add or remove it. Chosen blocks come first. With a colour store attached, a chosen
 * block's square cycles its colour and a right click switches it off and on.
 */
public class BlockPickerScreen extends class_437 {

    /** Layout is in UI units; mouse positions are divided by Ui.scale() to match. */
    private static final float W = 640f, H = 460f, ROW = 26f, GAP = 6f, TOP = 140f, PAD = 24f;
    /**
     * Number of grid columns; the row count and each cell's column and row all come from an index
     * divided by this or taken modulo it.
     */
    private static final int COLS = 3;

    /**
     * A clickable rectangle in UI units, with its left-click action and an optional right-click
     * action; alt is null where a right click does nothing.
     */
    private record Hit(float x, float y, float w, float h, Runnable run, Runnable alt) {}

    private final class_437 parent;
    private final BlockListSetting setting;
    /** Registry ids, without "minecraft:" as the lists store them. */
    private final List<String> all = new ArrayList<>();
    /**
     * Rebuilt on every draw; the click handler tests the entries in order and stops at the first
     * match.
     */
    private final List<Hit> hits = new ArrayList<>();
    private String search = "";
    /**
     * First visible grid row, counted in rows rather than items; clamped during drawing.
     */
    private int scroll;

    public BlockPickerScreen(class_437 parent, BlockListSetting setting) {
        super(class_2561.method_43470("Blocks"));
        this.parent = parent;
        this.setting = setting;
        for (class_2248 b : class_7923.field_41175) {
            String id = class_7923.field_41175.method_10221(b).toString();
            // The 10-character prefix is stripped, so minecraft:stone is kept as stone, while ids
            // from other namespaces keep theirs.
            all.add(id.startsWith("minecraft:") ? id.substring(10) : id);
        }
    }

    /** The form the setting holds the id in, or null when it is not chosen. */
    private String chosen(String id) {
        List<String> sel = setting.get();
        if (sel.contains(id)) return id;
        // Both the bare and the prefixed form count: for stone, a list holding either stone or
        // minecraft:stone marks it chosen, and that exact stored string is returned so removal
        // finds it.
        return sel.contains("minecraft:" + id) ? "minecraft:" + id : null;
    }

    /** Chosen ids first (unknown ones too, so they can be removed), then the rest of the registry. */
    private List<String> entries() {
        // The query is lower-cased, trimmed and has spaces turned into underscores, so typing "oak
        // log" matches oak_log; an empty query matches every id.
        String q = search.toLowerCase(Locale.ROOT).trim().replace(' ', '_');
        List<String> out = new ArrayList<>();
        // Chosen ids are listed as stored, prefixed or unknown ones included; the second loop
        // skips registry ids chosen in either form, so none appears twice.
        for (String id : setting.get()) if (id.contains(q)) out.add(id);
        for (String id : all) if (id.contains(q) && chosen(id) == null) out.add(id);
        return out;
    }

    /** Adds every block the preset names, or removes them all when all are chosen already. */
    private void preset(Predicate<String> p) {
        List<String> l = new ArrayList<>(setting.get());
        List<String> ids = all.stream().filter(p).toList();
        // If every id the predicate accepts is already chosen, the preset removes each one in its
        // stored form; otherwise it adds only the missing ones, in bare form, and leaves existing
        // picks alone. A predicate matching no id makes allMatch true and removes nothing.
        if (ids.stream().allMatch(id -> chosen(id) != null)) ids.forEach(id -> l.remove(chosen(id)));
        else for (String id : ids) if (chosen(id) == null) l.add(id);
        // The setting receives a new unmodifiable copy, not the working list.
        setting.set(List.copyOf(l));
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
        float x = (Ui.W() - W) / 2f, y = (Ui.H() - H) / 2f;
        Ui.rr(g, x, y, W, H, 14f, Ui.WIN, Ui.WIN_LINE);
        String title = setting.owner() != null ? setting.owner().name + " \u00b7 " + setting.name : setting.name;
        Ui.serif(g, title, x + PAD, y + 22f, 0xffe8ecf4, 2f, false);
        Ui.text(g, Ui.fit(setting.description, W - 160f, 0.84f), x + PAD, y + 52f, 0xff8a93a8, 0.84f, false);
        Ui.right(g, setting.get().size() + " chosen", x + W - PAD, y + 28f, 0xff8a93a8, 0.84f, false);

        // search field
        boolean typing = !search.isEmpty();
        // The caret shows during alternate half-second periods of the system clock, and only while
        // there is search text.
        boolean caret = typing && (System.currentTimeMillis() / 500) % 2 == 0;
        Ui.rr(g, x + PAD, y + 72f, W - PAD * 2f, 28f, 14f, 0x40101522, typing ? Ui.ACCENT : 0xff262a52);
        Ui.text(g, typing ? search + (caret ? "_" : "") : "Search blocks", x + PAD + 14f, y + 81f,
                typing ? 0xffe8ecf4 : 0xff8a93a8, 0.94f, false);

        // presets, when the setting has any
        float px = x + PAD;
        // Preset buttons run left to right, each as wide as its label plus 20 units, with 8 units
        // between them.
        for (var e : setting.presets.entrySet()) {
            float pw = Ui.width(e.getKey(), 0.84f, false) + 20f;
            boolean hov = fx >= px && fx < px + pw && fy >= y + 108f && fy < y + 128f;
            Ui.rr(g, px, y + 108f, pw, 20f, 10f, hov ? 0xff3b3786 : Ui.SELECT, 0xff3b3786);
            Ui.center(g, e.getKey(), px + pw / 2f, y + 114f, 0xffe8ecf4, 0.84f, false);
            // Copied to a local so each button's lambda holds its own entry's predicate.
            Predicate<String> p = e.getValue();
            hits.add(new Hit(px, y + 108f, pw, 20f, () -> preset(p), null));
            px += pw + 8f;
        }

        List<String> list = entries();
        // Rows that fit below TOP: (460 - 140 - 40) / (26 + 6) = 8.75, so 8 visible rows, never
        // fewer than 1.
        int vis = Math.max(1, (int) ((H - TOP - 40f) / (ROW + GAP)));
        // Ceiling division: 10 entries over 3 columns give 4 rows.
        int lines = (list.size() + COLS - 1) / COLS;
        // Clamped each frame: the list changes with the search and every toggle.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines - vis)));
        if (list.isEmpty()) Ui.text(g, "No block matches", x + PAD, y + TOP + 6f, 0xff8a93a8, 0.9f, false);
        // Cell width is (640 - 48 - 12) / 3, about 193.3 units.
        float cw = (W - PAD * 2f - GAP * (COLS - 1)) / COLS;
        // Only the items of rows scroll through scroll + vis - 1 are drawn and get hit areas.
        for (int i = scroll * COLS; i < list.size() && i < (scroll + vis) * COLS; i++) {
            String id = list.get(i);
            String key = chosen(id);
            float cx = x + PAD + (i % COLS) * (cw + GAP), cy = y + TOP + (i / COLS - scroll) * (ROW + GAP);
            boolean hov = fx >= cx && fx < cx + cw && fy >= cy && fy < cy + ROW;
            // off is only checked for chosen ids when there is a colour store; it greys the label,
            // but the cell still shows as selected.
            boolean off = key != null && setting.colors != null && setting.colors.off(key);
            Ui.rr(g, cx, cy, cw, ROW, 7f, key != null ? Ui.SELECT : hov ? 0xf0191838 : Ui.CARD,
                    key != null ? Ui.ACCENT : Ui.CARD_LINE);
            Ui.text(g, Ui.fit(id, cw - 40f, 0.86f), cx + 10f, cy + 9f,
                    key == null || off ? 0xff8a93a8 : 0xffe8ecf4, 0.86f, key != null);
            if (key != null && setting.colors != null) {
                int c = setting.colors.colorOr0(key);
                // A colorOr0 result of 0 is drawn with a fixed fill rather than as itself.
                Ui.rr(g, cx + cw - 22f, cy + 6f, 14f, 14f, 4f, c == 0 ? 0xff3a3f66 : c, 0x40ffffff);
                // The square's area is added before the cell's, so a left click on it cycles the
                // colour instead of toggling the block; the area is 24 units wide, slightly wider
                // than the 14-unit square.
                hits.add(new Hit(cx + cw - 24f, cy, 24f, ROW, () -> setting.colors.cycle(key, c), null));
            }
            // A chosen id is toggled in its stored form, so a prefixed entry is removed as stored;
            // a right-click action exists only on chosen cells when a colour store is attached.
            hits.add(new Hit(cx, cy, cw, ROW, () -> setting.toggle(key != null ? key : id),
                    key != null && setting.colors != null ? () -> setting.colors.toggleOff(key) : null));
        }
        if (lines > vis) {
            Ui.right(g, (scroll + 1) + "-" + Math.min(lines, scroll + vis) + " of " + lines + " rows  \u00b7  scroll",
                    x + W - PAD, y + H - 20f, 0xff8a93a8, 0.8f, false);
        }
        Ui.text(g, setting.colors != null ? "Click = add or remove  \u00b7  square = colour  \u00b7  right click = off/on  \u00b7  Esc = back"
                : "Type to search  \u00b7  click = add or remove  \u00b7  Esc = back", x + PAD, y + H - 20f, 0xff8a93a8, 0.8f, false);
        Ui.end(g);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        float s = Ui.scale();
        float fx = (float) event.comp_4798() / s, fy = (float) event.comp_4799() / s;
        boolean right = event.method_74245() == 1;
        // The areas come from the last render; the colour square is listed before its cell.
        for (Hit h : hits) {
            if (fx >= h.x && fx < h.x + h.w && fy >= h.y && fy < h.y + h.h) {
                if (!right) h.run.run();
                else if (h.alt != null) h.alt.run();
                else continue;
                return true;
            }
        }
        // A click that hits no area falls through to the superclass.
        return super.method_25402(event, dbl);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // One row per wheel step, opposite to the sign of v; the upper bound is clamped on the
        // next draw.
        scroll = Math.max(0, scroll - (int) Math.signum(v));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        int k = key.comp_4795();
        if (k == GLFW.GLFW_KEY_ESCAPE) {
            // Escape clears the search first, then leaves.
            if (!search.isEmpty()) search = "";
            else method_25419();
        } else if (k == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            search = search.substring(0, search.length() - 1);
        }
        // Every key is consumed, including keys not handled here.
        return true;
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // A character is appended only when event.method_74227() is true and the text is under 24
        // characters; scroll resets to the first row because the filtered list changes.
        if (event.method_74227() && search.length() < 24) {
            search += event.method_74226();
            scroll = 0;
        }
        return true;
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
