/*
 * Shows the singleplayer saves as a scrollable, selectable list and runs play, create, edit,
 * delete, refresh and back actions on the selected entry. Initialising the screen records the time
 * and starts a list read; the asynchronous result replaces the list only if no newer read has
 * begun since, and then clamps the selection. Each frame draws rows and buttons through MenuKit
 * under string ids; kit.hit turns a click into one of those ids and act dispatches it, and the
 * Escape, Enter and arrow keys reuse the same paths. Icon textures are cached by each world's
 * method_248 value and closed in method_25432.
 */
package dev.vantage.gui;

import dev.vantage.core.Ui;
import dev.vantage.core.Vantage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_128;
import net.minecraft.class_148;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_32;
import net.minecraft.class_332;
import net.minecraft.class_34;
import net.minecraft.class_410;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_524;
import net.minecraft.class_5244;
import net.minecraft.class_525;
import net.minecraft.class_8573;

import org.lwjgl.glfw.GLFW;

/**
 * Singleplayer world list: the worlds down the left, the actions on the right.
 *
 * World summaries are loaded asynchronously and applied on the client thread.
 */
public class VantageWorldsScreen extends class_437 implements VantageScreen {

    /**
     * Day, abbreviated month, year and 24-hour time; one instance is shared by every row.
     */
    private static final SimpleDateFormat WHEN = new SimpleDateFormat("d MMM yyyy, HH:mm");

    private final class_437 parent;
    private final MenuKit kit = new MenuKit();

    private List<class_34> worlds = new ArrayList<>();
    private String status = "Reading your saves";
    /**
     * Index into worlds, or -1 when nothing is chosen; after a reload it can point past the list,
     * so every reader bounds-checks it.
     */
    private int selected = -1;
    /**
     * Index of the first drawn row, clamped to 0..size-visible both when drawing and on wheel
     * input.
     */
    private int scroll;
    /**
     * Start of the 280 ms fade-in applied to Ui.alpha.
     */
    private long opened;
    /** Counts the list reads: only the latest one's answer is shown. */
    private int reads;

