/*
 * Draws and drives the client's menu screen in immediate mode. Every frame, method_25394 rebuilds
 * the whole layout from static navigation state (category, view, page, grid, chip). While drawing
 * it records clickable rectangles in hits, named centre points in spots and slider wheel areas in
 * wheels. The mouse, scroll and key handlers act on what the last frame recorded, so a control
 * can't be clicked until it has been drawn once. Eased values live in the hover, onOff and misc
 * maps and advance with the frame time dt. Closing runs a fade first and hands the screen back to
 * parent only once it reaches zero.
 */
package dev.vantage.gui;

import dev.vantage.VantageClient;
import dev.vantage.core.Category;
import dev.vantage.core.Config;
import dev.vantage.core.ConfigShare;
import dev.vantage.core.Favourites;
import dev.vantage.core.Friends;
import dev.vantage.core.Keys;
import dev.vantage.core.Modules;
import dev.vantage.core.Perf;
import dev.vantage.core.Presets;
import dev.vantage.core.Profiles;
import dev.vantage.core.Ui;
import dev.vantage.core.util.Colors;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.FrameBudget;
import dev.vantage.setting.ActionSetting;
import dev.vantage.setting.BlockListSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.Header;
import dev.vantage.setting.InfoSetting;
import dev.vantage.setting.IntSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.Setting;
import dev.vantage.setting.TextSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The menu: a sidebar with categories and general entries on the left, and the module
 * list, a module's settings page or the config manager on the right.
 */
public class ClickGui extends class_437 {
    // The release tag, read once from the mod's metadata.
    private static final String RELEASE = "RELEASE " + FabricLoader.getInstance().getModContainer("vantage")
            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");

    /**
     * Sizes are in virtual units, not pixels: method_25394 divides the mouse position by
     * Ui.scale(), so hit tests compare against these same numbers. WIN_W by WIN_H is the window
     * used when there is no parent screen; with a parent the window fills Ui.W() by Ui.H().
     */
    private static final float WIN_W = 900, WIN_H = 600;
    private static final float SIDE = 200;            // sidebar width
    /**
     * A list-view card is CARD high and is followed by CGAP, so each card advances the list by 62
     * units; config rows and the import card use the same step.
     */
    private static final float CARD = 54;
    private static final float CGAP = 8;
    private static final float ROW = 40;              // module row in grid view
    private static final float GAP = 10;
    /**
     * Every non-header setting row takes SET, both in settingList and in heightOf; the two must
     * add the same amounts, or a part card's reserved body won't match what it draws.
     */
    private static final float SET = 40;              // setting row
    /**
     * HEAD equals the GAP * 3 that settingList advances for a header, which keeps heightOf and the
     * drawn list in agreement.
     */
    private static final float HEAD = 30;
    private static final float BAR = 18;
    /**
     * A scanner part card's collapsed height; its unfolded settings are added below this.
     */
    private static final float PART = 40;             // scanner part row
    private static final float FOOT = 28;             // bottom strip: hints and prompts
    /**
     * An open colour picker adds PICK times its unfold progress, so a picker halfway through
     * unfolding takes 48 units.
     */
    private static final float PICK = 96;             // unfolded colour picker height
    private static final float WHEEL = 80;            // wheel diameter
    /**
     * Row n of the MODULES nav sits at NAV_Y + n * NAV_STEP, where row 0 is Active and each
     * category uses its ordinal plus one; ordinal 2 lands at 122 + 3 * 32 = 218.
     */
    private static final float NAV_Y = 122;           // first sidebar row
    private static final float NAV_STEP = 32;         // row height including the gap
    private static final float NAV_H = 29;
    private static final float GEN_STEP = 30;
    private static final float GEN_H = 27;
    private static final float POWER_Y = 58;
    private static final float POWER_H = 30;
    /**
     * Durations in milliseconds for open(): the window eases in over 190 ms and fades out linearly
     * over 120 ms.
     */
    private static final float OPEN_MS = 190, CLOSE_MS = 120;
    private static final float NOTCH = 46;
    private static final float GLIDE = 10;
    /**
     * Labels of the GENERAL rows, which sidebar draws at genY() plus index * GEN_STEP in this
     * order.
     */
    private static final String[] GENERAL = {"Settings", "Keybinds", "Configs", "Friends", "Waypoints", "HUD layout"};

    /**
     * Which list the right pane shows while page is null. Only CATEGORY reads category and chip.
     */
    private enum View {CATEGORY, ACTIVE, KEYBINDS, CONFIGS}

    /**
     * The navigation state is static. A new instance therefore opens where the last one left off,
     * and the static show and expand methods can set it before any screen exists.
     */
    private static Category category = Category.FINDER;
    private static View view = View.CATEGORY;
    /** When set, replaces the list with this module's settings. */
    private static dev.vantage.core.Module page;
    /** Grid or list layout for the module list. */
    private static boolean grid;
    /** The sub-category filter chip, "" = all. */
    private static String chip = "";
    /** Open colour pickers persist across frames. */
    private static final Set<ColorSetting> COLOR_OPEN = new HashSet<>();
    /** Which scanner parts are unfolded on their page. */
    private static final Set<BoolSetting> PART_OPEN = new HashSet<>();

