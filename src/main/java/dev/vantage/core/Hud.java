package dev.vantage.core;

import dev.vantage.core.hud.HudElement;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.hud.HudLayout;
import dev.vantage.gui.HudEditScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Shared HUD layout math.
 *  Elements reserve vertical space in corner stacks and never overlap.
 *  Pinned elements reserve nothing. */
public final class Hud {
    public static final String[] CORNERS = {"Top Left", "Top Right", "Bottom Left", "Bottom Right"};
    public static final float PAD = 8.0F * 4f / 3f;
    public static final float GAP = 8.0F;

    private static final int CHAT_CLEAR = 40;

    /** Where one element landed this frame. */
    public record Slot(String id, float x, float y, float w, float h) {
        public boolean has(float px, float py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    private static final HudLayout.Stacks STACKS = new HudLayout.Stacks();

    /** Slots placed during the frame in progress. */
    private static List<Slot> building = new ArrayList<>();
    /** Slots from the last finished frame. */
    private static List<Slot> slots = new ArrayList<>();

    /** Per element {firstSeen, lastSeen}. An element that disappears and returns
     *  within GONE_MS reads as the same element and does not re-enter. */
    private static final Map<String, long[]> SEEN = new HashMap<>();
    private static final long INTRO_MS = 360, GONE_MS = 400;
    private static long lastPrune;

    /** Start a new frame: reset the corner stacks and make the finished frame's
     *  slots the current ones. */
    public static void reset() {
        Ui.shiftY = 0;
        Ui.shiftX = 0;
        STACKS.reset(Ui.H(), PAD, GAP, CHAT_CLEAR / Ui.scale());
        HudElements.endFrame();
        slots = building;
        building = new ArrayList<>();
    }

    /** A screen covers the in-game HUD. The HUD edge editor is excepted: it is
     *  built over the game, so the HUD it arranges must still be visible. */
    public static boolean hidden() {
        class_437 s = class_310.method_1551().field_1755;
        return s != null && !(s instanceof HudEditScreen);
    }

    /** True while the HUD edge editor is the open screen. */
    public static boolean editing() {
        return class_310.method_1551().field_1755 instanceof HudEditScreen;
    }

    private static int idx(String corner) {
        for (int i = 0; i < CORNERS.length; i++) if (CORNERS[i].equals(corner)) return i;
        return 0;
    }

    public static float take(String corner, float h) {
        return STACKS.take(idx(corner), h);
    }

    public static boolean right(String corner) {
        return corner.endsWith("Right");
    }

    /**
     * Resolve where an element goes and stage for it to paint.
     *
     * <p>HUD elements slide in from the corner they stack from. {@code corner} is
     * the default stack corner and also sets the slide direction. {@code id}
     * identifies the element across frames.
     *
     * @return the slot's top-left corner, or {@code null} while it is hidden
     */
    public static float[] slot(String id, String corner, float w, float h) {
        HudElement e = HudElements.get(id);
        if (e != null && e.hidden()) return null;
        boolean pinned;

        float x, y;
        if (e != null) {
            e.setSize(w, h);
            e.convert(Ui.W(), Ui.H());
            if (e.stackCorner() != null) corner = e.stackCorner();
            pinned = e.pin() != null;
            if (pinned) {
                float[] at = e.position(Ui.W(), Ui.H());
                x = at[0];
                y = at[1];
            } else if (e.defaultPlace() != null && e.stackCorner() == null) {
                // the element's own default home; an element with a stack corner
                // stacks instead
                float[] at = new float[2];
                e.defaultPlace().at(w, h, Ui.W(), Ui.H(), at);
                x = HudLayout.clamp(at[0], Ui.W(), w);
                y = HudLayout.clamp(at[1], Ui.H(), h);
                pinned = true;
            } else {
                y = take(corner, h);
                x = HudLayout.stackX(right(corner), w, Ui.W());
            }
            e.placed();
        } else {
            // element not registered: fall back on its config entry, if any
            int[] own = Config.PANELS.get(id);
            pinned = own != null;
            if (pinned) {
                x = HudLayout.clamp(own[0], Ui.W(), w);
                y = HudLayout.clamp(own[1], Ui.H(), h);
            } else {
                y = take(corner, h);
                x = HudLayout.stackX(right(corner), w, Ui.W());
            }
        }
        building.add(new Slot(id, x, y, w, h));

        // Fade in an element that has just appeared: pinned elements slide
        // vertically, stacked ones in from their side.
        float t = e == null || e.intro() ? enter(id) : 1f;
        if (t < 1f) {
            Ui.alpha = t;
            float d = 8.0F * (1f - t);
            if (pinned) Ui.shiftY = -d * 0.75f;
            else Ui.shiftX = right(corner) ? d : -d;
        }
        return new float[]{x, y};
    }

    /** Returns 0→1 opacity for {@code id} this frame. */
    public static float enter(String id) {
        long now = System.currentTimeMillis();
        long[] seen = SEEN.get(id);
        if (seen == null) SEEN.put(id, seen = new long[]{now, now});
        else if (now - seen[1] > GONE_MS) seen[0] = now;
        seen[1] = now;
        if (now - lastPrune > 5000) {
            lastPrune = now;
            SEEN.values().removeIf(v -> now - v[1] > 60000);
        }
        // the editor shows every element fully at once
        if (editing()) return 1f;
        return Ui.ease(Math.min(1f, (now - seen[0]) / (float) INTRO_MS));
    }

    /** Elements from the frame now being built. */
    public static List<Slot> current() {
        return building;
    }

    /** Elements placed in the last finished frame. */
    public static List<Slot> slots() {
        return slots;
    }

    /** Place an element at an absolute GUI position and pin it there. */
    public static void move(String id, float x, float y) {
        HudElement e = HudElements.get(id);
        if (e == null) {
            Config.PANELS.put(id, new int[]{Math.round(x), Math.round(y)});
        } else {
            e.pinTo(HudLayout.pinFor(x, y, e.w(), e.h(), Ui.W(), Ui.H()));
        }
        Config.markDirty();
    }

    /** Return one element to flow layout. */
    public static void unpin(String id) {
        HudElement e = HudElements.get(id);
        if (e == null) {
            if (Config.PANELS.remove(id) != null) Config.markDirty();
        } else if (e.moved()) {
            e.unpin();
            Config.markDirty();
        }
    }

    public static void unpinAll() {
        HudElements.unpinAll();
        Config.markDirty();
    }

    private Hud() {}
}