    public VantageWorldsScreen(class_437 parent) {
        super(class_2561.method_43471("selectWorld.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        opened = System.currentTimeMillis();
        refresh();
    }

    private void refresh() {
        // Tags this read with a new number; the callback compares it to reads so an earlier read
        // that finishes later cannot overwrite a newer list.
        int read = ++reads;
        try {
            class_32.class_7410 found = field_22787.method_1586().method_235();

            // An empty result means there are no saves, so the list is cleared without starting
            // the asynchronous load.
            if (found.method_43421()) {
                worlds = new ArrayList<>();
                status = "No worlds yet";
                return;
            }

            status = "Reading your saves";
            // Passing the client as the executor runs the callback on the client thread, where
            // rendering reads worlds and selected.
            field_22787.method_1586().method_43417(found).thenAcceptAsync(
                    list -> {
                        if (read != reads) return; // an older read that finished late, e.g. from before a delete
                        worlds = new ArrayList<>(list);
                        status = worlds.isEmpty() ? "No worlds yet" : worlds.size() + " worlds";
                        // Keeps the selection valid: if the list shrank below it, fall back to the
                        // first row, or -1 when empty. For example, selected 5 with three worlds
                        // becomes 0.
                        if (selected >= worlds.size()) selected = worlds.isEmpty() ? -1 : 0;
                        if (selected < 0 && !worlds.isEmpty()) selected = 0;
                    },
                    field_22787
            ).exceptionally(t -> {
                // Catches a failed load or callback; returning null ends the chain.
                status = "Could not read the saves";
                Vantage.LOG.warn("World list", t);
                return null;
            });
        } catch (Exception e) {
            // Covers exceptions thrown before the future exists.
            status = "Could not read the saves";
            Vantage.LOG.warn("World list", e);
        }
    }

    /**
     * Returns the live list, not a copy; refresh replaces it rather than changing it in place.
     */
    public List<class_34> worlds() { return worlds; }

    private final Map<String, class_8573> icons = new HashMap<>();

    /**
     * Creates each texture once and caches it before loading the file, so a missing or unreadable
     * image is not retried every frame; any failure while reading calls method_52198 instead.
     */
    private class_2960 icon(class_34 w) {
        class_8573 texture = icons.get(w.method_248());
        if (texture == null) {
            texture = class_8573.method_52200(field_22787.method_1531(), w.method_248());
            icons.put(w.method_248(), texture);

            Path path = w.method_27020();
            if (path != null && Files.isRegularFile(path)) {
                try (InputStream in = Files.newInputStream(path)) {
                    texture.method_52199(class_1011.method_4309(in));
                } catch (Throwable t) {
                    texture.method_52198();
                }
            }
        }

        return texture.method_52201();
    }

    @Override
    public void method_25432() {
        // Closes every cached texture and empties the map, so a later draw builds them again.
        for (class_8573 texture : icons.values()) texture.close();
        icons.clear();
    }

    private int visible() {
        // Rows that fit: the panel height minus 100 for the header and 40 for the footer, divided
        // by the 54-unit row pitch. For example, a height of 400 gives 260/54, which truncates to
        // 4.
        return (int) ((MenuKit.H() - 100f - 40f) / 54f);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // method_57728 runs only while field_1687 is null; the translucent tint is always drawn
        // over it.
        if (field_22787.field_1687 == null) method_57728(g, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0x66050817);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        kit.begin(g, mouseX, mouseY);
        // Fades in over 280 ms; reset to 1 at the end of the frame so later drawing is not faded.
        Ui.alpha = Ui.ease(Math.min(1f, (System.currentTimeMillis() - opened) / 280f));

        kit.window(g, "Singleplayer", status);
        float x = kit.x0(), y = kit.y0();

        // The list keeps a 40-unit margin on each side and leaves 220 for the 200-wide button
        // column and a 20-unit gap.
        float lw = MenuKit.W() - 80f - 220f;
        float lx = x + 40f, ly = y + 92f;
        int vis = visible();
        scroll = Math.max(0, Math.min(scroll, Math.max(0, worlds.size() - vis)));

        for (int i = scroll; i < worlds.size() && i < scroll + vis; i++) {
            class_34 w = worlds.get(i);

            // Subtitle of the form mode · method_258 · last-played time, with hardcore and then in
            // use prepended when they apply.
            String sub = w.method_247().method_8381() + "  ·  " + w.method_258().getString() + "  ·  "
                    + WHEN.format(new Date(w.method_249()));
            if (w.method_257()) sub = "hardcore  ·  " + sub;
            if (w.method_27021()) sub = "in use  ·  " + sub;

            // The row id carries the absolute list index, which act parses back; the extra label
            // is passed only when method_248 differs from method_252.
            kit.row(g, "world:" + i, icon(w), w.method_252(), sub,
                    w.method_248().equals(w.method_252()) ? null : w.method_248(),
                    lx, ly, lw, i == selected);
            ly += 54f;
        }

        if (worlds.isEmpty()) {
            Ui.text(g, "Create one on the right, it opens the vanilla creator.", lx, ly + 6,
                    0xff8a93a8, 0.9f, false);
        }
        // For example, 12 worlds, 4 visible and scroll 3 shows 4-7 of 12.
        if (worlds.size() > vis) {
            Ui.right(g, (scroll + 1) + "-" + Math.min(worlds.size(), scroll + vis) + " of "
                    + worlds.size() + "  ·  scroll", lx + lw, y + MenuKit.H() - 40 - 10, 0xff8a93a8, 0.78f, false);
        }

        float bx = x + MenuKit.W() - 40f - 200f, by = y + 92f, bw = 200f;
        // An out-of-range selection yields null, which turns off every selection-dependent button.
        class_34 sel = selected >= 0 && selected < worlds.size() ? worlds.get(selected) : null;
        boolean none = worlds().isEmpty();

        kit.button(g, "play", sel != null ? sel.method_54551().getString() : "Play",
                bx, by, bw, !none, sel != null && sel.method_54552());
        // Each by += step moves the next button down; Edit and Delete share one row as two
        // half-width buttons 8 units apart.
        kit.button(g, "create", "Create new world", bx, by += 44f, bw, none, true);
        kit.button(g, "edit", "Edit", bx, by += 56f, bw / 2f - 4f, false, sel != null && sel.method_54553());
        kit.button(g, "delete", "Delete", bx + bw / 2f + 4f, by, bw / 2f - 4f, false, sel != null && sel.method_54555());
        kit.button(g, "refresh", "Refresh", bx, by += 44f, bw, false, true);
        kit.button(g, "back", "Back", bx, y + MenuKit.H() - 40 - 34f, bw, false, true);

        Ui.alpha = 1f;
        kit.end(g);
    }

    @Override
    public void act(String id) {
        // Clicking the row that is already selected plays it, so a second click acts like a
        // double-click.
        if (id.startsWith("world:")) {
            int i = Integer.parseInt(id.substring(6));
            if (i == selected) act("play");
            else selected = i;
            return;
        }

        class_34 sel = selected >= 0 && selected < worlds.size() ? worlds.get(selected) : null;

        switch (id) {
            case "play" -> {
                // The same method_54552 check that gates the Play button, so pressing Enter cannot
                // skip it.
                if (sel != null && sel.method_54552()) {
                    field_22787.method_41735().method_57784(sel.method_248(), () -> field_22787.method_1507(this));
                }
            }
            // Both this callback and the one for play return to this screen.
            case "create" -> class_525.method_31130(field_22787, () -> field_22787.method_1507(this));
            case "edit"   -> { if (sel != null) edit(sel); }
            case "delete" -> { if (sel != null) { delete(sel); } }
            case "refresh" -> refresh();
            case "back" -> Screens.back(parent);
            // Unknown ids are only logged.
            default -> Vantage.LOG.info("Worlds screen: no action {}", id);
        }
    }

    /**
     * If opening access fails, only the status line reports it. Once opened, access is released
     * either in the editor's callback or, when building the editor throws IOException, before the
     * crash report is raised.
     */
    private void edit(class_34 w) {
        class_32.class_5143 access;
        try {
            access = field_22787.method_1586().method_52236(w.method_248());
        } catch (Exception e) {
            Vantage.LOG.warn("Could not open the world for editing", e);
            status = "Could not open " + w.method_252();
            return;
        }

        try {
            field_22787.method_1507(class_524.method_54599(field_22787, access, ok -> {
                // Released on either outcome, before this screen is shown again.
                access.method_54532();
                field_22787.method_1507(this);
            }));
        } catch (IOException e) {
            access.method_54532();
            class_128 report = class_128.method_560(e, "Editing world " + w.method_248());
            throw new class_148(report);
        }
    }

    /**
     * Asks for confirmation first. On yes, class_435 is shown while deletion runs through a
     * try-with-resources access that is closed even when method_27015 fails. Either answer returns
     * to this screen.
     */
    private void delete(class_34 w) {
        field_22787.method_1507(new class_410(ok -> {
            if (ok) {
                field_22787.method_1507(new class_435(true));
                try (class_32.class_5143 access = field_22787.method_1586().method_27002(w.method_248())) {
                    access.method_27015();
                } catch (IOException e) {
                    Vantage.LOG.error("Failed to delete world {}", w.method_248(), e);
                }
            }
            field_22787.method_1507(this);
        }, class_2561.method_43471("selectWorld.deleteQuestion"),
           class_2561.method_43469("selectWorld.deleteWarning", w.method_252()),
           class_2561.method_43471("selectWorld.deleteButton"),
           class_5244.field_24335));
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        // Resolves the pointer to an id recorded by the last drawn frame, or null when nothing was
        // hit.
        String id = kit.hit(event.comp_4798(), event.comp_4799());
        if (id != null) { act(id); return true; }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Each wheel notch moves one row, and a positive v scrolls up; the bounds match those used
        // when drawing.
        scroll = Math.max(0, Math.min(Math.max(0, worlds.size() - visible()), scroll - (int) Math.signum(v)));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        int k = key.comp_4795();
        if (k == GLFW.GLFW_KEY_ESCAPE) { act("back"); return true; }
        if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) { act("play"); return true; }
        // The arrow keys stop at both ends; with an empty list and selected -1, Down does nothing
        // because -1 < -1 is false.
        if (k == GLFW.GLFW_KEY_DOWN && selected < worlds.size() - 1) { selected++; return true; }
        if (k == GLFW.GLFW_KEY_UP && selected > 0) { selected--; return true; }
        return false;
    }

    @Override
    public void method_25419() { Screens.back(parent); }
}