    /**
     * One clickable rectangle recorded while drawing. at() excludes the right and bottom edges, so
     * two adjacent rectangles never both match a point on their shared edge.
     */
    private record Hit(float x, float y, float w, float h, Click run) {
        boolean at(float mx, float my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Receives the mouse button index from the press event; the row handlers treat 1 as a right
     * click and 2 as a middle click.
     */
    private interface Click {
        void run(int button);
    }

    /**
     * Receives a 0..1 fraction along the track that beginDrag set up.
     */
    private interface Drag {
        void to(float pos);
    }

    /**
     * Receives raw virtual mouse coordinates, for the colour wheel where both axes matter.
     */
    private interface Drag2 {
        void to(float x, float y);
    }

    /**
     * Rebuilt every frame in draw order. click() walks it backwards, so the last-drawn rectangle
     * under the mouse wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Centre points of controls, keyed by a setting, a module or a string id. The map is cleared
     * each frame and read through spot().
     */
    private final Map<Object, float[]> spots = new HashMap<>();
    /**
     * Saved clip bounds for nested pushClip calls. clipTop and clipBottom start far outside any
     * window, so outside every clip hot() and hit() let everything through.
     */
    private final ArrayDeque<float[]> clips = new ArrayDeque<>();
    private float clipTop = -1e6f, clipBottom = 1e6f;
    private String search = "";
    /**
     * scroll is the target offset and shownScroll the eased offset used for drawing. maxScroll is
     * the content overflow measured in the last frame, and listScroll is the module list offset
     * that openPage saves for back().
     */
    private float scroll, shownScroll, maxScroll, listScroll;
    /**
     * Track and thumb geometry from the last scrollbar call, reused by barTo while the thumb is
     * dragged.
     */
    private float trackY, trackH, thumbH;
    /**
     * NaN means no scrollbar drag is in progress. method_25403 checks this before any other drag,
     * and method_25406 resets it.
     */
    private float barGrab = Float.NaN;       // scrollbar drag: grab offset inside the thumb
    /**
     * Mouse position in virtual units, set at the start of each frame and again by click().
     */
    private float mouseX, mouseY;
    /** Rebind capture: the module whose key is being taken. */
    private dev.vantage.core.Module listening;
    /** Right after a bind-capture key press, the char it also emits gets swallowed. */
    private long swallowCharUntil;
    /**
     * The text setting receiving typed characters, or null. Any mouse press clears it.
     */
    private TextSetting editing;
    /**
     * The number setting whose box is being typed into. The typed characters stay in numText until
     * commitNumber parses and applies them.
     */
    private Setting<?> numEditing;

    /**
     * Starts key capture for a module from outside the screen, the same state that a middle click
     * on a card sets.
     */
    public void testListen(dev.vantage.core.Module m) {
        listening = m;
    }

    /** Scroll-wheel areas of number sliders, and the number box being typed into. */
    private final List<Object[]> wheels = new ArrayList<>();
    private String numText = "";
    /**
     * method_25403 gives the scrollbar drag priority, then dragging2, then dragging; a mouse
     * release clears all three.
     */
    private Drag dragging;
    private Drag2 dragging2;
    /**
     * Left edge and width of the track that the current one-dimensional drag maps onto.
     */
    private float dragX, dragW;
    /**
     * A wall-clock time in milliseconds, used only to ignore characters typed in the first 150 ms.
     * The animation stamps use System.nanoTime instead.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * cfgName is the text of the configs name box. cfgRename holds the key of the config being
     * renamed, and cfgRenameText its edited name.
     */
    private String cfgName = "", cfgRename;
    /**
     * cfgMsg is the status line, shown for five seconds from cfgMsgAt. cfgArm names the
     * destructive action waiting for a second click, which stays valid for four seconds from
     * cfgArmAt.
     */
    private String cfgRenameText = "", cfgMsg, cfgArm;
    private long cfgMsgAt, cfgArmAt;
    private boolean cfgMsgBad;
    /**
     * Eased values keyed by any object: hover holds hover glow, onOff holds switch states, and
     * misc holds everything else. A key must be unique within its map, or two controls share one
     * animation.
     */
    private final Map<Object, Float> hover = new HashMap<>(), onOff = new HashMap<>(), misc = new HashMap<>();

    /**
     * These are System.nanoTime stamps. A zero openStart or closeStart means that phase hasn't
     * begun, and listAt is the start of the row entry stagger.
     */
    private long lastFrame;
    private long openStart, closeStart, listAt;
    /**
     * Seconds since the previous frame, capped at 0.1 so that a stall can't push every eased value
     * straight to its target in one step.
     */
    private float dt;
    /**
     * Set when the finished close is handed to field_22787.execute, so later frames don't queue
     * finish again.
     */
    private boolean closed;
    /** 1 = in from the right (opening a page), -1 = in from the left (going back), 0 = fade only. */
    private int slide;
    /**
     * The stagger index for enter(). It is reset to 0 each frame and advances once per row, drawn
     * or not.
     */
    private int seq;
    /**
     * Whether the last frame drew the footer strip. It is static and public so that code outside
     * the screen can read it.
     */
    public static boolean footerShown;
    /**
     * Footer help text from the hovered row, rebuilt each frame; the footer's prompts take
     * precedence over it.
     */
    private String help;
    /**
     * Tooltip text from a hovered info readout, drawn last so it lies above everything.
     */
    private String tip;

    /** Frames actually painted since open. */
    public int frames() {
        return drawnFrames;
    }

    /**
     * Incremented only after the closing check in method_25394, so frames skipped during the close
     * aren't counted.
     */
    private int drawnFrames;
    /** Per-module frame cost shown in the last frame. */
    public final Map<String, Double> lastMs = new HashMap<>();
    /** The HUD is hidden while this screen is up; restored on removal. */
    private boolean hudWas, hudHid;
    /** What a scanner module's bare count counts. */
    private static final Map<String, String> INFO_LABEL = Map.ofEntries(
            Map.entry("Storage ESP", "boxes"),          Map.entry("Search", "blocks"),
            Map.entry("Item ESP", "items"),             Map.entry("Hole ESP", "holes"),
            Map.entry("Base ESP", "groups"),            Map.entry("Shard Watch", "players"),
            Map.entry("Activated Spawners", "spawners"),Map.entry("Vanish Watch", "known"),
            Map.entry("Friends", "friends"),            Map.entry("Trail Finder", "trails"),
            Map.entry("Structures", "found"),           Map.entry("Entity Scan", "marked"),
            Map.entry("Palette Scan", "areas"),         Map.entry("Hidden Players", "signals"),
            Map.entry("Stash Finder", "stashes"),       Map.entry("Light Scan", "finds"),
            Map.entry("Base Finder", "places"),         Map.entry("Find Log", "finds"),
            Map.entry("Deep Leaks", "finds"),           Map.entry("Sky Fingerprint", "bases/hits"),
            Map.entry("New Chunks", "new/old"),         Map.entry("Seed Cracker", "found/needed"),
            Map.entry("Logout Spots", "spots"),         Map.entry("Anchor Finder", "found"),
            Map.entry("Seed Ores", "shown"));

    /**
     * Without a parent the menu draws as a fixed 900 by 600 window; see full().
     */
    public ClickGui() {
        this(null);
    }

    private final class_437 parent;

    /**
     * finish() hands the screen back to parent, and a non-null parent also switches the layout to
     * fullscreen.
     */
    public ClickGui(class_437 parent) {
        super(class_2561.method_43470("Vantage"));
        this.parent = parent;
    }

    /** Opens the client-settings page. */
    public static void showSettings() {
        // page becomes the ClickGuiModule instance, and category follows it so the sidebar and the
        // back crumb match. When that module isn't registered, page stays null and only view and
        // chip change.
        page = Modules.get(ClickGuiModule.class);
        if (page != null) category = page.category;
        view = View.CATEGORY;
        chip = "";
    }

    /** Hands the screen back to whatever opened this one. */
    private void finish() {
        // Called through field_22787.execute from the last closing frame, or directly from
        // method_25419 when no close animation runs.
        field_22787.method_1507(parent);
    }

    public static void openColor(ColorSetting c) {
        // The static set keeps the picker open across frames and instances until its swatch is
        // clicked again.
        COLOR_OPEN.add(c);
    }

    /** Opens one module's page. */
    public static void expand(dev.vantage.core.Module m) {
        // A null module clears the page but leaves view and category as they were.
        page = m;
        if (m != null) {
            category = m.category;
            view = View.CATEGORY;
        }
    }

    /** Opens the configs manager. */
    public static void showConfigs() {
        view = View.CONFIGS;
        page = null;
        chip = "";
    }

    public static void showActive() {
        view = View.ACTIVE;
        page = null;
        chip = "";
    }

    public static void show(Category c) {
        category = c;
        page = null;
        view = View.CATEGORY;
        chip = "";
    }

    /**
     * Returns the centre recorded in the last frame, or null when that control wasn't drawn then.
     */
    public float[] spot(Object key) {
        return spots.get(key);
    }

    public boolean settled() {
        // True once the open animation has finished, the entry stagger has had 450 ms since listAt
        // and the eased scroll has caught up with its target.
        return open() >= 1 && msSince(listAt) > 450 && scroll == shownScroll;
    }

    public boolean method_25421() {
        return false;
    }

    private ClickGuiModule gui() {
        // May return null. Callers then fall back to defaults: animations on, zoom 1, and the
        // footer shown outside beta.
        return Modules.get(ClickGuiModule.class);
    }

    private boolean animated() {
        ClickGuiModule m = gui();
        return m == null || m.animations.on();
    }

    private float W = WIN_W, H = WIN_H;

    /** Fullscreen layout when opened over another screen. */
    private boolean full() {
        // Opening over another screen fills the whole scaled area and drops the rounded corners.
        return parent != null;
    }

    /** Y of the first GENERAL row. */
    private static float genY() {
        // Places the GENERAL block below the Active row and one row per category, plus 24 units
        // for its label. With five categories that is 122 + 6 * 32 + 24 = 338.
        return NAV_Y + (Category.values().length + 1) * NAV_STEP + 24;
    }

    /**
     * The menu size setting as a multiplier; it reaches the drawing code through Ui.zoom.
     */
    private float zoom() {
        ClickGuiModule m = gui();
        return m == null ? 1 : m.size.f();
    }

    /** The menu's current scale factor, for mouse coordinates outside rendering. */
    private float scaleNow() {
        // Ui.zoom is set only around the Ui.scale() call and is put back to 1 in finally, as at
        // the end of method_25394. Input handlers thus get the drawing scale, and the zoom is
        // never left set.
        Ui.zoom = zoom();
        try {
            return Ui.scale();
        } finally {
            Ui.zoom = 1;
        }
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * Cubic ease-out, fast at first and slow at the end: t = 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float ease(float t) {
        float u = 1 - t;
        return 1 - u * u * u;
    }

    /** Milliseconds since a System.nanoTime() stamp. */
    private static float msSince(long nanos) {
        return (System.nanoTime() - nanos) / 1_000_000f;
    }

    /** Eases a stored value toward its target; snaps when animations are off. */
    private float anim(Map<Object, Float> map, Object key, float target, float rate) {
        // Exponential smoothing that doesn't depend on frame rate: each frame closes the fraction
        // 1 - exp(-rate * dt) of the gap. At rate 18 and 60 frames a second that is 1 - exp(-0.3),
        // about 26 percent per frame.
        if (!animated()) return target;
        Float now = map.get(key);
        // A key seen for the first time starts at its target, so a control appears already settled
        // instead of animating in from zero.
        if (now == null) {
            map.put(key, target);
            return target;
        }
        float v = now + (target - now) * (1 - (float) Math.exp(-rate * dt));
        // The snap makes values actually reach 0 or 1, which the callers' checks such as hv > 0
        // and on > 0 rely on to stop drawing glows and strips.
        if (Math.abs(target - v) < 0.002f) v = target;
        map.put(key, v);
        return v;
    }

    private float open() {
        // With no start stamp yet, the first frame hasn't run, so the window counts as fully
        // transparent.
        if (!animated()) return 1;
        if (openStart == 0L) return 0;
        float t = ease(clamp(msSince(openStart) / OPEN_MS));
        // Closing scales the eased open value down linearly: 60 ms into the 120 ms close gives t *
        // 0.5, and at 120 ms the result is 0, which triggers finish.
        return closeStart == 0L ? t : t * (1 - clamp(msSince(closeStart) / CLOSE_MS));
    }

    /** Staggered entry progress for the next drawn row. */
    private float enter() {
        // Each call takes the next index, capped at 14, and delays its row by 14 ms per index
        // before a 170 ms ease. Row 3 starts 42 ms after listAt, and every row from index 14 on
        // starts together at 196 ms. The counter advances even with animations off, so numbering
        // stays the same.
        int i = Math.min(seq++, 14);
        if (!animated()) return 1;
        return ease(clamp((msSince(listAt) - i * 14) / 170f));
    }

    /** Pages and tabs slide +1 (forward), -1 (back) or 0 (fade only). */
    private void go(int direction) {
        // Restarts the entry stagger and jumps to the top. Callers that want another offset, as
        // back() does, must set it after this call.
        slide = direction;
        listAt = System.nanoTime();
        shownScroll = 0;
        scroll = 0;
    }

    /** Opens a module's settings, remembering where the list was scrolled to. */
    private void openPage(dev.vantage.core.Module m) {
        // Saved before go(1) zeroes scroll, so back() can return to the same spot in the list.
        listScroll = scroll;
        page = m;
        go(1);
    }

    /** Back to the list at its remembered scroll. */
    private void back() {
        // Read before go(-1) clears the scroll, then written to both scroll fields so the list
        // reappears in place without easing.
        float was = listScroll;
        page = null;
        go(-1);
        scroll = shownScroll = was;
    }

    private void select(View v, Category c) {
        // Switching lists clears search and chip so the new list isn't filtered by the old ones. A
        // null c keeps the current category.
        view = v;
        if (c != null) category = c;
        page = null;
        search = "";
        chip = "";
        go(0);
    }

    public void method_25420(class_332 g, int mx, int my, float delta) {
        // Without field_22787.field_1687, method_57728 draws a backdrop with a tint over it. The
        // optional dim layer fades with open(), so it comes and goes with the window.
        if (field_22787.field_1687 == null) {
            method_57728(g, delta);
            g.method_25294(0, 0, field_22789, field_22790, 0x66050817);
        }
        ClickGuiModule m = gui();
        if (m != null && m.dimWorld.on()) {
            g.method_25294(0, 0, field_22789, field_22790,
                    Ui.fade(Modules.betaUnlocked() ? 0x90050817 : 0x58050817, open()));
        }
    }

    private boolean hot(float x, float y, float w, float h) {
        // The clip test keeps rows scrolled out of the list from glowing or setting help while the
        // mouse is over the header or footer.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
                && mouseY >= clipTop && mouseY < clipBottom; // clipped rows can't be hovered
    }

    private void hit(float x, float y, float w, float h, Click run) {
        // Hits clip to the current scissor so hidden rows can't take clicks.
        float top = Math.max(y, clipTop), bottom = Math.min(y + h, clipBottom);
        // Only the visible part is stored: a 54-high card starting 20 units above clipTop keeps
        // its lower 34 units, and a row wholly outside the clip is dropped.
        if (bottom > top) hits.add(new Hit(x, top, w, bottom - top, run));
    }

    /**
     * Intersects the new area with the current clip, so a nested clip (a part body inside the
     * list, a picker inside a part) can never widen it. The scissor call rounds the right and
     * bottom edges up to whole pixels. Every push must be matched by a popClip in the same frame.
     */
    private void pushClip(class_332 g, float x, float y, float w, float h) {
        clips.push(new float[]{clipTop, clipBottom});
        clipTop = Math.max(clipTop, y);
        clipBottom = Math.min(clipBottom, y + h);
        g.method_44379((int) x, (int) y, (int) Math.ceil(x + w), (int) Math.ceil(y + h));
    }

    private void popClip(class_332 g) {
        // Ends the scissor area first, then restores the bounds that pushClip saved, so hot() and
        // hit() follow the outer clip again.
        g.method_44380();
        float[] c = clips.pop();
        clipTop = c[0];
        clipBottom = c[1];
    }

    /** Everything runs in virtual coordinates scaled to the window; the mouse is divided down to match. */
    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The first frame stamps the open time; all animation timing comes from System.nanoTime,
        // not from the delta argument.
        long now = System.nanoTime();
        if (openStart == 0L) {
            openStart = now;
            listAt = now + 60_000_000L; // rows wait 60ms for the open fade
            lastFrame = now;
        }
        // Worked example: frames 16 ms apart give dt = 0.016, and a one-second hitch still counts
        // as 0.1.
        dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        float t = open();
        // Once the close fade reaches zero nothing more is drawn, and finish is queued through
        // field_22787.execute exactly once.
        if (closeStart != 0L && t <= 0) {
            if (!closed) {
                closed = true;
                field_22787.execute(this::finish);
            }
            return;
        }
        // Ui.zoom stays set for the whole frame and is reset in finally, so Ui.scale(), Ui.W() and
        // Ui.H() all see the menu size.
        Ui.zoom = zoom();
        float s = Ui.scale();
        mouseX = mx / s;
        mouseY = my / s;
        // Per-frame outputs are cleared before drawing. Afterwards hits, wheels, spots, help, tip
        // and lastMs describe only what this frame drew.
        hits.clear();
        wheels.clear();
        spots.clear();
        seq = 0;
        help = null;
        tip = null;
        lastMs.clear();
        ++drawnFrames;
        Ui.begin(g);
        // Ui.alpha fades everything with the open progress. Nested rows multiply their own entry
        // progress into it and put the old value back when done.
        Ui.alpha = t;
        try {
            W = full() ? Ui.W() : WIN_W;
            H = full() ? Ui.H() : WIN_H;
            // The window is centred and slides up 12 units as it opens, so at t = 0.5 it sits 6
            // units low.
            float x = (Ui.W() - W) / 2, y = (Ui.H() - H) / 2 + 12 * (1 - t), r = full() ? 0 : 14;
            Ui.rr(g, x, y, W, H, r, Ui.WIN, Ui.WIN_LINE);                      // window shell
            Ui.rr(g, x + 1, y + 1, SIDE - 1, H - 2, Math.max(0, r - 1), Ui.SIDE, 0); // sidebar column
            Ui.rect(g, x + SIDE - 14, y + 1, 14, H - 2, Ui.SIDE);               // square its right corners
            sidebar(g, x, y);
            Ui.vline(g, x + SIDE, y + 1, H - 2, Ui.WIN_LINE);                    // the rule between panes

            // The content column keeps a 24-unit margin on each side of the pane right of the
            // sidebar.
            float cx = x + SIDE + 24, cw = W - SIDE - 48;  // the content column
            ClickGuiModule m = gui();
            boolean beta = Modules.betaUnlocked();
            // The earlier value of field_22787.field_1690.field_1842 is captured only once,
            // guarded by hudHid, so later frames don't record the already changed value;
            // method_25432 puts it back.
            if (beta && field_22787.field_1687 != null) {
                if (!hudHid) {
                    hudWas = field_22787.field_1690.field_1842;
                    field_22787.field_1690.field_1842 = true;
                    hudHid = true;
                }
            }
            if (hudHid) VantageClient.screenFrame();
            // Any of these input modes shows a prompt in the footer instead of hover help.
            boolean prompt = listening != null || editing != null
                    || (view == View.CONFIGS && page == null
                    && (cfgRename != null || !cfgName.isEmpty()));
            // With beta unlocked the footer appears only for prompts. Otherwise it follows the
            // descriptions setting, and key capture always shows it. The list gives up FOOT units
            // at the bottom when the footer shows and 12 otherwise.
            boolean foot = beta ? prompt : (m == null || m.descriptions.on() || listening != null);
            float bottom = foot ? FOOT : 12;
            // The list starts below the header, whose height depends on its contents: 92 for a
            // module page, 140 for configs with the share bar, and 106 for lists with chips.
            float top = page != null ? 92 : view == View.CONFIGS ? 140 : 106;
            header(g, cx, y, cw);

            // shownScroll eases toward scroll at rate 10 and snaps when within 0.05 units. With
            // animations off the factor is 1, so it jumps.
            shownScroll += (scroll - shownScroll) * (animated() ? 1 - (float) Math.exp(-10 * dt) : 1);
            if (Math.abs(scroll - shownScroll) < 0.05f) shownScroll = scroll;

            float listH = H - top - bottom;
            pushClip(g, cx - 6, y + top, cw + 12, listH);
            // Each body method draws from a start shifted up by the eased scroll and returns its
            // bottom edge. Subtracting the start gives the content height.
            float end = page != null ? settingsPage(g, cx, y + top - shownScroll, cw)
                    : view == View.CONFIGS ? configList(g, cx, y + top - shownScroll, cw)
                    : moduleList(g, cx, y + top - shownScroll, cw);
            popClip(g);
            float content = end - (y + top - shownScroll);
            // maxScroll and the clamp use this frame's content, so content that shrinks, such as a
            // part folding, pulls scroll back in the same frame. 1000 units of content in a
            // 400-unit list give a maxScroll of 600.
            maxScroll = Math.max(0, content - listH);
            scroll = Math.min(scroll, maxScroll);

            // Drawn after the list, so its hit comes later in hits and wins over rows near the
            // right edge.
            scrollbar(g, x + W - 12, y + top, listH, content);
            if (foot) footer(g, cx, y + H - FOOT, cw);
            footerShown = foot;
            if (tip != null) tooltip(g, tip); // on top of everything
        } finally {
            // Reset in finally so a failing draw can't leave the global Ui state faded or zoomed
            // for other screens.
            Ui.alpha = 1;
            Ui.end(g);
            Ui.zoom = 1;
        }
    }

    /** Scrollbar on the window's right edge; the track is also the click/drag target. */
    private void scrollbar(class_332 g, float x, float y, float h, float content) {
        // The bar fades in only when there is something to scroll. While it is hidden the method
        // returns before registering its hit, so the track can't be clicked.
        float t = anim(misc, "bar", maxScroll > 0 ? 1 : 0, 12);
        trackY = y;
        trackH = h;
        if (t <= 0 || content <= 0) {
            thumbH = 0;
            return;
        }
        // The thumb's length is the visible share of the track, at least 24 units: a 400-unit
        // track over 1000 units of content gives 160.
        thumbH = Math.max(24, h * h / content);
        float at = maxScroll <= 0 ? 0 : shownScroll / maxScroll;
        // The thumb widens from 3 to 5 units while hovered or dragged.
        boolean over = hot(x - 6, y, 14, h) || !Float.isNaN(barGrab); // hovering or dragging
        float wide = anim(misc, "barW", over ? 1 : 0, 16);
        float ty = y + (h - thumbH) * clamp(at);
        float tw = 3 + 2 * wide;
        Ui.rr(g, x + 1.5f - tw / 2, ty, tw, thumbH, tw / 2,
                Ui.fade(Colors.mix(Ui.tone(0xFF343A66), Ui.tone(0xFF4A4F86), wide), t), 0);

        // A press inside the thumb keeps the grab offset where it was pressed; a press elsewhere
        // centres the thumb on the mouse. barTo then jumps there, and method_25403 keeps following
        // while the button is held.
        hit(x - 6, y, 14, h, b -> {
            // Uses the target scroll, not the eased one, so a press made mid-glide grabs the thumb
            // where it will settle.
            float cur = y + (h - thumbH) * clamp(maxScroll <= 0 ? 0 : scroll / maxScroll);
            barGrab = mouseY >= cur && mouseY < cur + thumbH ? mouseY - cur : thumbH / 2;
            barTo(mouseY);
        });
    }

    private void barTo(float my) {
        // Maps the thumb's top edge over the free track length to 0..maxScroll. With a 400 track,
        // a 160 thumb and a maxScroll of 600, a thumb top 120 units down gives 120 / 240 * 600 =
        // 300.
        float room = trackH - thumbH;
        if (room <= 0) return;
        scroll = Math.max(0, Math.min(maxScroll, (my - barGrab - trackY) / room * maxScroll));
    }

    private void tooltip(class_332 g, String t) {
        // Placed below and right of the mouse, and pushed left so it stays 8 units inside the
        // right edge.
        float w = Ui.width(t, 0.82f, false) + 16;
        float x = Math.min(mouseX + 14, Ui.W() - w - 8);
        float y = mouseY + 18;
        Ui.rr(g, x, y, w, 20, 6, Ui.GLASS, Ui.BORDER);
        Ui.text(g, t, x + 8, y + 6, 0xFFE8ECF4, 0.82f, false);
    }

    /** Restores the HUD when the screen goes away. */
    @Override
    public void method_25432() {
        // Runs when the screen is removed, whichever way it leaves, so the value saved in the
        // first frame always comes back.
        if (hudHid) {
            field_22787.field_1690.field_1842 = hudWas;
            hudHid = false;
        }
        super.method_25432();
    }

    /** A module's info readout with a noun for what it counts, when it's a bare count. */
    public static String infoTip(dev.vantage.core.Module m, String info) {
        // A bare count for Search such as "12" reads "12 blocks right now (Search)". A pair such
        // as "3/7" leaves out "right now". Anything else, or a module with no label, gives "name:
        // info".
        String label = INFO_LABEL.get(m.name);
        if (label != null && info.matches("\\d+")) {
            return info + " " + label + " right now (" + m.name + ")";
        }
        if (label != null && info.matches("\\d+/\\d+"))
            return info + " " + label + " (" + m.name + ")";
        return m.name + ": " + info;
    }

    private void footer(class_332 g, float x, float y, float w) {
        // The prompt for the active input mode wins over hover help; the text is fitted to the
        // column width.
        Ui.hline(g, x, y, w, Ui.WIN_LINE);
        boolean cfg = view == View.CONFIGS && page == null;
        String t = listening != null ? "Press a key for " + listening.name + "  ·  esc clears it"
                : editing != null ? "Typing " + editing.name + "  ·  enter or esc when done"
                : cfg && cfgRename != null ? "Typing a new name  ·  enter renames it, esc cancels"
                : cfg && !cfgName.isEmpty() ? "Enter saves " + (ConfigShare.pending != null ? "the import" : "everything as it is now")
                        + " as \"" + cfgName + "\"  ·  esc clears"
                : help;
        if (t == null) return;
        Ui.text(g, Ui.fit(t, w, 0.84f), x, y + 10, listening != null ? 0xFFE5C05C : 0xFFA3ACBE, 0.84f, false);
    }

    /** Left pane: brand, power switch, the MODULES nav and the GENERAL entries, with a pill under the selection. */
    private void sidebar(class_332 g, float x, float y) {
        // Two stacked chevrons, the lower one faded, make up the brand mark beside the name.
        Ui.chevron(g, x + 20, y + 20, 14, 3, Ui.ACCENT);
        Ui.chevron(g, x + 20, y + 20 + 6, 14, 3, Ui.fade(Ui.ACCENT, 0.45f));
        Ui.serif(g, "Vantage", x + 44, y + 13, 0xFFE8ECF4, 1.75f, false);
        Ui.text(g, RELEASE, x + 45, y + 38, 0xFF8A93A8, 0.66f, false);

        float nx = x + 10, nw = SIDE - 20;
        // The power switch sits above the nav at POWER_Y and spans the sidebar less 10 units each
        // side.
        power(g, nx, y + POWER_Y, nw);
        Ui.text(g, "MODULES", x + 20, y + NAV_Y - 16, 0xFF8A93A8, 0.68f, false);
        // The pill's target follows what is open. The settings page, Keybinds and Configs use
        // GENERAL rows 0 to 2; Active uses nav row 0, and a category uses its ordinal plus one.
        // Position, height and opacity are eased separately, so the pill glides between rows and
        // resizes between the 29 and 27 unit row heights.
        float targetY = y + (page instanceof ClickGuiModule ? genY()   // pill tracks whichever row is open
                : view == View.KEYBINDS ? genY() + GEN_STEP
                : view == View.CONFIGS ? genY() + 2 * GEN_STEP
                : NAV_Y + (view == View.ACTIVE ? 0 : category.ordinal() + 1) * NAV_STEP), targetH =
                page instanceof ClickGuiModule || view == View.KEYBINDS || view == View.CONFIGS ? GEN_H : NAV_H;
        // Pill fades out during search.
        boolean showPill = search.isEmpty() || page != null;
        float py = anim(misc, "pill", targetY, 20);
        float ph = anim(misc, "pillH", targetH, 20);
        float pa = anim(misc, "pillA", showPill ? 1 : 0, 16);
        if (pa > 0) Ui.rr(g, nx, py, nw, ph, 7, Ui.fade(Ui.SELECT, pa), 0);

        // Active counts only top-level modules (owner null) that are on, leaving out parts and the
        // menu module itself.
        long on = Modules.all().stream().filter(m -> m.owner == null && m.on() && !(m instanceof ClickGuiModule))
                .count();
        float ny = y + NAV_Y;
        navItem(g, "Active", on, "active", "active", view == View.ACTIVE && page == null && showPill,
                nx, ny, nw, NAV_H, () -> select(View.ACTIVE, null));
        for (Category c : Category.values()) {
            ny += NAV_STEP;
            // Category counts leave out only the menu module.
            long n = Modules.in(c).stream().filter(m -> !(m instanceof ClickGuiModule)).count();
            navItem(g, c.title, n, c, c.name().toLowerCase(Locale.ROOT),
                    view == View.CATEGORY && c == category && page == null && showPill,
                    nx, ny, nw, NAV_H, () -> select(View.CATEGORY, c));
        }
        Ui.text(g, "GENERAL", x + 20, y + genY() - 16, 0xFF8A93A8, 0.68f, false);
        float gy = y + genY();
        // Counts top-level modules that have a key; -1 means no key, as the capture handlers set
        // it.
        long keys = Modules.all().stream().filter(m -> m.owner == null && m.bind != -1).count();
        // Goes through openPage rather than select, so the list's scroll is remembered and the
        // page slides in from the right.
        navItem(g, GENERAL[0], 0, "settings", "settings", page instanceof ClickGuiModule, nx, gy,
                nw, GEN_H, () -> {
                    view = View.CATEGORY;
                    search = "";
                    openPage(gui());
                });
        navItem(g, GENERAL[1], keys, "keybinds", "keybinds", view == View.KEYBINDS && page == null,
                nx, gy + GEN_STEP, nw, GEN_H, () -> select(View.KEYBINDS, null));
        navItem(g, GENERAL[2], Profiles.count(), "configs", "configs",
                view == View.CONFIGS && page == null, nx, gy + 2 * GEN_STEP, nw, GEN_H, () -> {
                    // Leaving a rename or a pending confirmation behind when the configs page is
                    // reopened would keep stale prompts, so both are cleared first.
                    cfgRename = null;
                    cfgArm = null;
                    select(View.CONFIGS, null);
                });
        // Friends and Waypoints open their own screens and get this instance; the HUD layout
        // screen is given null.
        navItem(g, GENERAL[3], Friends.list().size(), "friends", "friends", false,
                nx, gy + 3 * GEN_STEP, nw, GEN_H, () -> field_22787.method_1507(new FriendsScreen(this)));
        navItem(g, GENERAL[4], 0, "waypoints", "waypoints", false,
                nx, gy + 4 * GEN_STEP, nw, GEN_H, () -> field_22787.method_1507(new WaypointScreen(this)));
        navItem(g, GENERAL[5], Config.PANELS.size(), "hudlayout", "render", false,
                nx, gy + 5 * GEN_STEP, nw, GEN_H, () -> field_22787.method_1507(new HudEditScreen(null)));
    }

    /** The master switch: pauses or resumes every module's output. */
    private void power(class_332 g, float x, float y, float w) {
        // The switch shows the inverse of the global pause.
        boolean on = !Modules.paused();
        float st = anim(onOff, "power", on ? 1 : 0, 14);
        float hv = anim(hover, "power", hot(x, y, w, POWER_H) ? 1 : 0, 18);
        // The off and on fills are each mixed by hover first, so hover and state animate
        // independently.
        int fill = Colors.mix(Colors.mix(0x30101522, 0x28FFFFFF, hv), Colors.mix(0x3A2A2860, 0x4A3A3880, hv), st);
        Ui.rr(g, x, y, w, POWER_H, 8, fill, Colors.mix(0xFF3A2E3A, Ui.tone(0xFF3B3786), st));
        int c = Colors.mix(0xFFE5C05C, 0xFFE8ECF4, st);
        // Power glyph: a ring with a bar through its top.
        Ui.rr(g, x + 13, y + 9, 12, 12, 6, 0, c);
        Ui.rect(g, x + 18.3f, y + 7, 1.5f, 6, Colors.mix(0xFF2A2A3A, Ui.tone(0xFF1D1C42), st));
        Ui.rect(g, x + 18.3f, y + 7.5f, 1.5f, 5.5f, c);

        Ui.text(g, on ? "Client on" : "Client off", x + 33, y + 10.5f, c, 1.02f, true);
        Ui.toggle(g, x + w - 38, y + 7.5f, st);
        spots.put("power", new float[]{x + w / 2, y + 15});

        // Flips the global pause and replays the list fade so that rows are redrawn with their new
        // states.
        hit(x, y, w, POWER_H, b -> {
            Modules.setPaused(!Modules.paused());
            go(0);
        });
    }

    /** One navigation row: hover tint, icon, label and an optional count. */
    private void navItem(class_332 g, String name, long count, Object key, String icon, boolean sel, float x, float y,
                         float w, float h, Runnable run) {
        // Hover glow is suppressed on the selected row. The same key animates both the hover and
        // onOff maps, so each row eases on its own.
        float hv = anim(hover, key, hot(x, y, w, h) && !sel ? 1 : 0, 18);
        float st = anim(onOff, key, sel ? 1 : 0, 18);
        if (hv > 0) Ui.rr(g, x, y, w, h, 7, Ui.fade(0x12FFFFFF, hv), 0);

        // Text brightens with whichever of selection and hover is stronger.
        int c = Colors.mix(0xFFA3ACBE, 0xFFE8ECF4, Math.max(st, hv));
        Icons.draw(g, icon, x + 12 + 2 * hv, y + (h - 13) / 2, 13, c);
        Ui.text(g, name, x + 33 + 2 * hv, y + (h - 9) / 2, c, 1.02f, false);
        if (count > 0
        ) Ui.right(g, String.valueOf(count), x + w - 11, y + (h - 9) / 2 + 0.5f,
                Colors.mix(0xFF8A93A8, Ui.TITLE, st), 0.82f, false);

        // Registered even when the count is zero, so every nav entry has a spot.
        spots.put(key, new float[]{x + w / 2, y + h / 2});
        hit(x, y, w, h, b -> run.run());
    }

    /** Serif italic title plus a plain remainder on the same baseline. */
    private void headline(class_332 g, String italic, String rest, float x, float y) {
        // Ui.serif returns the drawn width, which places the plain remainder 5 units after it.
        float w = Ui.serif(g, italic, x, y, Ui.TITLE, 1.95f, true);
        if (!rest.isEmpty()
        ) Ui.serif(g, rest, x + w + 5, y, 0xFFE8ECF4, 1.95f, false);
    }

    /** Header: a module page gets a back crumb, name and description; the list gets title, search and filters. */
    private void header(class_332 g, float x, float y, float w) {
        if (page != null) {
            boolean general = page instanceof ClickGuiModule;
            // The crumb names where back() leads. back() keeps view, so a page opened from
            // Keybinds returns there; the menu's own settings say Back, and other pages name their
            // category.
            String crumb = view == View.KEYBINDS ? "Keybinds" : general ? "Back" : page.category.title;
            float bw = Ui.width(crumb, 0.86f, false) + 30;
            float hv = anim(hover, "back", hot(x, y + 14, bw, 20) ? 1 : 0, 18);
            Ui.rr(g, x, y + 14, bw, 20, 10, Colors.mix(0x30101522, 0x28FFFFFF, hv), Ui.tone(0xFF262A52));
            int bc = Colors.mix(0xFFA3ACBE, 0xFFE8ECF4, hv);
            Ui.chevron(g, x + 10 - 2 * hv, y + 20, 8, 2, bc);
            Ui.text(g, crumb, x + 20, y + 20, bc, 0.86f, false);
            // The crumb's hit calls back(), which restores the list's saved scroll.
            hit(x, y + 14, bw, 20, b -> back());

            float nameW = Ui.serif(g, general ? "Settings" : page.name, x, y + 38, 0xFFE8ECF4, 2f,
                    false);
            betaTag(g, page, x + nameW + 10, y + 46);
            Ui.text(g,
                    Ui.fit(general
                            ? "The menu key, the look, updates and sharing"
                            : page.description, w - 60, 0.84f),
                    x, y + 68, 0xFF8A93A8, 0.84f, false);
            // The menu module gets no master switch here, matching its cards, which have no
            // toggle.
            if (!(page instanceof ClickGuiModule)) {
                // The module's own master switch, pinned to the header.
                dev.vantage.core.Module m = page;
                Ui.toggle(g, x + w - 30, y + 46, anim(onOff, m, m.on() ? 1 : 0, 16));
                spots.put("master", new float[]{x + w - 15, y + 53});
                // The hit is a few units larger than the drawn toggle on each side, to make it
                // easier to click.
                hit(x + w - 34, y + 42, 38, 23, b -> m.toggle());
            }
            return;
        }
        if (view == View.CONFIGS) {
            configsHeader(g, x, y, w);
            return;
        }

        // shown() gives the same list moduleList will draw, so the count line always matches the
        // rows.
        List<dev.vantage.core.Module> mods = shown();
        if (!search.isEmpty()
        ) {
            headline(g, "Search", "results", x, y + 20);
        } else if (view == View.ACTIVE) {
            headline(g, "Active", "modules", x, y + 20);
        } else if (view == View.KEYBINDS) {
            headline(g, "Keybinds", "", x, y + 20);
        } else {
            headline(g, category.title, "Modules", x, y + 20);
        }
        long on = mods.stream().filter(dev.vantage.core.Module::on).count();
        // A search reports hits, Keybinds reports keys, and other lists report totals and how many
        // are enabled.
        String count = !search.isEmpty() ? mods.size() + " found"
                : view == View.KEYBINDS ? mods.size() + " keys"
                : mods.size()
                        + " modules  ·  " + on + " enabled";
        Ui.text(g, count, x + 1, y + 52, 0xFF8A93A8, 0.84f, false);

        // Search box on the right.
        float sw = 220, sx = x + w - sw;
        // The box outline turns to the accent once anything has been typed; typing itself goes
        // through method_25400, not a click on the box.
        float focus = anim(misc, "search", search.isEmpty() ? 0 : 1, 16);
        Ui.rr(g, sx, y + 23, sw, 28, 14, 0x40101522, Colors.mix(Ui.tone(0xFF262A52), Ui.ACCENT, focus));
        int glass = Colors.mix(0xFF8A93A8, 0xFFE8ECF4, focus);
        Icons.draw(g, "finder", sx + 11, y + 30.5f, 13, glass);
        // The caret blinks on 500 ms phases of the wall clock.
        boolean caret = !search.isEmpty() && (System.currentTimeMillis() / 500) % 2 == 0;
        Ui.text(g, search.isEmpty() ? "Search modules" : search + (caret ? "_" : ""), sx + 30, y + 32,
                search.isEmpty() ? 0xFF8A93A8 : 0xFFE8ECF4, 0.94f, false);

        float ry = y + 73; // the row under the headline: sub-category chips + layout toggles
        // Chips show only in a category list without search; a search ignores the chip filter
        // anyway.
        if (view == View.CATEGORY && search.isEmpty()) {
            List<String> secs = sections();
            if (secs.size() > 1) { // a single-group category gets no chips
                float cx = x;
                cx = chipAt(g, "All", "", cx, ry);
                for (String s : secs) cx = chipAt(g, s, s, cx, ry);
            }
        }
        // Both buttons sit right-aligned on the chip row, 24 units apart.
        viewButton(g, x + w - 46, ry, false); // layout: list
        viewButton(g, x + w - 22, ry, true);  // layout: grid
    }

    /** A sub-category filter chip. Returns the next chip's x. */
    private float chipAt(class_332 g, String label, String key, float x, float y) {
        // The key, not the label, decides selection: "All" uses the empty key, which is also the
        // no-filter value.
        boolean sel = chip.equals(key);
        float st = anim(onOff, "chip" + key, sel ? 1 : 0, 18);
        float hv = anim(hover, "chip" + key, hot(x, y, 10, 20) ? 1 : 0, 18);
        // The chip's width comes from its label, and the returned x adds a 6-unit gap for the next
        // chip.
        float w = Ui.width(label, 0.84f, false) + 20;
        hv = anim(hover, "chip" + key, hot(x, y, w, 20) ? 1 : 0, 18);
        Ui.rr(g, x, y, w, 20, 10, Colors.mix(Colors.mix(0x30101522, 0x28FFFFFF, hv), Ui.SELECT, st),
                Colors.mix(Ui.tone(0xFF262A52), Ui.tone(0xFF3B3786), st));
        Ui.text(g, label, x + 10, y + 6, Colors.mix(0xFFA3ACBE, 0xFFE8ECF4, Math.max(st, hv)), 0.84f, false);
        // Clicking the selected chip clears the filter back to All; clicking another chip selects
        // it.
        hit(x, y, w, 20, b -> {
            chip = sel ? "" : key;
            go(0);
        });
        return x + w + 6;
    }

    /** Grid/list layout toggle button. */
    private void viewButton(class_332 g, float x, float y, boolean isGrid) {
        // grid is static, so the chosen layout stays for later openings.
        boolean sel = grid == isGrid;
        String key = isGrid ? "viewGrid" : "viewList";
        float st = anim(onOff, key, sel ? 1 : 0, 18);
        float hv = anim(hover, key, hot(x, y, 20, 20) ? 1 : 0, 18);
        Ui.rr(g, x, y, 20, 20, 6, Colors.mix(Ui.fade(0x28FFFFFF, hv), Ui.SELECT, st), 0);
        int c = Colors.mix(0xFF8A93A8, 0xFFE8ECF4, Math.max(st, hv));
        // The grid icon is a 2 by 2 set of squares and the list icon three bars.
        if (isGrid) {
            for (int i = 0; i < 2; i++)
                for (int j = 0; j < 2; j++)
                    Ui.rr(g, x + 5 + i * 5.5f, y + 5 + j * 5.5f, 4.5f, 4.5f, 1.2f, c, 0);
        } else {
            for (int i = 0; i < 3; i++)
                Ui.rr(g, x + 5, y + 5.5f + i * 3.8f, 10, 1.8f, 0.9f, c, 0);
        }
        spots.put(key, new float[]{x + 10, y + 10});
        hit(x, y, 20, 20, b -> {
            grid = isGrid;
            go(0);
        });
    }

    /** Order of the groups within a category; unlisted groups sort after these. */
    private static final String[] GROUP_ORDER = {"Camera", "Hands", "World", "Combat", "Movement", "Hand", "Screen", "Companion", "Effects", "HUD"};
    /** Group overrides by module name. */
    private static final Map<String, String> GROUPS = Map.ofEntries(
            Map.entry("Freelook", "Camera"),
            Map.entry("Hand View", "Hands"),
            Map.entry("Atmosphere", "World"),
            Map.entry("Time Changer", "World"),
            Map.entry("Block Outline", "World"),
            Map.entry("Dig Burst", "World"),
            Map.entry("Loot Sparkle", "World"),
            Map.entry("Find Pulse", "World"),
            Map.entry("Hit Colour", "Combat"),
            Map.entry("Hit Particles", "Combat"),
            Map.entry("Totem Spirit", "Combat"),
            Map.entry("Blade Trail", "Combat"),
            Map.entry("Damage Numbers", "Combat"),
            Map.entry("Kill Effect", "Combat"),
            Map.entry("Jump Circles", "Movement"),
            Map.entry("Footprints", "Movement"),
            Map.entry("Landing Ring", "Movement"),
            Map.entry("3D Hand", "Hand"),
            Map.entry("Hand Aura", "Hand"),
            Map.entry("Swing Animation", "Hand"),
            Map.entry("Custom Glint", "Hand"),
            Map.entry("Crosshair", "Screen"),
            Map.entry("Low Health Warning", "Screen"),
            Map.entry("Colour Grading", "Screen"),
            Map.entry("Color Grading", "Screen"),
            Map.entry("Motion Blur", "Screen"),
            Map.entry("Zoom", "Screen"),
            Map.entry("Custom FOV", "Screen"),
            Map.entry("Pay Pop", "Screen"),
            Map.entry("Orbs", "Companion"),
            Map.entry("Pet", "Companion"));
    /**
     * The section name for favourites. sectionOf returns it, so moduleList gives the favourites
     * block its own title.
     */
    private static final String FAV = "Favourites";

    /** A module's group: the GROUPS override, else its own group. */
    public static String groupOf(dev.vantage.core.Module m) {
        // A GROUPS entry wins over the module's own group. A null group becomes the empty string,
        // which means no group.
        String g = GROUPS.get(m.name);
        return g != null ? g : m.group == null ? "" : m.group;
    }

    /**
     * Sort key for a module's group: its index in GROUP_ORDER, 50 for a group not listed there,
     * and 99 for none. World sorts at 2, before any unlisted group, and modules without a group
     * come last.
     */
    private static int groupOrder(dev.vantage.core.Module m) {
        String g = groupOf(m);
        for (int i = 0; i < GROUP_ORDER.length; i++)
            if (GROUP_ORDER[i].equals(g)) return i;
        return g.isEmpty() ? 99 : 50; // unknown group sorts mid; no group sorts last
    }

    /** How many groups a category's modules fall into. */
    public static int groupsIn(Category c) {
        // Counts distinct groups, skipping modules with none.
        Set<String> out = new HashSet<>();
        for (dev.vantage.core.Module m : Modules.in(c)) if (!groupOf(m).isEmpty()) out.add(groupOf(m));
        return out.size();
    }

    /** The group names in the current category, in display order. */
    private List<String> sections() {
        // Stream.sorted is stable, so modules keep their Modules.in order within a group, and the
        // first module of each group fixes the chip order.
        List<String> out = new ArrayList<>();
        for (dev.vantage.core.Module m : Modules.in(category).stream()
                .sorted(Comparator.comparingInt(ClickGui::groupOrder)).toList()) {
            String gr = groupOf(m);
            if (!gr.isEmpty() && !out.contains(gr)) out.add(gr);
        }
        return out;
    }

    /** Whether a module shows in the Active view: on, or running a part by hand. */
    public static boolean activeRow(dev.vantage.core.Module m) {
        // Parts (owner set) and the menu module never get their own row here; a module counts when
        // it is on or has a part running by hand.
        return m.owner == null && (m.on() || m.hasHandRunning()) && !(m instanceof ClickGuiModule);
    }

    /** The list's contents for the current view and search. */
    private List<dev.vantage.core.Module> shown() {
        if (!search.isEmpty()) {
            // A search also matches a module through its parts.
            String q = search.toLowerCase(Locale.ROOT);
            // A search spans every top-level module, whatever the view and category. The query
            // matches a module's name or description case-insensitively, or any visible part's
            // switch name, or the part module's own name or description.
            return Modules.all().stream()
                    .filter(m -> m.owner == null && (matches(m, q)
                            || m.visibleParts().stream().anyMatch(p ->
                            p.toggle().name.toLowerCase(Locale.ROOT).contains(q)
                                    || matches(p.module(), q))))
                    .toList();
        }
        // The favourites list is taken from all modules, so a favourite that is off still leads
        // the Active view.
        if (view == View.ACTIVE)
            return withFavourites(Modules.all().stream()
                            .filter(ClickGui::activeRow).toList(),
                    Modules.all().stream().filter(m -> m.owner == null && Favourites.is(m)
                            && !(m instanceof ClickGuiModule)).toList());
        // Keybinds shows every top-level module that has a key, in Modules.all() order, with no
        // favourites block.
        if (view == View.KEYBINDS)
            return Modules.all().stream().filter(m -> m.owner == null && m.bind != -1).toList();
        // A category list is sorted by group, then narrowed by the chip, and its favourites are
        // moved to the front.
        List<dev.vantage.core.Module> list = Modules.in(category).stream()
                .sorted(Comparator.comparingInt(ClickGui::groupOrder)).toList();
        if (!chip.isEmpty()) list = list.stream().filter(m -> groupOf(m).equals(chip)).toList();
        return withFavourites(list, list.stream().filter(Favourites::is).toList());
    }

    /** Favourites first, then the rest without them. */
    private static List<dev.vantage.core.Module> withFavourites(List<dev.vantage.core.Module> rest,
                                                                List<dev.vantage.core.Module> favs) {
        // Favourites keep their own order at the head. Each remaining module is added only if it
        // isn't among the favourites, so nothing shows twice. With no favourites the list is
        // returned as it is.
        if (favs.isEmpty()) return rest;
        List<dev.vantage.core.Module> out = new ArrayList<>(favs);
        for (dev.vantage.core.Module m : rest) if (!favs.contains(m)) out.add(m);
        return out;
    }

    /** Is this module shown under the Favourites section? */
    public boolean inFavourites(dev.vantage.core.Module m) {
        // Public so that code outside the screen can ask how a module is being grouped.
        return FAV.equals(sectionOf(m));
    }

    private static boolean matches(dev.vantage.core.Module m, String q) {
        return m.name.toLowerCase(Locale.ROOT).contains(q)
                || m.description.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * moduleList starts a new titled section whenever this value changes between consecutive rows,
     * so the list's order and these names must agree.
     */
    private String sectionOf(dev.vantage.core.Module m) {
        // Search lays out flat.
        if (!search.isEmpty()) return "";
        if (view == View.ACTIVE || view == View.CATEGORY) {
            if (Favourites.is(m) && !(m instanceof ClickGuiModule)) return FAV;
        }
        // Outside the favourites, the category view groups by groupOf, while the Active and
        // Keybinds views group by category title.
        return view == View.CATEGORY ? groupOf(m) : m.category.title;
    }

    /** The module list, as cards or as a two-column grid, with section titles between groups. */
    private float moduleList(class_332 g, float x, float y, float w) {
        // Builds the list once per frame; header calls shown() separately for its count.
        List<dev.vantage.core.Module> list = shown();
        if (list.isEmpty()) {
            float a = Ui.alpha;
            // The empty message takes a stagger slot too, so it fades in like a row.
            Ui.alpha = a * enter();
            Ui.text(g,
                    view == View.ACTIVE ? "Nothing on yet" : view == View.KEYBINDS
                            ? "No keys set. Middle click a module to give it one"
                            : "No module with that name",
                    x, y + 12, 0xFF8A93A8, 1, false);
            Ui.alpha = a;
            return y + 30;
        }
        // Titles appear when the list spans more than one section or includes any favourite. A
        // category whose modules all share one group and has no favourites gets none.
        boolean titles = list.stream().map(this::sectionOf).distinct().count() > 1
                || list.stream().anyMatch(mod -> FAV.equals(sectionOf(mod)));
        // Two grid columns split the width with a 10-unit gap between them.
        float cw = (w - 10) / 2, ry = y;
        int col = 0;
        String last = null;
        for (dev.vantage.core.Module m : list) {
            String sec = sectionOf(m);

            // In grid mode a section that starts after a half-filled row first moves down one row.
            // An odd group of three thus leaves its last cell empty, and the next title starts on
            // a fresh row.
            if (titles && !sec.equals(last)) {
                // A new section always starts on a fresh row.
                if (col == 1) {
                    ry += ROW;
                    col = 0;
                }
                // Sections after the first get 6 extra units of space, and each title takes 26.
                if (last != null) ry += 6;
                sectionTitle(g, sec, x, ry, w);
                ry += 26;
            }
            last = sec;
            // col alternates 0 and 1, and ry moves down one ROW only after the right-hand cell is
            // filled.
            if (grid) {
                moduleRow(g, m, x + col * (cw + 10), ry, cw);
                if (col == 1) {
                    ry += ROW;
                    col = 0;
                } else col = 1;
            } else {
                // The list layout draws full-width cards instead of two half-width rows.
                card(g, m, x, ry, w);
                ry += CARD + CGAP;
            }
        }
        // Close a dangling half row.
        return ry + ((col == 1) ? ROW : 0) + 2;
    }

    /** A section title and a hairline. */
    private void sectionTitle(class_332 g, String name, float x, float y, float w) {
        // Takes a stagger slot through enter() and puts Ui.alpha back afterwards, so it fades in
        // with the rows around it.
        float a = Ui.alpha;
        float t = enter();
        Ui.alpha = a * t;
        String up = name.toUpperCase(Locale.ROOT);
        Ui.text(g, up, x + 2, y + 7, 0xFF8A93A8, 0.76f, false);
        // The hairline starts 10 units after the title text and runs to the right end of the row.
        Ui.hline(g, x + Ui.width(up, 0.76f, false) + 10, y + 10, w - Ui.width(up, 0.76f, false) - 10,
                Ui.WIN_LINE);
        Ui.alpha = a;
    }

    /** Inline key chip. Returns its width. */
    private float keyChip(class_332 g, int bind, float x, float y) {
        // Returns the chip width so that callers can place what follows 6 units after it.
        String k = Keys.name(bind);
        float kw = Ui.width(k, 0.72f, false) + 8;
        Ui.rr(g, x, y, kw, 12, 3, 0x1CFFFFFF, 0x30FFFFFF);

        Ui.text(g, k, x + 4, y + 3, 0xFFA3ACBE, 0.72f, false);
        return kw;
    }

    /** "BETA" tag for beta modules. Returns the width it took, 0 when none. */
    private float betaTag(class_332 g, dev.vantage.core.Module m, float x, float y) {
        // Returns the tag width plus a 6-unit gap, or 0, so the caller can add it to its x without
        // a check.
        if (!m.isBeta()) return 0;
        float tw = Ui.width("BETA", 0.66f, false) + 10;
        Ui.rr(g, x, y, tw, 12, 6, Ui.fade(Ui.ACCENT, 0.18f), Ui.fade(Ui.ACCENT, 0.7f));
        Ui.text(g, "BETA", x + 5, y + 3, Ui.ACCENT, 0.66f, false);
        spots.put("beta:" + m.name, new float[]{x + tw / 2, y + 6});
        return tw + 6;
    }

    /**
     * One list-view module card. enter(), the hover and on animations and the spot are updated
     * before the visibility test, so off-screen cards keep the stagger order and a spot. Only the
     * drawing and the hits are skipped for them.
     */
    private void card(class_332 g, dev.vantage.core.Module m, float x, float y, float w) {
        float t = enter();
        float a = Ui.alpha;

        boolean always = m instanceof ClickGuiModule; // the menu module has no switch
        // The test uses the real row position, not the slid one, so the entry animation can't hide
        // a row that sits in view.
        boolean visible = y + CARD > clipTop && y < clipBottom;
        boolean over = hot(x, y, w, CARD);
        float hv = anim(hover, m, over ? 1 : 0, 18);

        float on = anim(onOff, m, m.on() || always ? 1 : 0, 16);
        // With beta unlocked the footer shows only prompts, so the card sets no help.
        if (over) help = Modules.betaUnlocked() ? null : m.description;
        spots.put(m, new float[]{x + 40, y + CARD / 2f});
        if (!visible) return;

        // Entry offsets: with slide 1 and t = 0.5 the card is drawn 6 units right of its place;
        // with slide 0 it rises from 4 units low instead.
        float dx = 12 * slide * (1 - t), dy = slide == 0 ? 8 * (1 - t) : 0;
        float px = x + dx, py = y + dy;

        Ui.alpha = a * t;
        // Hover and on are mixed independently, giving four corner colours that blend smoothly.
        int bg = Colors.mix(Colors.mix(Ui.CARD, Ui.tone(0xF0191838), hv), Colors.mix(Ui.tone(0xF01B1A42), Ui.tone(0xF0201E4C), hv), on);
        Ui.rr(g, px, py, w, CARD, 8, bg, Colors.mix(Ui.CARD_LINE, Ui.tone(0xFF3B3786), on));
        if (on > 0) Ui.rr(g, px + 1.5f, py + 12, 3, CARD - 24, 1.5f, Ui.fade(Ui.ACCENT, on), 0); // enabled strip

        // The chevron sits 60 units in from the right, leaving room for the toggle; with no toggle
        // on the menu module it moves to 24.
        float arrowX = px + w - (always ? 24 : 60);
        float tx = px + 18;
        Ui.text(g, m.name, tx, py + 12, Colors.mix(0xFFD6DAEC, 0xFFE8ECF4, Math.max(on, hv)), 1.12f, true);
        tx += Ui.width(m.name, 1.12f, true) + 8;
        tx += betaTag(g, m, tx, py + 12);
        if (m.bind != -1) tx += keyChip(g, m.bind, tx, py + 12) + 6;
        String info = m.info();
        boolean beta = Modules.betaUnlocked();
        // The star's reserved width: none on the menu module, since it has no star, and more in
        // beta for the larger glyph.
        float starGap = always ? 0 : beta ? 34 : 20;
        if (info != null) {
            // The readout is fitted between the name block and the star and drawn right-aligned
            // against the star's gap.
            String shown = Ui.fit(info, arrowX - tx - 10 - starGap, 0.82f);
            Ui.right(g, shown, arrowX - 10 - starGap, py + 14, 0xFF8A93A8, 0.82f, false);
            if (beta) {
                // A bare count gets the noun for what it counts underneath.
                String lab = INFO_LABEL.get(m.name);
                if (lab != null && info.matches("[0-9/]+")) {
                    Ui.right(g, lab, arrowX - 10 - starGap, py + 26, 0xFF8A93A8, 0.6f, false);
                }
                float iw = Ui.width(shown, 0.82f, false);
                // Hovering the readout, with 4 units of slack each side, replaces the footer help
                // with the tooltip from infoTip.
                if (hot(arrowX - 10 - starGap - iw - 4, py + 8, iw + 8, 24)) {
                    tip = infoTip(m, info);
                    help = null;
                    spots.put("info:" + m.name, new float[]{arrowX - 10 - starGap - iw / 2,
                            py + 18});
                }
            }
        }
        // Frame cost column, Active view only.
        FrameBudget fb = Modules.get(FrameBudget.class);

        // The cost column shows only in the Active view with beta unlocked, while FrameBudget and
        // its column setting are both on.
        if (beta && !always && view == View.ACTIVE && fb != null && fb.on() && fb.column.on()) {
            double ms = Perf.msFor(m.name);

            // A module's cost includes the measured time of each of its parts, so a host reports
            // what its whole group spends.
            for (dev.vantage.core.Module.Part pt : m.parts) ms += Perf.msFor(pt.module().name);

            String mt = String.format(Locale.ROOT, "%.2f ms", ms);
            // The cost sits left of the info readout, using the same fitted width plus 16 units,
            // so the two never overlap.
            float iw = info == null ? 0
                    : Ui.width(Ui.fit(info, arrowX - tx - 10 - starGap, 0.82f), 0.82f, false) + 16;
            Ui.right(g, mt, arrowX - 10 - starGap - iw, py + 14,
                    ms >= 1 ? 0xFFE5C05C : 0xFF8A93A8, 0.82f, false);
            spots.put("ms:" + m.name, new float[]{arrowX - 10 - starGap - iw - 20, py + 18});
            // lastMs is public and cleared at the start of each frame, so it holds exactly the
            // costs drawn this frame.
            lastMs.put(m.name, ms);
        }
        Ui.text(g, Ui.fit(m.description, arrowX - px - 30, 0.82f), px + 18, py + 32,
                Colors.mix(0xFF8A93A8, 0xFFA3ACBE, hv), 0.82f, false);
        // The star is drawn 22 units left of the chevron in beta and 12 otherwise, matching the
        // gap reserved above.
        if (!always) star(g, m, arrowX - (beta ? 22 : 12), py + 17, hv);
        Ui.chevron(g, arrowX + 2 * hv, py + CARD / 2f - 5, 10, 0, Colors.mix(0xFF8A93A8, 0xFFE8ECF4, hv));
        if (!always) Ui.toggle(g, px + w - 42, py + CARD / 2f - 7.5f, on);
        Ui.alpha = a;
        // The handler reads mouseX at click time, which click() has set. The band from w - 66 to w
        // - 46 covers the chevron drawn 60 units from the right edge.
        hit(x, y, w, CARD, b -> {
            // Middle click binds, right click or the arrow opens the page, left click toggles.
            boolean arrow = mouseX >= x + w - 66 && mouseX < x + w - 46;
            if (b == 2) listening = m;
            else if (b == 1 || arrow || always) openPage(m);
            else m.toggle();
        });
        // Registered after the card's hit, so within the star's column click() runs the star and
        // the card's toggle doesn't fire.
        if (!always) starHit(m, arrowX - (beta ? 22 : 12), y, CARD);
    }

    /** Favourite star glyph. */
    private void star(class_332 g, dev.vantage.core.Module m, float cx, float cy, float hv) {
        // The star is drawn gold when set and as a faint outline otherwise, brightening with the
        // row's hover or the star's own.
        boolean fav = Favourites.is(m);
        float over = anim(misc, "star:" + m.name, hot(cx - 9, cy - 12, 18, 24) ? 1 : 0, 18);
        boolean beta = Modules.betaUnlocked();
        int col = fav ? Colors.mix(0xFFE5C05C, 0xFFFFE9A0, over)
                : Ui.fade(Colors.mix(beta ? 0xFFA3ACBE : 0xFF8A93A8, 0xFFE5C05C, over
        ), (beta ? 0.7f : 0.35f) + 0.3f * Math.max(hv, over));

        // The ★ and ☆ characters are drawn as text, centred on the given point.
        Ui.center(g, fav ? "★" : "☆", cx, cy - 7, col, beta ? 1.65f : 1.5f, false);
        spots.put("star:" + m.name, new float[]{cx, cy});
    }

    /** The star's click area, the full height of its row. */
    private void starHit(dev.vantage.core.Module m, float cx, float y, float h) {
        // The hit spans the full row height so the star is easy to reach, and it toggles the
        // favourite without opening or switching the module.
        hit(cx - 9, y, 18, h, b -> Favourites.toggle(m));
    }

    /**
     * The grid-layout version of a card. It has the same stagger, visibility and hit rules as
     * card(), with a slimmer layout and the info readout drawn inline after the name.
     */
    private void moduleRow(class_332 g, dev.vantage.core.Module m, float x, float y, float w) {
        float t = enter();
        float a = Ui.alpha;

        boolean always = m instanceof ClickGuiModule;
        boolean visible = y + ROW > clipTop && y < clipBottom;

        // 4 units of each ROW are left as the gap between grid rows.
        float h = ROW - 4;
        boolean over = hot(x, y, w, h);
        float hv = anim(hover, m, over ? 1 : 0, 18);

        float on = anim(onOff, m, m.on() || always ? 1 : 0, 16);
        if (over) help = m.description;
        spots.put(m, new float[]{x + 40, y + h / 2f});
        if (!visible) return;

        float dx = 12 * slide * (1 - t), dy = slide == 0 ? 8 * (1 - t) : 0;
        float px = x + dx, py = y + dy;

        Ui.alpha = a * t;
        Ui.rr(g, px, py, w, h, 7, Colors.mix(Colors.mix(Ui.CARD, Ui.tone(0xF0191838), hv), Ui.tone(0xF01B1A42), on),
                Colors.mix(Ui.CARD_LINE, Ui.tone(0xFF3B3786), on));
        if (on > 0) Ui.rr(g, px + 1.5f, py + 9, 3, h - 18, 1.5f, Ui.fade(Ui.ACCENT, on), 0);
        Ui.text(g, m.name, px + 13, py + 12, Colors.mix(0xFFD6DAEC, 0xFFE8ECF4, Math.max(on, hv)), 1.02f, true);
        float tx = px + 13 + Ui.width(m.name, 1.02f, true) + 7;
        tx += betaTag(g, m, tx, py + 10);
        if (m.bind != -1) tx += keyChip(g, m.bind, tx, py + 10) + 6;
        // In the narrower grid cell the chevron sits 54 units in from the right edge.
        float arrowX = px + w - (always ? 16 : 54);
        String info = m.info();
        if (info != null)
            Ui.text(g, Ui.fit(info, arrowX - tx - 4 - (always ? 0 : 18), 0.8f), tx, py + 13,
                    0xFF8A93A8, 0.8f, false);
        if (!always) star(g, m, arrowX - 9, py + h / 2f, hv);
        // The chevron shows on hover, always for the menu module.
        if (always || hv > 0) {
            // The chevron appears on hover only, except on the menu module, where it is the whole
            // point of the row.
            Ui.chevron(g, arrowX + 3 * hv, py + h / 2f - 5, 10, 0, Ui.fade(0xFFA3ACBE, always ? 1 : hv));
        }
        if (!always) Ui.toggle(g, px + w - 38, py + h / 2f - 7.5f, on);
        Ui.alpha = a;

        hit(x, y, w, h, b -> {
            // This arrow band, from w - 60 to w - 42, covers the chevron drawn 54 units in from
            // the right edge.
            boolean arrow = mouseX >= x + w - 60 && mouseX < x + w - 42;
            if (b == 2) listening = m;     // see card()
            else if (b == 1 || arrow || always) openPage(m);
            else m.toggle();
        });
        if (!always) starHit(m, arrowX - 9, y, h);
    }

    /** Part toggles are drawn as part cards, not as setting rows. */
    private boolean ownSwitch(dev.vantage.core.Module m, Setting<?> s) {
        // Compares by identity with each part's switch setting, so only the exact setting object
        // counts.
        for (dev.vantage.core.Module.Part p : m.parts) if (p.toggle() == s) return true;
        return false;
    }

    /** Total height of one module's setting list. */
    private float heightOf(dev.vantage.core.Module m) {
        // Mirrors settingList's advance: hidden settings and part switches add nothing, headers
        // add HEAD and other rows SET.
        float h = 0;
        for (Setting<?> s : m.settings) {
            if (!s.visible() || ownSwitch(m, s)) continue;
            h += s instanceof Header ? HEAD : SET;
            // misc holds the picker's eased unfold under the setting itself, written by
            // settingList's anim call, so a picker folding inside a part shrinks the part's body
            // in step. Before the first animation it falls back to fully open or fully closed.
            if (s instanceof ColorSetting c) h += PICK * misc.getOrDefault(c, COLOR_OPEN.contains(c) ? 1f : 0f);
        }
        return h;
    }

    /**
     * Order on a module page: the Scanners section (when it has visible parts), then the key row,
     * then the module's settings, each starting where the last ended.
     */
    private float settingsPage(class_332 g, float x, float y, float w) {
        dev.vantage.core.Module m = page;

        float ry = y;

        // Scanner parts come first.
        if (!m.visibleParts().isEmpty()) {
            sectionTitle(g, "Scanners", x, ry, w);
            ry += 26;

            for (dev.vantage.core.Module.Part p : m.visibleParts()) ry = partCard(g, m, p, x, ry, w);
            // 4 extra units separate the last part card from the key row.
            ry += 4;
        }
        ry = bindRow(g, m, x, ry, w);
        return settingList(g, m, x, ry, w);
    }

    /** A scanner part: toggle, state text, a fold arrow and, unfolded, its own settings. */
    private float partCard(class_332 g, dev.vantage.core.Module owner, dev.vantage.core.Module.Part p, float x,
                           float y, float w) {
        // One scanner part card and, when unfolded, that part's own settings below it. Returns the
        // bottom edge plus an 8-unit gap.
        float t = enter(), a = Ui.alpha;
        boolean beta = Modules.betaUnlocked();
        // In beta a part counts as running when its module is enabled; otherwise its switch
        // setting decides.
        boolean runs = beta ? p.module().isEnabled() : p.toggle().on();
        float on = anim(onOff, p.toggle(), runs ? 1 : 0, 16);
        boolean unfolded = PART_OPEN.contains(p.toggle());
        // The body height is the part's settings plus 6 units, scaled by the fold animation keyed
        // by the Part itself, so the card grows and shrinks smoothly.
        float body = (heightOf(p.module()) + 6) * anim(misc, p, unfolded ? 1 : 0, 12);
        float dx = 12 * slide * (1 - t), cx = x + dx;

        Ui.alpha = a * t;
        // The card outline is drawn around the whole body too, so the unfolded settings appear
        // inside the same card.
        Ui.rr(g, cx, y, w, PART + body, 8, Colors.mix(Ui.CARD, Ui.tone(0xF01B1A42), on), Colors.mix(Ui.CARD_LINE, Ui.tone(0xFF3B3786), on));
        if (on > 0) Ui.rr(g, cx + 1.5f, y + 9, 3, PART - 18, 1.5f, Ui.fade(Ui.ACCENT, on), 0);

        boolean over = hot(x, y, w, PART);
        if (over) help = p.toggle().description;
        Ui.text(g, p.toggle().name, cx + 14, y + 9, Colors.mix(0xFFD6DAEC, 0xFFE8ECF4, on), 1.04f, true);
        Ui.text(g, Ui.fit(p.toggle().description, w - 230, 0.76f), cx + 14, y + 23, 0xFF8A93A8, 0.76f, false);

        // A part switched on while its host is off doesn't run; say so.
        String state = p.toggle().on() && !owner.on() ? "needs " + owner.name + " on" : p.module().info();
        // The warning colour goes with the "needs host on" text, shown when the part is switched
        // on but its host is off.
        int stateColor = p.toggle().on() && !owner.on() ? 0xFFE5C05C : 0xFF8A93A8;
        // In beta the state text comes from the part's three-way state, with its info added after
        // a dot when it runs.
        if (beta) {
            String info = runs ? p.module().info() : null;
            String s = switch (p.state()) {
                case OFF -> "off";
                case WITH -> owner.on() ? (runs ? "running with " + owner.name : "off (paused)")
                        : "starts with " + owner.name;
                case HAND -> runs ? "running by hand" : "by hand (paused)";
            };
            state = s + (info == null ? "" : " · " + info);
            // Hand-run parts get their own colour; WITH parts are bright only while the host is
            // on.
            stateColor = p.state() == dev.vantage.core.Module.Part.State.HAND ? 0xFFB1D069
                    : p.state() == dev.vantage.core.Module.Part.State.WITH && owner.on()
                    ? 0xFFE8ECF4 : 0xFF8A93A8;
        }
        if (state != null)
            Ui.right(g, Ui.fit(state, w - 300, 0.8f), cx + w - 74, y + PART / 2 - 4, stateColor, 0.8f, false);
        Ui.toggle(g, cx + w - 42, y + PART / 2 - 7.5f, on);
        spots.put(p.toggle(), new float[]{x + w - 27, y + PART / 2f});
        boolean arrowOver = hot(x + w - 66, y, 22, PART);
        // The chevron's turn animation uses a string key built from the Part's identity hash,
        // separate from the body's unfold keyed by the Part.
        float fold = anim(misc, "fold" + System.identityHashCode(p), unfolded ? 1 : 0, 14);
        Ui.chevron(g, cx + w - 60, y + PART / 2f - 5 + 2 * fold, 10, fold > 0.5f ? 1 : 0, arrowOver ? 0xFFE8ECF4 : 0xFFA3ACBE);
        spots.put(p.module(), new float[]{x + w - 55, y + PART / 2f});
        // Right click or the arrow folds; a left click switches (cycles the state in beta).
        hit(x, y, w, PART, b -> {
            // This arrow band, from w - 66 to w - 44, covers the chevron drawn 60 units in from
            // the right.
            boolean arrow = mouseX >= x + w - 66 && mouseX < x + w - 44;
            if (b == 1 || arrow) {
                // Set.add returns false when the switch is already in the set; removing it then
                // turns the same click into a fold.
                if (!PART_OPEN.add(p.toggle())) PART_OPEN.remove(p.toggle());
            } else if (beta) p.cycle();
            else p.toggle().toggle();
        });
        // The body is clipped to its current height, so a half-unfolded part shows only the top of
        // its settings.
        if (body > 0.5f) {
            pushClip(g, cx, y + PART, w, body);

            settingList(g, p.module(), cx + 4, y + PART, w - 8);
            popClip(g);
        }
        Ui.alpha = a;
        // Returns the card's bottom edge plus an 8-unit gap.
        return y + PART + body + 8;
    }

    /** The module's key row; clicking the box starts key capture. */
    private float bindRow(class_332 g, dev.vantage.core.Module m, float x, float y, float w) {
        // Draws a single row with the SET height, so settingsPage places the settings right after
        // it.
        float t = enter(), a = Ui.alpha;

        Ui.alpha = a * t;

        float dx = 12 * slide * (1 - t), px = x + dx;
        // The explanation depends on whether the module's key is held or toggles the module.
        String what = m.holdKey() ? "Held, it opens " + m.name : "Switches " + m.name + " on and off";
        rowBack(g, "bind", x, px, y, w, what);
        Ui.text(g, "Key", px + 10, y + 9, 0xFFE8ECF4, 1, false);
        Ui.text(g, what, px + 10, y + 23, 0xFF8A93A8, 0.76f, false);
        float bw = 80, bx = px + w - bw - 8;
        Ui.rr(g, bx, y + 10.5f, bw, 19, 5, Ui.FIELD, Ui.tone(0xFF262A52));
        // The box shows "..." while this module is waiting for a key press.
        Ui.center(g, listening == m ? "..." : Keys.name(m.bind), bx + bw / 2, y + 16.5f,
                listening == m ? 0xFFE5C05C : 0xFFE8ECF4, 0.85f, false);
        // Pressing the box only starts capture; the next key or mouse button is handled by
        // method_25404 or method_25402.
        hit(bx, y + 10.5f, bw, 19, b -> listening = m);
        Ui.alpha = a;

        return y + SET;
    }

    /** Row hover background, and the row's description as footer help. */
    private void rowBack(class_332 g, Object key, float x, float px, float y, float w, String description) {
        // The hover test leaves out the row's last 2 units, so neighbouring rows never glow
        // together.
        boolean over = hot(x, y, w, SET - 2);
        float hv = anim(hover, key, over ? 1 : 0, 18);
        if (over && description != null && !description.isEmpty()) help = description;

        if (hv > 0) Ui.rr(g, px, y + 1, w, SET - 2, 6, Ui.fade(0x10FFFFFF, hv), 0);
    }

    /** A module's settings (page or unfolded part). Returns the bottom edge. */
    private float settingList(class_332 g, dev.vantage.core.Module m, float x, float y, float w) {
        // Draws a module's visible settings from y down and returns the bottom edge. It serves
        // module pages and unfolded parts, and heightOf must add the same amounts.
        float ry = y;
        for (Setting<?> s : m.settings) {
            if (!s.visible() || ownSwitch(m, s)) continue;

            // A header that sits wholly outside the clip isn't drawn and takes no stagger slot,
            // unlike other rows.
            if (s instanceof Header) {
                if (ry + HEAD > clipTop && ry < clipBottom)
                    sectionTitle(g, s.name, x, ry + 4, w);
                // GAP * 3 is 30, the same as HEAD in heightOf.
                ry += GAP * 3;
            } else {
                // Rows outside the clip aren't drawn but still advance the entry stagger.
                if (ry + SET > clipTop && ry < clipBottom) settingRow(g, s, x, ry, w);

                else seq++;
                ry += SET;
                // An open colour setting unfolds its picker right below.
                if (s instanceof ColorSetting c) {
                    // The picker's unfold eases at rate 14 and is stored in misc under the
                    // setting, where heightOf reads it.
                    float h = PICK * anim(misc, c, COLOR_OPEN.contains(c) ? 1 : 0, 14);

                    if (h > 0.5f) {
                        pushClip(g, x, ry, w, h);

                        colorPicker(g, c, x, ry, w);
                        popClip(g);
                    }

                    // The list advances by the picker's current height even while it is clipped
                    // away.
                    ry += h;
                }
            }
        }
        return ry;
    }

    /** Number and int settings behind one double-valued view. */
    private record Num(Setting<?> s, double min, double max, double step) {
        /**
         * Returns null for other setting kinds. settingRow's pattern match falls through to the
         * next branch in that case, and the wheel handler then skips that area.
         */
        static Num of(Setting<?> s) {
            if (s instanceof NumberSetting n) return new Num(n, n.min, n.max, n.step);
            if (s instanceof IntSetting i) return new Num(i, i.min, i.max, 1);
            return null;
        }

        double get() {
            // An int setting's value is read through i(), so both kinds give a double.
            return s instanceof NumberSetting n ? n.get().doubleValue() : ((IntSetting) s).i();
        }

        double defaultValue() {
            return s instanceof NumberSetting n ? n.defaultValue().doubleValue() : ((IntSetting) s).defaultValue().intValue();
        }

        String text() {
            return s instanceof NumberSetting n ? n.text() : String.valueOf(((IntSetting) s).i());
        }

        void reset() {
            s.reset();
        }

        void set(double v) {
            // The int branch clamps to min..max and rounds, so 7.6 on a 0..5 int gives 5 and 2.5
            // rounds to 3. A number setting gets the value as given.
            if (s instanceof NumberSetting n) n.set(v);

            else ((IntSetting) s).set((int) Math.round(Math.max(min, Math.min(max, v))));
        }
    }

    /** One setting row: name, description and the control for its kind. */
    private void settingRow(class_332 g, Setting<?> s, float x, float y, float w) {
        // One setting row. Every row takes the same stagger slot, hover background and name and
        // description lines, and then the control for its kind on the right.
        float t = enter(), a = Ui.alpha;

        float px = x + 12 * slide * (1 - t);

        Ui.alpha = a * t;

        rowBack(g, s, x, px, y, w, s.description);
        // The control's width by kind: 300 for info, 124 for colour, 224 for number, int and text,
        // 110 for block lists and modes, and 80 otherwise. The description is fitted to the row
        // width less this and 24.
        float right = px + w - 8, ctl = s instanceof InfoSetting ? 300 : s instanceof ColorSetting
                ? 124 : !(s instanceof NumberSetting) && !(s instanceof IntSetting) && !(s instanceof TextSetting) ? !(s instanceof BlockListSetting) && !(s instanceof ModeSetting) ? 80 : 110 : 224; // control width, keeps the description clear of it
        Ui.text(g, s.name, px + 10, y + 9, 0xFFE8ECF4, 1, false);
        if (s.description != null && !s.description.isEmpty())

            Ui.text(g, Ui.fit(s.description, w - ctl - 24, 0.76f), px + 10, y + 23, 0xFF8A93A8, 0.76f, false);

        if (s instanceof BoolSetting b) {
            Ui.toggle(g, right - 30, y + 12.5f, anim(onOff, b, b.on() ? 1 : 0, 16));
            spots.put(b, new float[]{right - 15, y + SET / 2f});
            // A switch row's hit covers the whole row, so clicking the name works too.
            hit(x, y, w, SET - 1, b2 -> b.toggle());

        } else if (Num.of(s) instanceof Num n) {
            // Slider, a box to type a value, and a reset button once moved off the default.
            float tx = right - 208, tw = 108;
            // The knob's fraction along the track: min 0, max 10 and value 2.5 give 0.25, so on a
            // 108-unit track the knob centre sits 27 units in.
            float f = anim(misc, n.s, (float) ((n.get() - n.min) / (n.max - n.min)), 30);
            Ui.rr(g, tx, y + 18.5f, tw, 3.5f, 1.7f, Ui.tone(0xFF262A4C), 0);
            Ui.rr(g, tx, y + 18.5f, tw * f, 3.5f, 1.7f, Ui.ACCENT, 0);
            Ui.rr(g, tx + tw * f - 4.5f, y + 15.5f, 9, 9, 4.5f, Ui.tone(0xFFB0A8FF), 0);

            // While typing, the box shows the typed text with a caret instead of the value.
            boolean typing = numEditing == n.s;
            Ui.rr(g, right - 64, y + 10.5f, 64, 19, 5, Ui.FIELD, typing ? Ui.ACCENT : Ui.tone(0xFF262A52));
            String shown = typing ? numText + (System.currentTimeMillis() % 1000 < 500 ? "_" : "") : n.text();

            Ui.center(g, shown, right - 32, y + 16.5f, 0xFFE8ECF4, 0.85f, false);
            // Area where the scroll wheel steps the value.
            float wt = Math.max(y, clipTop), wb = Math.min(y + 22 + 9, clipBottom);
            // A wheels entry holds x, top, width, height and the setting; the width covers both
            // the slider and the number box. method_25401 reads the entries in this order.
            if (wb > wt) wheels.add(new Object[]{tx - 6, wt, tw + 82, wb - wt, n.s});

            // A right press restores the default; any other press sets the value from the press
            // position and starts a drag that method_25403 continues.
            hit(tx - 6, y + 9, tw + 12, 22, b -> {
                // Right click restores the default; otherwise drag to scrub.
                if (b == 1) n.reset();

                else beginDrag(tx, tw, v -> n.set(n.min + (n.max - n.min) * v));

            });
            spots.put(n.s, new float[]{tx + tw / 2, y + SET / 2f});
            spots.put("numbox:" + n.s.name, new float[]{right - 32, y + SET / 2f});

            // Pressing the box starts with empty text, so typing replaces the value instead of
            // appending to it.
            hit(right - 64, y + 10.5f, 64, 19, b -> {
                numEditing = n.s;
                numText = "";
            });

            // The reset pill appears only once the value is more than 1e-9 away from its default.
            boolean moved = Math.abs(n.get() - n.defaultValue()) > 1e-9;
            if (moved) {
                boolean ro = hot(right - 96, y + 11.5f, 28, 17);
                Ui.rr(g, right - 96, y + 11.5f, 28, 17, 5, Colors.mix(Ui.FIELD, 0x40808CFF, ro ? 1 : 0), Ui.tone(0xFF262A52));
                Ui.center(g, "reset", right - 82, y + 16.5f, ro ? 0xFFE8ECF4 : 0xFFA3ACBE, 0.72f, false);
                spots.put("numreset:" + n.s.name, new float[]{right - 82, y + 20});
                hit(right - 96, y + 11.5f, 28, 17, b ->n.reset());
            }
        } else if (s instanceof ModeSetting m) {
            // A left click cycles forward and a right click back.
            float bw = 94, bx = right - bw;
            Ui.rr(g, bx, y + 10.5f, bw, 19, 5, Ui.FIELD, Ui.tone(0xFF262A52));
            Ui.text(g, Ui.fit(m.get(), bw - 24, 0.85f), bx + 8, y + 16.5f, 0xFFE8ECF4, 0.85f, false);

            Ui.chevron(g, right - 15, y + 17, 7, 1, 0xFFA3ACBE);
            // Left click cycles forward, right click back.
            hit(bx, y + 10.5f, bw, 19, b -> m.cycle(b == 1 ? -1 : 1));

        } else if (s instanceof TextSetting ts) {
            // live marks the setting that currently receives typed characters.
            boolean live = editing == ts;

            Ui.rr(g, right - 224, y + 10.5f, 224, 19, 5, Ui.FIELD, live ? Ui.ACCENT : Ui.tone(0xFF262A52));
            String shown = ts.text();
            if (live && System.currentTimeMillis() % 1000 < 500) shown += "_";
            // While typing, show the tail of the text; otherwise fit it.
            float maxW = 224 - 16;
            // While typing, characters are dropped from the front until the text fits, so the
            // caret end stays visible.
            if (live) {
                while (shown.length() > 1 && Ui.width(shown, 0.85f, false) > maxW) shown = shown.substring(1);
            } else shown = Ui.fit(shown, maxW, 0.85f);
            Ui.text(g, shown, right - 224 + 8, y + 16.5f, shown.isEmpty() ? 0xFF8A93A8
                    : 0xFFE8ECF4, 0.85f, false);
            // A click selects this field for typing; the next mouse press elsewhere ends it.
            hit(right - 224, y + 10.5f, 224, 19, b -> editing = ts);

        } else if (s instanceof ColorSetting c) {
            // The sample and the swatch sit side by side; only the swatch toggles the picker.
            colorSample(g, c, right - 114, y + 11.5f, 72, 17);

            // The swatch is drawn fully opaque whatever the colour's alpha.
            Ui.rr(g, right - 34, y + 11.5f, 34, 17, 5, c.argb() | 0xFF000000, Ui.tone(0xFF3A3F66));

            hit(right - 34, y + 11.5f, 34, 17, b -> {

                // Set.add returns false when the picker is already open; removing it then makes
                // the same click close it.
                if (!COLOR_OPEN.add(c)) COLOR_OPEN.remove(c);
            });
        } else if (s instanceof BlockListSetting bl) {
            // The label shows the block count, and the click opens BlockPickerScreen with this
            // screen passed in.
            button(g, bl, bl.get().size() + " blocks", right - 94, y + 10.5f, 94,
                    () -> field_22787.method_1507(new BlockPickerScreen(this, bl)));
        } else if (s instanceof ActionSetting act) {
            // The setting's own action runs directly from the click.
            button(g, act, "Run", right - 64, y + 10.5f, 64, act.action);
        } else if (s instanceof InfoSetting info) {
            // Info rows are read-only text, fitted into 290 units and right-aligned.
            Ui.right(g, Ui.fit(info.text(), 290, 0.82f), right, y + 16.5f, 0xFFA3ACBE,
                    0.82f, false);
        }
        Ui.alpha = a;
    }

    private void button(class_332 g, Object key, String label, float x, float y, float w, Runnable run) {
        // Hover is eased in misc under the caller's key, so each button needs a distinct key.
        float hv = anim(misc, key, hot(x, y, w, 19) ? 1 : 0, 18);
        Ui.rr(g, x, y, w, 19, 5, Colors.mix(Ui.FIELD, 0x40808CFF, hv), Ui.tone(0xFF262A52));
        Ui.center(g, label, x + w / 2, y + 6, 0xFFE8ECF4, 0.85f, false);
        hit(x, y, w, 19, b -> run.run());
    }

    /**
     * The colour each setting's sample drew most recently, read through sampleDrawn.
     */
    private final Map<ColorSetting, Integer> sampled = new HashMap<>();
    /**
     * Static, so every instance shares the one wheel texture.
     */
    private static class_2960 wheelTex;

    /** Previews the colour as text and tint on a dark and a light half. */
    private void colorSample(class_332 g, ColorSetting c, float x, float y, float w, float h) {
        // Shows the colour over a dark half and a light half, so its contrast can be judged
        // against both.
        int col = c.argb();
        float hw = w / 2;
        Ui.rect(g, x + 1, y + 1, hw, h - 2, 0xFF0C0B22);
        Ui.rect(g, x + hw, y + 1, w - hw - 1, h - 2, 0xFFC4CEDA);
        Ui.rr(g, x, y, w, h, 3, 0, Ui.tone(0xFF3A3F66));
        for (int i = 0; i < 2; i++) {
            float bx = x + i * hw + 4;
            Ui.rr(g, bx, y + 3.5f, hw - 8, h - 7, 3, Ui.fade(col, 0.18f), col);
            Ui.center(g, "Aa", bx + (hw - 8) / 2, y + h / 2 - 4, col, 0.74f, true);
        }
        // Records the colour actually drawn, which sampleDrawn reports.
        sampled.put(c, col);
        spots.put("sample:" + c.name, new float[]{x + w / 2, y + h / 2});
    }

    /** The colour the sample last drew for this setting. */
    public Integer sampleDrawn(ColorSetting c) {
        return sampled.get(c);
    }

    /** HSV picker: a hue/saturation wheel, value and alpha bars, and the hex readout. */
    private void colorPicker(class_332 g, ColorSetting c, float x, float y, float w) {
        // The wheel's centre is 30 units plus its radius in from the left and halfway down the
        // picker.
        float r = WHEEL / 2;
        float cx = x + 30 + r, cy = y + PICK / 2f;
        float[] hsv = Colors.toHsv(c.argb());
        int alpha = c.argb() >>> 24;

        Ui.image(g, wheel(), cx - r, cy - r, WHEEL, WHEEL);
        // A black overlay whose opacity is 1 - value: a value of 0.6 gives round(0.4 * 255) = 102,
        // so the wheel darkens to match the colour's brightness.
        int shade = Math.round((1 - hsv[2]) * 255) << 24; // darkens the wheel for values below 1
        if (shade != 0) Ui.rr(g, cx - r, cy - r, WHEEL, WHEEL, r, shade, 0);
        Ui.rr(g, cx - r - 1, cy - r - 1, WHEEL + 2, WHEEL + 2, r + 1, 0, Ui.tone(0xFF3A3F66));

        // Marker at the current hue (angle) and saturation (radius).
        double ang = hsv[0] * Math.PI * 2;
        // The marker sits at the hue's angle and at the saturation times the radius from the
        // centre, the same mapping the click handler reverses.
        float mx = cx + (float) Math.cos(ang) * hsv[1] * r;
        float my = cy + (float) Math.sin(ang) * hsv[1] * r;
        Ui.rr(g, mx - 5, my - 5, 10, 10, 5, 0xFFFFFFFF, 0);

        Ui.rr(g, mx - 3.5f, my - 3.5f, 7, 7, 3.5f, c.argb() | 0xFF000000, 0);

        // The press sets a two-axis drag and applies it at once; method_25403 keeps calling it
        // until release.
        hit(cx - r, cy - r, WHEEL, WHEEL, b -> {
            dragging2 = (px, py) -> {
                float dx = px - cx, dy = py - cy;
                // Hue is the angle from the centre, shifted into 0..1 by adding 1 and taking the
                // remainder. A point straight below the centre, with y growing downward, gives
                // atan2 = π/2, so hue 0.25.
                float h = (float) ((Math.atan2(dy, dx) / (Math.PI * 2) + 1) % 1);
                // Saturation is the distance from the centre over the radius, capped at 1, so
                // dragging past the rim keeps full saturation.
                float s = Math.min(1, (float) Math.hypot(dx, dy) / r);
                float[] now = Colors.toHsv(c.argb());
                // The current value and alpha are read fresh on each move, so only hue and
                // saturation change.
                c.set(Colors.fromHsv(h, s, now[2], c.argb() >>> 24)); // keeps value and alpha
            };
            dragging2.to(mouseX, mouseY);
        });

        float tx = cx + r + 24;

        // A larger sample sits top right in the picker.
        colorSample(g, c, x + w - 168, y + 8, 156, 24);
        // Hex shows the RGB part; below full alpha a percentage follows, so alpha 128 shows 50%.
        Ui.text(g, String.format("#%06X", c.argb() & 0xFFFFFF)
                + (alpha < 255 ? String.format("  %d%%", Math.round(alpha / 2.55f)) : ""), tx, y + 12, 0xFFA3ACBE, 0.82f, false);

        // Only the value and alpha bars are drawn; hue and saturation come from the wheel.
        colorBar(g, c, 2, tx - 22, y + 36, x + w - tx + 22);
        colorBar(g, c, 3, tx - 22, y + 36 + 18 + 6, x + w - tx + 22);
    }

    /** The hue/saturation wheel texture, built once. */
    private static class_2960 wheel() {
        // Builds the 160-pixel wheel image once and registers it as a texture under
        // "vantage:ui/wheel"; later calls return the stored id.
        if (wheelTex != null) return wheelTex;
        int n = 160;
        class_1011 img = new class_1011(n, n, true);
        float r = n / 2f;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                float dx = x + 0.5f - r, dy = y + 0.5f - r, d = (float) Math.hypot(dx, dy);
                // Pixels beyond the radius stay transparent, and the rim's last pixel fades, so
                // the edge doesn't look jagged.
                float edge = Math.max(0, Math.min(1, r - d)); // antialiased rim
                if (edge <= 0) {
                    img.method_61941(x, y, 0);
                    continue;
                }
                // Uses the same angle mapping as the click handler, so the marker and the picked
                // hue agree.
                float h = (float) ((Math.atan2(dy, dx) / (Math.PI * 2) + 1) % 1);
                float s = Math.min(1, d / r);
                img.method_61941(x, y, Colors.fromHsv(h, s, 1, Math.round(edge * 255)));
            }

        // Registered through class_310.method_1551().method_1531().method_4616 with the image
        // wrapped in a class_1043.
        wheelTex = class_2960.method_60655("vantage", "ui/wheel");
        class_310.method_1551().method_1531().method_4616(wheelTex, new class_1043(wheelTex::toString, img));

        return wheelTex;
    }

    /** One labelled bar for an HSV component (0-2) or alpha (3). */
    private void colorBar(class_332 g, ColorSetting c, int bar, float x, float y, float w) {
        // The index picks the component: 0 to 2 index the HSV array, 3 is alpha.
        String[] names = {"Hue", "Saturation", "Value", "Alpha"};
        float[] hsv = Colors.toHsv(c.argb());
        float a = (c.argb() >>> 24) / 255f;
        // Alpha is scaled from 0..255 to 0..1 so every bar uses the same 0..1 knob position.
        float value = bar == 3 ? a : hsv[bar];

        // The 208-unit track is right-aligned inside the given width.
        float tx = x + w - 216, tw = 208;
        Ui.text(g, names[bar], x + 22, y + 4, 0xFFA3ACBE, 0.82f, false);

        Ui.rr(g, tx, y + 6, tw, 3.5f, 1.7f, Ui.tone(0xFF262A4C), 0);
        Ui.rr(g, tx + tw * value - 4, y + 3.5f, 8, 8, 4, Ui.tone(0xFFB0A8FF), 0);

        // The press starts a drag over the track, which rebuilds the colour from fresh HSV and
        // alpha on each move.
        hit(tx - 6, y, tw + 12, 16, b -> {
            beginDrag(tx, tw, v -> {
                float[] now = Colors.toHsv(c.argb());
                int alpha = c.argb() >>> 24;
                // An alpha fraction of 0.5 becomes round(127.5) = 128.
                if (bar == 3) alpha = Math.round(v * 255);

                else now[bar] = v;
                c.set(Colors.fromHsv(now[0], now[1], now[2], alpha));
            });
        });
    }

    /**
     * The drag applies once at the press point, so a plain click sets the value without moving.
     */
    private void beginDrag(float x, float w, Drag d) {
        dragging = d;
        dragX = x;
        dragW = w;
        drag(mouseX);
    }

    private void drag(float mx) {
        // The fraction is clamped, so dragging past either end holds the minimum or maximum.
        dragging.to(Math.max(0, Math.min(1, (mx - dragX) / dragW)));
    }

    /** Shows a config result in the configs header. */
    private void say(Profiles.Result r) {
        // The message shows for five seconds in the configs header. A failed result shows in the
        // warning colour.
        cfgMsg = r.msg();
        cfgMsgBad = !r.ok();
        cfgMsgAt = System.currentTimeMillis();
    }

    /**
     * Public read of the last status message, which stays set after its five seconds.
     */
    public String configMessage() {
        return cfgMsg;
    }

    private void say(boolean ok, String msg) {
        say(new Profiles.Result(ok, msg));
    }

    /** Whether a destructive action was clicked once in the last 4 seconds and awaits confirmation. */
    private boolean armed(String what) {
        // Only the last armed action counts: arming another replaces it, and after 4000 ms a click
        // arms again instead of confirming.
        return what.equals(cfgArm) && System.currentTimeMillis() - cfgArmAt < 4000;
    }

    private void arm(String what) {
        cfgArm = what;
        cfgArmAt = System.currentTimeMillis();
    }

    /** Configs header: title, status line, the name box and the share bar. */
    private void configsHeader(class_332 g, float x, float y, float w) {
        // The configs page's header: title, a status or summary line, the name box with its enter
        // pill, a help line and the share bar.
        headline(g, "Configs", "", x, y + 20);
        List<Profiles.Info> l = Profiles.list();
        // A message shows for 5 seconds in place of the summary.
        boolean fresh = cfgMsg != null && System.currentTimeMillis() - cfgMsgAt < 5000;
        // A fresh message replaces the summary line, which counts configs and names the active
        // one, marked edited when Profiles.edited() says so.
        String line = fresh ? cfgMsg
                : l.size() + (l.size() == 1 ? " config" : " configs")
                + (Profiles.active().isEmpty() ? ""
                : "  ·  active: " + Profiles.active() + (Profiles.edited() ? " (edited)" : ""));
        Ui.text(g, Ui.fit(line, w - 290, 0.84f), x + 1, y + 52,
                fresh ? (cfgMsgBad ? 0xFFE5C05C : Ui.TITLE) : 0xFF8A93A8, 0.84f, false);
        float sw = 260, sx = x + w - sw, sy = y + 23;
        // The box counts as focused while a name is typed and no rename is in progress.
        boolean typing = !cfgName.isEmpty() && cfgRename == null;
        float focus = anim(misc, "cfgBox", typing ? 1 : 0, 16);
        Ui.rr(g, sx, sy, sw, 28, 14, 0x40101522, Colors.mix(Ui.tone(0xFF262A52), Ui.ACCENT, focus));
        int pc = Colors.mix(0xFF8A93A8, 0xFFE8ECF4, focus); // the "+" glyph
        Ui.rect(g, sx + 12, sy + 13.3f, 11, 1.4f, pc);
        Ui.rect(g, sx + 16.8f, sy + 8.5f, 1.4f, 11, pc);
        float tw = sw - 28 - 16;
        if (typing) {
            // The enter pill is a click target for saveFromBox, and the text area shrinks to leave
            // room for it.
            float ew = Ui.width("enter", 0.72f, false) + 12, ex = sx + sw - ew - 7;
            float hv = anim(hover, "cfgEnter", hot(ex, sy + 6, ew, 16) ? 1 : 0, 18);
            Ui.rr(g, ex, sy + 6, ew, 16, 8, Colors.mix(Ui.fade(Ui.ACCENT, 0.25f), Ui.fade(Ui.ACCENT, 0.5f), hv), 0);

            Ui.text(g, "enter", ex + 6, sy + 10, 0xFFE8ECF4, 0.72f, false);
            hit(ex, sy + 6, ew, 16, b -> saveFromBox());
            spots.put("cfg:enter", new float[]{ex + ew / 2, sy + 14});
            tw = ex - sx - 14 - 22;
        }
        String shown = cfgName;
        if (typing && (System.currentTimeMillis() / 500) % 2 == 0) shown += "_";
        // Show the tail of a name that overflows the box.
        while (shown.length() > 1 && Ui.width(shown, 0.94f, false) > tw) shown = shown.substring(1);
        // The placeholder tells whether Enter will save a pending import or the current setup.
        Ui.text(g, cfgName.isEmpty() ? (ConfigShare.pending != null ? "Name for the import..." : "Save current as...")
                : shown, sx + 30, sy + 9, cfgName.isEmpty() ? 0xFF8A93A8
                : 0xFFE8ECF4, 0.94f, false);
        spots.put("cfg:box", new float[]{sx + sw / 2, sy + 14});
        Ui.text(g, Ui.fit("Click a config to load it. Keys, friends, waypoints, HUD layout"
                + " and the menu's look stay as they are unless a config carries them", w, 0.78f),
                x + 1, y + 78, 0xFF8A93A8, 0.78f, false);
        // The share bar sits 94 units below the header top, inside the 140 units reserved for the
        // configs header.
        shareBar(g, x, y + 94, w);
    }

    /** Import/export buttons and the export options. */
    private void shareBar(class_332 g, float x, float y, float w) {
        float bx = x;
        // A new import cancels any pending confirmation, so a stale Sure? can't apply to the new
        // state.
        bx += rowButtonLeft(g, "cfg:import", "Import from clipboard", bx, y, () -> {
            cfgArm = null;
            say(ConfigShare.importClipboard());
        }) + 6;

        bx += rowButtonLeft(g, "cfg:exportcur", "Export current", bx, y, () -> say(ConfigShare.exportCurrent())) + 6;

        Ui.text(g, "Export includes:", bx + 8, y + 6, 0xFF8A93A8, 0.78f, false);
        float cy = y + 21 + 6;
        float sx = x;
        // Each switch flips a static ConfigShare flag and shows its own help in the footer while
        // hovered.
        sx += shareSwitch(g, "cfg:optkeys", "Include keybinds", ConfigShare.optKeys, sx, cy,
                () -> ConfigShare.optKeys = !ConfigShare.optKeys,
                "Adds your module keybinds to exported codes (friends and waypoints are never exported)") + 14;
        sx += shareSwitch(g, "cfg:opthud", "Include HUD layout (positions, corners, panel size)",
                ConfigShare.optHud, sx, cy, () -> ConfigShare.optHud = !ConfigShare.optHud,
                "Adds HUD piece positions, corners and the panel size to exported codes") + 14;
        shareSwitch(g, "cfg:opttheme", "Include theme", ConfigShare.optTheme, sx, cy,
                () -> ConfigShare.optTheme = !ConfigShare.optTheme,
                "Adds the theme, accent and menu size to exported codes");
    }

    /** A row button laid out from its left edge. Returns its width. */
    private float rowButtonLeft(class_332 g, Object key, String label, float left, float y, Runnable run) {
        // Same 54-unit minimum as rowButton, so passing left plus w as its right edge puts the
        // button exactly at left.
        float w = Math.max(54, Ui.width(label, 0.8f, false) + 18);
        rowButton(g, key, label, 0, left + w, y, run);
        return w;
    }

    /** A small labelled switch. Returns its width. */
    private float shareSwitch(class_332 g, Object key, String label, boolean on, float x, float y, Runnable run,
                              String tip) {
        // The switch is 36 units wide including the gap before the label, and the hit covers both.
        float lw = Ui.width(label, 0.78f, false), tw = 36 + lw;
        float t = anim(onOff, key, on ? 1 : 0, 16);
        boolean over = hot(x, y, tw, 15);
        if (over) help = tip;
        Ui.toggle(g, x, y, t);
        Ui.text(g, label, x + 36, y + 3.5f,
                Colors.mix(0xFFA3ACBE, 0xFFE8ECF4, !on && !over ? 0 : 1), 0.78f, false);
        spots.put(key, new float[]{x + 15, y + 7.5f});
        hit(x, y, tw, 15, b -> run.run());
        return tw;
    }

    /** The card for a pending import: its summary and Save/Replace and Cancel. */
    private float importCard(class_332 g, ConfigShare.Decoded d, float x, float y, float w) {
        // The card for a pending import: Save, or Replace when the name is taken, and Cancel on
        // the right, with a summary of the code on the left. Returns the bottom edge plus a gap.
        float t = enter(), a = Ui.alpha;

        Ui.alpha = a * t;

        Ui.rr(g, x, y, w, CARD, 8, Ui.tone(0xF01B1A42), Ui.fade(Ui.ACCENT, 0.7f));
        // The typed name wins once it cleans to something non-empty; otherwise the code's own name
        // is used.
        String nm = Profiles.clean(cfgName).isEmpty() ? d.name() : Profiles.clean(cfgName);
        boolean exists = Profiles.find(nm) != null;

        float bx = x + w - 12, by = y + 17.5f;
        // The arm key includes the target name, so changing the typed name needs a fresh
        // confirmation.
        String what = "imp:" + Profiles.key(nm);
        bx -= rowButton(g, "cfg:impcancel", "Cancel", 0, bx, by, () -> {
            ConfigShare.pending = null;
            cfgArm = null;
        }) + 6;

        // A taken name turns the save button into a warning-coloured Replace, which reads Sure?
        // while armed.
        bx -= rowButton(g, "cfg:impsave", exists && armed(what) ? "Sure?" : exists ? "Replace" : "Save",
                exists ? 0xFFE5C05C : 0, bx, by, () -> {
                    // Replacing an existing config takes a second click.
                    if (exists && !armed(what)) {
                        arm(what);
                        say(false, nm + " already exists. Click again to replace it with the imported code");
                        return;
                    }
                    cfgArm = null;
                    // Clears the name box only on success, so a failed save keeps the typed name
                    // for another try.
                    Profiles.Result r = ConfigShare.savePending(nm, true);
                    say(r);
                    if (r.ok()) cfgName = "";
                }) + 6;

        // The title and summary are fitted to the space left of the buttons.
        Ui.text(g, Ui.fit("Import as \"" + nm + "\"" + (exists ? " (replaces the existing one)" : ""), (bx - 8) - x - 18, 1), x + 18, y + 11, 0xFFE8ECF4, 1, true);
        List<String> ex = d.extraParts();
        String sub = d.mods() + " modules on, " + d.settings() + " settings, " + d.skipped() + " skipped"
                + (ex.isEmpty() ? "" : "  ·  also: " + String.join(", ", ex)) + "  ·  type a name above to change it";
        Ui.text(g, Ui.fit(sub, (bx - 8) - x - 18, 0.82f), x + 18, y + 32, 0xFFA3ACBE, 0.82f, false);

        Ui.alpha = a;

        return y + CARD + CGAP;
    }

    /** Enter in the name box: saves a pending import, or the current setup under the typed name. */
    private void saveFromBox() {
        // A pending import wins over saving the current setup and has no overwrite confirmation
        // here; the import card's button has one.
        if (ConfigShare.pending != null) {
            Profiles.Result r = ConfigShare.savePending(cfgName, false);

            say(r);
            if (r.ok()) cfgName = "";
            return;
        }
        // The name is cleaned first; the message says which characters survive.
        String name = Profiles.clean(cfgName);
        if (name.isEmpty()) {
            say(false, "Type a name first: letters, digits, space, - and _");
            return;
        }

        // Overwriting an existing config takes a second Enter.
        Profiles.Info had = Profiles.find(name);
        String what = "save:" + Profiles.key(name);
        // Overwriting needs a second Enter within four seconds, tracked by a save key for this
        // name.
        if (had != null && !armed(what)) {
            arm(what);
            say(false, had.name() + " already exists. Enter again overwrites it with the current setup");
            return;
        }

        cfgArm = null;
        Profiles.Result r = Profiles.save(name);

        say(r);
        if (r.ok()) cfgName = "";
    }

    /** The configs page: pending import, presets, then the saved configs. */
    private float configList(class_332 g, float x, float y, float w) {
        // Layout order: the pending import card, then the presets, then either the empty message
        // or one row per saved config.
        List<Profiles.Info> l = Profiles.list();

        if (ConfigShare.pending != null) y = importCard(g, ConfigShare.pending, x, y, w);

        // Each block returns its own bottom edge, which becomes the next block's top.
        y = presetRows(g, x, y, w);

        if (l.isEmpty()) {
            float a = Ui.alpha;

            Ui.alpha = a * enter();
            Ui.text(g, "No configs yet", x, y + 12, 0xFFA3ACBE, 1.02f, false);
            Ui.text(g, Ui.fit("Set modules up the way you like, type a name (say \"Base hunting\")"
                    + " and press Enter. Make as many as you want.", w, 0.84f), x, y + 30, 0xFF8A93A8, 0.84f, false);
            Ui.alpha = a;
            return y + 50;
        }

        // Each row advances by CARD + CGAP, the same step as list-view module cards.
        float ry = y;
        for (Profiles.Info i : l) {
            configRow(g, i, x, ry, w);
            ry += CARD + CGAP;
        }
        return ry + 2;
    }

    /** Built-in presets, each with an Apply button. */
    private float presetRows(class_332 g, float x, float y, float w) {
        // With no presets nothing is drawn, not even the section title.
        List<Presets.Preset> ps = Presets.list();
        if (ps.isEmpty()) return y;

        float a = Ui.alpha;

        Ui.alpha = a * enter();
        sectionTitle(g, "Presets  -  applied only when you press Apply, never saved over your configs", x, y, w);

        // Preset rows are 44 units high with a 6-unit gap, starting 26 units below the title.
        float ry = y + HEAD - 4;
        for (Presets.Preset p : ps) {
            boolean over = hot(x, ry, w, 44);
            if (over) help = p.blurb();

            Ui.rr(g, x, ry, w, 44, 8, Colors.mix(Ui.CARD, Ui.tone(0xF0191838), over ? 1 : 0), Ui.CARD_LINE);
            Ui.text(g, p.name(), x + 16, ry + 9, 0xFFE8ECF4, 1.02f, true);

            Ui.text(g, Ui.fit(p.blurb(), w - 150, 0.8f), x + 16, ry + 25, 0xFF8A93A8, 0.8f, false);

            rowButton(g, "preset:" + p.key(), "Apply", 0, x + w - 12, ry + 12.5f,
                    () -> say(Presets.apply(p.key())));
            ry += 50;
        }

        Ui.alpha = a;
        return ry + GAP;
    }

    /** One saved config: click loads it; Delete, Rename, Export and Overwrite on the right. */
    private void configRow(class_332 g, Profiles.Info i, float x, float y, float w) {
        // One saved config row. Its stagger, hover, state and spot are updated before the
        // visibility check, as in card(), so off-screen rows keep their order.
        float t = enter(), a = Ui.alpha;

        String key = "cfg:row:" + i.key();

        boolean active = Profiles.isActive(i);
        // renaming is captured at draw time. method_25402 clears cfgRename before dispatching a
        // click, so the click handlers below still see the state that was drawn.
        boolean renaming = i.key().equals(cfgRename);

        boolean visible = y + CARD > clipTop && y < clipBottom;

        boolean over = hot(x, y, w, CARD);

        float hv = anim(hover, key, over ? 1 : 0, 18);
        float on = anim(onOff, key, active ? 1 : 0, 16);
        // A broken file gets its own help, since loading it only reports an error.
        if (over) help = i.broken()
                ? "This file can't be read. Delete it, or fix it by hand in config/vantage/profiles"
                : "Click to load " + i.name() + ": modules switch to how they were when it was saved";
        spots.put(key, new float[]{x + 40, y + CARD / 2f});

        if (!visible) return;

        float dx = 12 * slide * (1 - t), dy = slide == 0 ? 8 * (1 - t) : 0;

        float px = x + dx, py = y + dy;

        Ui.alpha = a * t;

        int bg = Colors.mix(Colors.mix(Ui.CARD, Ui.tone(0xF0191838), hv), Colors.mix(Ui.tone(0xF01B1A42), Ui.tone(0xF0201E4C), hv), on);

        Ui.rr(g, px, py, w, CARD, 8, bg, Colors.mix(Ui.CARD_LINE, Ui.tone(0xFF3B3786), on));
        if (on > 0) Ui.rr(g, px + 1.5f, py + 12, 3, CARD - 24, 1.5f, Ui.fade(Ui.ACCENT, on), 0);
        // Row click loads; ignored while renaming.
        hit(x, y, w, CARD, b -> {
            // A row click during a rename does nothing; only Enter or Escape end the rename.
            if (renaming) return;
            if (i.broken()) {
                say(false, i.name() + " can't be read. Delete it or fix the file");
                return;
            }
            cfgArm = null;
            say(Profiles.load(i.key()));
        });
        // Buttons laid out right to left.
        float bx = px + w - 12, by = py + 17.5f;
        // Buttons are laid out right to left, each subtracting its width plus 6. During a rename
        // they are left out, so the box can use the space.
        if (!renaming) {
            String del = "del:" + i.key();
            bx -= rowButton(g, "cfg:del:" + i.key(), armed(del) ? "Sure?" : "Delete",
                    armed(del) ? 0xFFE06A6A : 0, bx, by, () -> {
                        if (!armed(del)) {
                            arm(del);
                            say(false, "Click Delete again to delete " + i.name());
                            return;
                        }
                        cfgArm = null;
                        say(Profiles.delete(i.key()));
                    }) + 6;
            // A broken file only gets Delete; Rename, Export and Overwrite need a readable file.
            if (!i.broken()) {
                bx -= rowButton(g, "cfg:ren:" + i.key(), "Rename", 0, bx, by, () -> {
                    cfgRename = i.key();
                    cfgRenameText = i.name();
                    cfgArm = null;
                }) + 6;
                bx -= rowButton(g, "cfg:exp:" + i.key(), "Export", 0, bx, by,
                        () -> say(ConfigShare.exportConfig(i.key()))) + 6;
                String ow = "over:" + i.key();
                // Overwrite saves the current setup under the row's display name, after a second
                // click within four seconds.
                bx -= rowButton(g, "cfg:over:" + i.key(), armed(ow) ? "Sure?" : "Overwrite",
                        armed(ow) ? 0xFFE5C05C : 0, bx, by, () -> {
                            if (!armed(ow)) {
                                arm(ow);
                                say(false,
                                        "Click Overwrite again to replace " + i.name() + " with the current setup");
                                return;
                            }
                            cfgArm = null;
                            say(Profiles.save(i.name()));
                        }) + 6;
            }
        }
        // Text on the left stops 10 units before the leftmost button.
        float textR = bx - 10;

        float tx = px + 18;
        if (renaming) {
            // The rename box is up to 260 units wide and shows the tail of the text, like the
            // other typing fields.
            float fw = Math.min(260, textR - tx);
            Ui.rr(g, tx - 6, py + 7, fw, 20, 5, Ui.FIELD, Ui.ACCENT);
            String shown = cfgRenameText + (System.currentTimeMillis() % 1000 < 500 ? "_" : "");
            while (shown.length() > 1 && Ui.width(shown, 1, false) > fw - 12) shown = shown.substring(1);
            Ui.text(g, shown, tx, py + 12.5f, 0xFFE8ECF4, 1, false);
            // Any mouse press clears cfgRename first. This hit sets it again, so clicking the box
            // keeps the rename going instead of ending it.
            hit(tx - 6, py + 7, fw, 20, b -> cfgRename = i.key()); // keep editing
            spots.put("cfg:renbox:" + i.key(), new float[]{tx - 6 + fw / 2, py + 17});
            tx += fw + 4;
        } else {
            Ui.text(g, Ui.fit(i.name(), (textR - tx) - 60, 1.12f), tx, py + 12,
                    Colors.mix(0xFFD6DAEC, 0xFFE8ECF4, Math.max(on, hv)), 1.12f, true);
            tx += Math.min(Ui.width(i.name(), 1.12f, true), (textR - tx) - 60) + 8;
        }
        // The tag shows BROKEN, EDITED or ACTIVE, checked in that order.
        if (active || i.broken()) {
            boolean edited = active && Profiles.edited();
            String tag = i.broken() ? "BROKEN" : edited ? "EDITED" : "ACTIVE";
            int tc = i.broken() ? 0xFFE06A6A : edited ? 0xFFE5C05C : Ui.ACCENT;
            float tw = Ui.width(tag, 0.66f, false) + 10;
            Ui.rr(g, tx, py + 12, tw, 12, 6, Ui.fade(tc, 0.18f), Ui.fade(tc, 0.7f));
            Ui.text(g, tag, tx + 5, py + 15, tc, 0.66f, false);
        }
        // The subline lists up to the preview's modules and adds ", ..." when more are on than the
        // preview holds.
        String sub = i.broken()
                ? "Unreadable file: " + i.key() + ".json"
                : i.on() + (i.on() == 1 ? " module on" : " modules on") + "  ·  saved " + Profiles.ago(i.saved())
                + (i.extras().isEmpty() ? "" : "  ·  + " + i.extras())
                + (i.preview().isEmpty() ? "" : "  ·  " + String.join(", ", i.preview())
                + (i.on() > i.preview().size() ? ", ..." : ""));
        Ui.text(g, Ui.fit(sub, textR - px - 18, 0.82f), px + 18, py + 32, Colors.mix(0xFF8A93A8, 0xFFA3ACBE, hv), 0.82f, false);
        Ui.alpha = a;
    }

    /** A pill button laid out from its right edge; a non-zero warn colour marks it. Returns its width. */
    private float rowButton(class_332 g, Object key, String label, int warn, float right, float y, Runnable run) {
        // At least 54 units wide. The returned width lets callers chain buttons from the right.
        float w = Math.max(54, Ui.width(label, 0.8f, false) + 18);
        float x = right - w;
        float hv = anim(misc, key, hot(x, y, w, 19) ? 1 : 0, 18);
        int line = warn != 0 ? Ui.fade(warn, 0.8f)

                : Colors.mix(Ui.tone(0xFF262A52), Ui.tone(0xFF3B3786), hv);
        Ui.rr(g, x, y, w, 19, 9.5f, Colors.mix(Ui.FIELD, warn != 0 ? Ui.fade(warn, 0.3f)
                : 0x40808CFF, warn != 0 ? 1 : hv), line);
        Ui.center(g, label, x + w / 2, y + 6, warn != 0 ? warn
                : Colors.mix(0xFFA3ACBE, 0xFFE8ECF4, hv), 0.8f, false);
        spots.put(key, new float[]{x + w / 2, y + 19 / 2f});
        hit(x, y, w, 19, b -> run.run());
        return w;
    }

    /** Keys on the configs page: renaming, the name box. Returns whether the key was used. */
    private boolean configKey(int key) {
        // While renaming, every key is consumed. Enter tries the rename and ends it only on
        // success; Escape cancels it; Backspace trims the text.
        boolean enter = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
        if (cfgRename != null) {
            if (enter) {
                Profiles.Result r = Profiles.rename(cfgRename, cfgRenameText);
                say(r);
                if (r.ok()) cfgRename = null;
            } else if (key == GLFW.GLFW_KEY_ESCAPE) cfgRename = null;
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !cfgRenameText.isEmpty())
                cfgRenameText = cfgRenameText.substring(0, cfgRenameText.length() - 1);
            return true;
        }
        if (enter) {
            saveFromBox();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!cfgName.isEmpty()) cfgName = cfgName.substring(0, cfgName.length() - 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && !cfgName.isEmpty()) {
            cfgName = "";
            cfgArm = null;
            return true;
        }
        // Any other key is consumed while a name is being typed, so the menu's own key can't close
        // the screen mid-name. With an empty box it falls through to the normal handling.
        return !cfgName.isEmpty();
    }

    /** Paste on the configs page: imports a config code, or appends the text to the name box. */
    private void pasteOnConfigs() {
        // A config code is imported; anything else is cleaned and appended to the name box.
        String clip = ConfigShare.clipboard();
        if (ConfigShare.looksLikeCode(clip)) {
            cfgArm = null;
            say(ConfigShare.importClipboard());
            return;
        }
        String name = Profiles.clean(clip);
        if (name.isEmpty()) {
            say(false, clip == null || clip.isBlank()
                    ? "The clipboard is empty"
                    : "The clipboard holds no config code and no usable name");
            return;
        }
        // The joined name is cleaned again, so the box never holds text that Profiles.clean would
        // strip.
        cfgName = Profiles.clean(cfgName + name);
        cfgArm = null;
    }

    /** A typed character on the configs page: allowed characters only, up to 32. */
    private void configChar(String c) {
        // Only letters, digits, space, - and _ are accepted. Both fields stop at 32 characters.
        if (!c.matches("[A-Za-z0-9 _-]")) return;
        if (cfgRename != null) {
            if (cfgRenameText.length() < 32) cfgRenameText += c;
            return;
        }
        // A leading space is refused, so a name never starts blank.
        if (cfgName.length() < 32 && !(cfgName.isEmpty() && c.equals(" "))) {
            cfgName += c;
            cfgArm = null;
        }
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubleClick) {
        // Any press first ends text editing and commits a typed number. A rename ends too, unless
        // the press lands on the rename box, whose hit sets it again.
        editing = null;

        commitNumber();

        cfgRename = null;
        // While closing, presses are swallowed so nothing changes during the fade.
        if (closeStart != 0L) return true;
        int button = e.method_74245();

        // Key capture also takes mouse buttons 4 and up; any other click cancels it.
        if (listening != null) {
            // Buttons 3 and up are stored as -100 - button, so button 3 becomes -103. Buttons 0 to
            // 2 just cancel the capture and leave the key as it was.
            if (button >= 3) listening.bind = -100 - button;
            listening = null;
            Config.markDirty();
            return true;
        }

        // Event coordinates are divided by the menu scale, so they compare against the virtual
        // units recorded in hits.
        float s = scaleNow();
        click((float) e.comp_4798() / s, (float) e.comp_4799() / s, button);
        return true;
    }

    /** Runs the topmost hit under the point. Returns whether one was hit. */
    public boolean click(float mx, float my, int button) {
        // Public so that outside code can click at virtual coordinates. Hits come from the last
        // drawn frame, so layout changes made by this click take effect next frame.
        commitNumber();

        mouseX = mx;
        mouseY = my;

        // Later hits were drawn on top, so they win.
        for (int i = hits.size() - 1; i >= 0; i--)
            if (hits.get(i).at(mx, my)) {
                hits.get(i).run.run(button);
                return true;
            }
        return false;
    }

    /**
     * A release ends every kind of drag at once.
     */
    public boolean method_25406(class_11909 e) {
        dragging = null;
        dragging2 = null;
        barGrab = Float.NaN;
        return true;
    }

    public boolean method_25403(class_11909 e, double dx, double dy) {
        float s = scaleNow();
        // Drag priority: the scrollbar first, then the colour wheel, then a one-dimensional
        // slider.
        if (!Float.isNaN(barGrab)) {
            barTo((float) e.comp_4799() / s);
            return true;
        }

        if (dragging2 != null) {
            dragging2.to((float) e.comp_4798() / s, (float) e.comp_4799() / s);
            return true;
        }
        if (dragging == null) return false;

        drag((float) e.comp_4798() / s);

        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // The mouse is converted to virtual units and checked against this frame's slider wheel
        // areas.
        float sc = scaleNow();
        float px = (float) mx / sc, py = (float) my / sc;
        Num n = null;
        for (Object[] r : wheels)
            if (px >= (float) r[0] && px < (float) r[0] + (float) r[2]
                    && py >= (float) r[1] && py < (float) r[1] + (float) r[3])
                n = Num.of((Setting<?>) r[4]);

        // Over a slider the wheel steps the value by its step, or five steps with left shift held;
        // an int setting steps by 1.
        if (n != null && v != 0) {
            // Over a slider the wheel steps its value; shift steps five at a time.
            boolean shift = GLFW.glfwGetKey(field_22787.method_22683().method_4490(),
                    GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS;
            n.set(n.get() + Math.signum(v) * n.step * (shift ? 5 : 1));
            return true;
        }

        // Otherwise the list scrolls 46 units per notch, clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (float) v * 46));
        return true;
    }

    public String searchText() {
        return search;
    }

    public boolean capturingKey() {
        return listening != null;
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // While closing, keys are swallowed so nothing changes during the fade.
        if (closeStart != 0L) return true;

        int key = e.comp_4795();

        // Order matters: an open number box, then a text field, then key capture each take every
        // key before any other handling.
        if (numEditing != null) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitNumber();
            else if (key == GLFW.GLFW_KEY_ESCAPE) numEditing = null;
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !numText.isEmpty())
                numText = numText.substring(0, numText.length() - 1);
            return true;
        }

        // Escape and Enter both just end text editing; the text is already stored as it is typed.
        if (editing != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) editing = null;
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !editing.text().isEmpty())
                editing.set(editing.text().substring(0, editing.text().length() - 1));
            return true;
        }
        // Escape, Backspace and Delete clear the key by setting -1; any other key becomes the
        // bind.
        if (listening != null) {
            // Escape, backspace and delete clear the bind.
            if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) listening.bind = -1;
            else listening.bind = key;

            listening = null;
            // Swallow the character the bound key also types.
            swallowCharUntil = Keys.producesCharacter(key) ? System.currentTimeMillis() + 300L : 0L;
            Config.markDirty();
            return true;
        }

        // On the configs page, when the event's method_74243 check is true, pasteOnConfigs handles
        // it, unless a rename is in progress.
        if (view == View.CONFIGS && page == null && cfgRename == null && e.method_74243()) {
            pasteOnConfigs();
            return true;
        }

        // configKey returns false for keys it leaves alone, so Escape with an empty name box still
        // closes the menu.
        if (view == View.CONFIGS && page == null && configKey(key)) return true;

        // Escape clears the search, then leaves a page, then closes.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape clears the search first, then leaves a page, and only then closes the screen.
            if (!search.isEmpty()) {
                search = "";
                go(0);
            } else if (page != null) back();
            else method_25419();
            return true;
        }

        // Backspace only trims the search; it never goes back from a page.
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!search.isEmpty()) {
                search = search.substring(0, search.length() - 1);
                shownScroll = scroll = 0;
            }
            return true;
        }

        ClickGuiModule m = gui();
        // The menu's own key closes the menu only while no search is typed; Keys.consumed is told
        // about the key.
        if (m != null && key == m.bind && search.isEmpty()) {
            Keys.consumed(key);
            method_25419();
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 e) {
        // Ignore characters during capture, while closing, and right after opening.
        if (listening != null || closeStart != 0L || System.currentTimeMillis() - openedAt < 150L)
            return true;

        // Only the first character after a capture is checked; the flag is cleared whether it
        // matched or not.
        if (swallowCharUntil != 0L) {
            boolean mine = System.currentTimeMillis() < swallowCharUntil;
            swallowCharUntil = 0L;
            if (mine) return true;
        }
        if (numEditing != null) {
            // Digits, '.' and '-' only, up to 8.
            if ((e.comp_4793() >= '0' && e.comp_4793() <= '9' || e.comp_4793() == '.' || e.comp_4793() == '-') && numText.length() < 8)

                numText += e.method_74226();
            return true;
        }

        // Typed characters go to the number box first, then the text field, then the configs name
        // box, and otherwise into the search.
        if (editing != null) {
            // A character the setting refuses after the text (a one-character prefix) replaces it.
            if (e.method_74227() && editing.text().length() < 160 && editing.trySet(editing.text() + e.method_74226()) != null)
                editing.set(e.method_74226());
            return true;
        }

        // On the configs page characters never reach the search; configChar filters them.
        if (view == View.CONFIGS && page == null) {
            if (e.method_74227()) configChar(e.method_74226());

            return true;
        }

        // Anything else typed goes into the search.
        if (e.method_74227() && search.length() < 24) {

            // The first search character replays the list fade; later ones just jump to the top.
            boolean first = search.isEmpty();
            search += e.method_74226();
            page = null;
            if (first) go(0);
            else shownScroll = scroll = 0;
        }
        return true;
    }

    /** Applies the typed number, if any; unparsable input is dropped. */
    private void commitNumber() {
        // numEditing is cleared before parsing, so a bad number still ends editing; unparsable
        // text is dropped and the value stays.
        Num n = numEditing == null ? null : Num.of(numEditing);
        numEditing = null;
        if (n == null || numText.isEmpty()) return;
        try {
            n.set(Double.parseDouble(numText));
        } catch (NumberFormatException ignored) {
        }
        numText = "";
    }

    /** Starts the close animation, or closes right away when animations are off. */
    @Override
    public void method_25419() {
        // Closing commits a typed number, ends text editing and marks the config for saving before
        // the fade begins.
        commitNumber();

        editing = null;
        Config.markDirty();
        // The close stamp is set only once, so repeated close requests don't restart the fade.
        // Before the first frame, or without animations, finish runs at once.
        if (animated() && openStart != 0L) {
            if (closeStart == 0L) closeStart = System.nanoTime();
        } else finish();
    }
}
