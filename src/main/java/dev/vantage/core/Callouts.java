/*
 * Collects callouts for one frame and, on flush, places them so they neither overlap each other
 * nor cover reserved screen areas, then draws them. Cards are handled in priority order, then
 * submission order: each form is tried in turn against twelve spots around the anchor, and the
 * cheapest free spot of the first form that fits wins. Edge arrows are then placed along an inset
 * border of the screen. A per-key State carries position, fade-in and fade-out across frames.
 * submit, edge and reserve must run before flush in each frame, because flush consumes and clears
 * all three queues and republishes drawn, reserved and lastRects.
 */
package dev.vantage.core;

import dev.vantage.module.render.NoRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8646;

public final class Callouts {
    /**
     * Form kinds. FULL, BRIEF and ESP count as cards for adoption and for ghost hiding, PILL draws
     * its leader only when away from its anchor, and flush gives ARROW only to edge arrows.
     */
    public static final int FULL = 0;
    public static final int BRIEF = 1;
    public static final int PILL = 2;
    public static final int ESP = 3;
    public static final int ARROW = 4;

    /**
     * Paints one callout into the rectangle flush hands it, which is the glided State position
     * rather than the freshly chosen spot.
     */
    public interface Drawer { void draw(class_332 g, int kind, float x, float y, float w, float h); }
    /**
     * One candidate size of a callout; flush tries a submission's forms in list order and keeps
     * the first that fits anywhere.
     */
    public record Form(int kind, float w, float h) {}
    /**
     * The result of a flush for one id: the chosen target rectangle, the anchor and the fade-in
     * alpha of that frame.
     */
    public record Drawn(String id, int kind, float x, float y, float w, float h, float ax, float ay, float alpha) {}

    /**
     * order is the submission index and breaks ties between equal priorities.
     */
    private record Sub(String id, float ax, float ay, float prio, int color, List<Form> forms, Drawer d, int order) {}
    /**
     * dx, dy is a direction from the screen centre toward an off-screen target and need not be
     * normalised.
     */
    private record Edge(String id, float dx, float dy, float prio, int color, String text) {}
    /**
     * Survives across frames under its key: x, y glide toward each new target, slot is the last
     * chosen slot (-1 for none), and born and goneAt are millisecond times for the fades.
     */
    private static final class State {
        float x, y, w, h, ax, ay;
        int kind, slot = -1;
        long born, goneAt;
        boolean gone;
        Drawer d;
        int color;
    }

    /**
     * Per-frame input queues, emptied at the end of every flush.
     */
    private static final List<Sub> SUBS = new ArrayList<>();
    private static final List<Edge> EDGES = new ArrayList<>();
    private static final List<float[]> EXTRA = new ArrayList<>();
    private static final Map<String, State> STATES = new HashMap<>();
    /**
     * These three are replaced with fresh lists by each flush, never mutated in place.
     */
    private static List<Drawn> drawn = List.of();
    private static List<float[]> reserved = List.of();
    private static List<float[]> lastRects = List.of();
    /**
     * dropped counts cards and arrows for which no free spot was found.
     */
    private static long frames, dropped, lastFlush;
    /** Counters for ghost draws, ghosts held back under a live card, and adopted states. */
    public static long ghostDraws, ghostsHeld, adopted;
    private static int order;

    /**
     * GAP1 and GAP2 are the near and far slot distances, PAD is the screen margin and minimum gap
     * between rectangles, and EDGE_IN insets the border that arrows sit on.
     */
    private static final float GAP1 = 16, GAP2 = 48, PAD = 6, EDGE_IN = 28, ARROW_H = 20;
    private static final long FADE_IN = 200, FADE_OUT = 150;
    /** Adoption radius. */
    private static final float ADOPT_REACH = 80;

    private Callouts() {}

    public static void submit(String id, float ax, float ay, float prio, int color, List<Form> forms, Drawer d) {
        if (forms.isEmpty()) return;
        SUBS.add(new Sub(id, ax, ay, prio, color, forms, d, order++));
    }

    public static void edge(String id, float dirX, float dirY, float prio, int color, String text) {
        EDGES.add(new Edge(id, dirX, dirY, prio, color, text));
    }

    /** An obstacle no callout may be drawn over. */
    public static void reserve(float x, float y, float w, float h) { EXTRA.add(new float[] {x, y, w, h}); }

    public static List<Drawn> drawn() { return drawn; }
    public static List<float[]> reserved() { return reserved; }
    public static long frames() { return frames; }
    public static long dropped() { return dropped; }
    public static List<float[]> lastRects() { return lastRects; }

    /**
     * Overlap test with each obstacle grown by pad. With r = {0,0,10,10} and pad 6, a box at x=16
     * clears it, while one at x=15 hits.
     */
    private static boolean hits(float x, float y, float w, float h, List<float[]> rects, float pad) {
        for (float[] r : rects) if (x < r[0] + r[2] + pad && x + w + pad > r[0]
                && y < r[1] + r[3] + pad && y + h + pad > r[1]) return true;
        return false;
    }

    /**
     * Obstacles for this frame: HUD slots grown by 6 on each side, the hotbar, a 72-wide box
     * around the centre, toasts, reserve calls and, when a world is loaded, the scoreboard is not
     * hidden and the queried display slot has an objective, the sidebar.
     */
    private static List<float[]> buildReserved() {
        List<float[]> out = new ArrayList<>();
        float W = Ui.W(), H = Ui.H(), s = Ui.scale();
        for (Hud.Slot slot : Hud.current()) out.add(new float[] {slot.x() - 6, slot.y() - 6, slot.w() + 12, slot.h() + 12});
        // Dividing by Ui.scale() makes the hotbar and sidebar boxes shrink in Ui units as the
        // scale grows.
        float hw = 184 / s, hh = 56 / s; // the hotbar wall
        out.add(new float[] {W / 2 - hw / 2, H - hh, hw, hh});
        out.add(new float[] {W / 2 - 36, H / 2 - 36, 72, 72}); // crosshair
        out.addAll(Toasts.rects());
        out.addAll(EXTRA);
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            if (!NoRender.hide(NoRender.SCOREBOARD) && mc.field_1687.method_8428().method_1189(class_8646.field_45157) != null)
                out.add(new float[] {W - 140 / s, H / 2 - 100 / s, 140 / s, 200 / s}); // scoreboard sidebar
        }
        return out;
    }

    /** Slots in preference order: right, left, right-low, left-low, above, below; slots 6-11 repeat them farther out. */
    private static float[] spot(int slot, float ax, float ay, float w, float h) {
        // Side slots lift the card by 35% of its height. For example, an anchor at (200,100) with
        // an 80x40 form in slot 1 gives (104,86).
        float g = slot < 6 ? GAP1 : GAP2;
        return switch (slot % 6) {
            case 0 -> new float[] {ax + g, ay - h * 0.35f};
            case 1 -> new float[] {ax - g - w, ay - h * 0.35f};
            case 2 -> new float[] {ax + g, ay + 8};
            case 3 -> new float[] {ax - g - w, ay + 8};
            case 4 -> new float[] {ax - w / 2, ay - g - h}; // above
            default -> new float[] {ax - w / 2, ay + g}; // below
        };
    }

    public static void flush(class_332 g) {
        frames++;
        long now = System.currentTimeMillis();
        // The first flush assumes 16 ms; later steps are capped at 0.1 s.
        float dt = lastFlush == 0 ? 0.016f : Math.min(0.1f, (now - lastFlush) / 1000f);
        lastFlush = now;

        List<float[]> res = buildReserved();
        float W = Ui.W(), H = Ui.H();
        List<float[]> placed = new ArrayList<>();
        List<Drawn> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        List<Sub> subs = new ArrayList<>(SUBS);
        // Higher priority first, so earlier cards claim the better spots and later ones must avoid
        // them.
        subs.sort((a, b) -> a.prio != b.prio ? Float.compare(b.prio, a.prio) : a.order - b.order);

        // The keys submitted this frame: a card only adopts a state that is not already being
        // drawn under its own key.
        Set<String> submitted = new HashSet<>();
        for (Sub s : subs) submitted.add(s.id);
        for (Edge e : EDGES) submitted.add(e.id);
        Ui.begin(g);

        for (Sub sub : subs) {
            if (!seen.add(sub.id)) continue; // a duplicate submit of one id draws once
            State st = STATES.get(sub.id);
            // With no state under its own id, a card may take over a nearby vanished card's state.
            if (st == null) st = adopt(sub, submitted);
            // A gone state gives no preferred slot, so a revived card is placed as if fresh.
            int last = st == null || st.gone ? -1 : st.slot;

            float[] best = null; Form bestForm = null; int bestSlot = -1;
            for (Form f : sub.forms) {
                double bestCost = Double.MAX_VALUE;
                for (int slot = 0; slot < 12; slot++) {
                    float[] at = spot(slot, sub.ax, sub.ay, f.w(), f.h());
                    if (at[0] < PAD || at[1] < PAD || at[0] + f.w() > W - PAD || at[1] + f.h() > H - PAD) continue;
                    if (hits(at[0], at[1], f.w(), f.h(), placed, PAD)) continue;
                    if (hits(at[0], at[1], f.w(), f.h(), res, PAD)) continue;
                    // A near slot costs 16 and a far one 48, plus 60 unless it is the last slot,
                    // plus slot*0.01 as a tiebreak. With last=3, slot 3 costs 16.03, slot 0 costs
                    // 76, and far slot 9 costs 108.09.
                    double cost = (slot < 6 ? GAP1 : GAP2) + (slot != last ? 60 : 0) + slot * 0.01;
                    if (cost < bestCost) { bestCost = cost; best = at; bestSlot = slot; }
                }
                if (best != null) { bestForm = f; break; } // the first form that fits wins
            }
            if (best == null) { dropped++; continue; } // nowhere fits

            // The target rectangle, not the glided one, blocks later cards.
            placed.add(new float[] {best[0], best[1], bestForm.w(), bestForm.h()});
            // A kind change on a live card snaps to the new spot instead of gliding.
            boolean morph = st != null && !st.gone && st.kind != bestForm.kind();
            if (st == null || st.gone) {
                if (st == null) { st = new State(); STATES.put(sub.id, st); }
                // Resetting born restarts the fade-in for new or revived keys.
                st.born = now;
                st.gone = false;
                st.x = best[0]; st.y = best[1];
            } else {
                if (morph) { st.x = best[0]; st.y = best[1]; }
                st.x = Ui.glide(st.x, best[0], 14, dt);
                st.y = Ui.glide(st.y, best[1], 14, dt);
            }
            st.w = bestForm.w(); st.h = bestForm.h(); st.kind = bestForm.kind(); st.slot = bestSlot;
            st.d = sub.d; st.ax = sub.ax; st.ay = sub.ay; st.color = sub.color;
            // Elapsed fraction of FADE_IN; for example, 100 ms after born gives ease(0.5).
            float a = Ui.ease((now - st.born) / (float) FADE_IN);
            out.add(new Drawn(sub.id, bestForm.kind(), best[0], best[1], bestForm.w(), bestForm.h(), sub.ax, sub.ay, a));
            draw(g, st, a);
        }

        // ---- off-screen edge arrows ----
        List<Edge> edges = new ArrayList<>(EDGES);
        // List.sort is stable, so arrows of equal priority keep their submission order.
        edges.sort((a, b) -> Float.compare(b.prio, a.prio));
        List<float[]> arrows = new ArrayList<>();
        for (Edge e : edges) {
            // seen is shared with cards, so an id already drawn as a card gets no arrow.
            if (!seen.add(e.id)) continue;
            float dx = e.dx, dy = e.dy, len = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero direction falls back to (0,1).
            if (len < 0.0001f) { dx = 0; dy = 1; } else { dx /= len; dy /= len; }
            float hw = W / 2 - EDGE_IN, hh = H / 2 - EDGE_IN;
            // The ray leaves the inset rectangle at the nearer of its two borders. With W=400,
            // H=300 and direction (1,0): hw=172, so t=172 and the point is (372,150).
            float t = Math.min(Math.abs(dx) < 1e-4f ? Float.MAX_VALUE : hw / Math.abs(dx),
                    Math.abs(dy) < 1e-4f ? Float.MAX_VALUE : hh / Math.abs(dy));
            float px = W / 2 + dx * t, py = H / 2 + dy * t;
            boolean side = Math.abs(dx) * hh > Math.abs(dy) * hw; // which screen edge the ray leaves through
            float w = Ui.width(e.text, 0.9f, false) + 30, h = ARROW_H;
            float[] at = null;
            float reach = side ? H / 2 : W / 2; // march out along the wall until a free span appears
            for (int step = 0; step <= 2 * (int) (reach / 24) && at == null; step++) {
                // Offsets alternate around the exit point: 0, +24, -24, +48, -48, and so on.
                float off = (step + 1) / 2 * 24 * (step % 2 == 1 ? 1 : -1);
                float cx = px + (side ? 0 : off), cy = py + (side ? off : 0);
                // Clamped to stay within PAD of the screen edges.
                float x = Math.max(PAD, Math.min(W - PAD - w, cx - w / 2)), y = Math.max(PAD, Math.min(H - PAD - h, cy - h / 2));
                if (hits(x, y, w, h, placed, PAD) || hits(x, y, w, h, res, PAD)) continue;
                if (hits(x, y, w, h, arrows, 27.99f)) continue; // keep a wider gap between arrows
                at = new float[] {x, y};
            }
            if (at == null) { dropped++; continue; }
            arrows.add(new float[] {at[0], at[1], w, h});
            State st = STATES.get(e.id);
            if (st == null || st.gone) {
                if (st == null) { st = new State(); STATES.put(e.id, st); }
                st.born = now;
                st.gone = false;
                st.x = at[0]; st.y = at[1];
            } else {
                st.x = Ui.glide(st.x, at[0], 14, dt);
                st.y = Ui.glide(st.y, at[1], 14, dt);
            }
            // Captured as finals for the drawer lambda, which is rebuilt every frame so it uses
            // the current direction, colour and text.
            final float fdx = dx, fdy = dy;
            final String text = e.text;
            final int col = e.color;
            // The anchor is the border point; draw skips leader lines for ARROW.
            st.w = w; st.h = h; st.kind = ARROW; st.slot = 0; st.color = col; st.ax = px; st.ay = py;
            st.d = (gr, kind, lx, ly, lw, lh) -> arrow(gr, lx, ly, lw, lh, fdx, fdy, col, text);
            float a = Ui.ease((now - st.born) / (float) FADE_IN);
            out.add(new Drawn(e.id, ARROW, at[0], at[1], w, h, px, py, a));
            draw(g, st, a);
        }

        // ---- fade-outs for keys that went away ----
        Iterator<Map.Entry<String, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, State> en = it.next();
            State st = en.getValue();
            if (seen.contains(en.getKey())) continue;
            // Only the first absent frame sets goneAt, so the fade runs from that moment.
            if (!st.gone) { st.gone = true; st.goneAt = now; }
            float a = 1f - (now - st.goneAt) / (float) FADE_OUT;
            // Removed once the 150 ms fade reaches zero, or after 2 s at most.
            if (a <= 0 || now - st.goneAt > 2_000) { it.remove(); continue; }
            // a fading card mostly covered by a live card is held back instead of drawn
            if (st.kind != PILL && st.kind != ARROW && coveredByCard(st, placed)) { ghostsHeld++; continue; }
            ghostDraws++;
            draw(g, st, a);
        }
        Ui.end(g);

        // Published for callers until the next flush.
        List<float[]> rects = new ArrayList<>(placed);
        rects.addAll(arrows);
        lastRects = rects;
        drawn = out;
        reserved = res;
        // The frame's input is consumed.
        SUBS.clear();
        EDGES.clear();
        EXTRA.clear();
        order = 0;
    }

    private static boolean card(int kind) { return kind == FULL || kind == BRIEF || kind == ESP; }

    /**
     * A card submitted under a new key near a live card state that is not submitted this frame
     * takes over that state instead of appearing fresh.
     */
    private static State adopt(Sub sub, Set<String> submitted) {
        // Only the first form's kind decides whether a submission may adopt.
        if (!card(sub.forms.get(0).kind())) return null; // only cards adopt
        String bestKey = null;
        double bestD = ADOPT_REACH;
        for (Map.Entry<String, State> en : STATES.entrySet()) {
            State o = en.getValue();
            // Gone states, states whose key is submitted this frame and non-card states are never
            // taken.
            if (o.gone || submitted.contains(en.getKey()) || !card(o.kind)) continue;
            double d = Math.hypot(o.ax - sub.ax, o.ay - sub.ay);
            // The nearest anchor strictly within ADOPT_REACH wins.
            if (d < bestD) { bestD = d; bestKey = en.getKey(); }
        }
        if (bestKey == null) return null;
        State o = STATES.remove(bestKey); // the old key is removed, not aliased
        // The state keeps its position, born time and slot, so the new card glides from the old
        // spot with no fade-in and prefers the old slot.
        STATES.put(sub.id, o);
        adopted++;
        return o;
    }

    private static boolean coveredByCard(State st, List<float[]> placed) {
        float area = st.w * st.h;
        if (area <= 0) return false;
        for (float[] r : placed) {
            float ox = Math.min(st.x + st.w, r[0] + r[2]) - Math.max(st.x, r[0]);
            float oy = Math.min(st.y + st.h, r[1] + r[3]) - Math.max(st.y, r[1]);
            // Covered when a single live card overlaps more than a third of the area. For example,
            // 90x30 = 2700, and an overlap of 40x25 = 1000 exceeds 900.
            if (ox > 0 && oy > 0 && ox * oy > area / 3) return true;
        }
        return false;
    }

    private static void draw(class_332 g, State st, float a) {
        // Nearly invisible states and states without a drawer are skipped.
        if (a <= 0.01f || st.d == null) return;
        // Ui.alpha is global for the drawer call and is restored to 1 in finally, even if the
        // drawer throws.
        Ui.alpha = a;
        if (st.kind != ARROW) {
            float x = st.x, y = st.y, w = st.w, h = st.h;
            // The leader ends at the rectangle point nearest the anchor; an anchor inside the
            // rectangle yields a zero-length line.
            float nx = Math.max(x, Math.min(st.ax, x + w)), ny = Math.max(y, Math.min(st.ay, y + h));
            boolean lead = st.kind != PILL || Math.hypot(nx - st.ax, ny - st.ay) > 30; // a pill ON the spot doesn't lead
            if (lead) {
                Ui.line(g, st.ax, st.ay, nx, ny, 1, Ui.fade(Ui.BORDER, 1.6f));
                Ui.rr(g, st.ax - 2, st.ay - 2, 4, 4, 2, Ui.fade(st.color, 0.85f), 0);
            }
        }
        try { st.d.draw(g, st.kind, st.x, st.y, st.w, st.h); } finally { Ui.alpha = 1; }
    }

    private static void arrow(class_332 g, float x, float y, float w, float h, float dx, float dy, int col, String text) {
        Ui.rr(g, x, y, w, h, 5, Ui.GLASS, Ui.BORDER);
        g.method_51448().pushMatrix();
        g.method_51448().translate(x + 12, y + h / 2);
        // atan2(dx,-dy) is 0 for (0,-1), so the glyph, drawn pointing toward negative y with rows
        // widening downward, turns to face the direction.
        g.method_51448().rotate((float) Math.atan2(dx, -dy));
        g.method_51448().scale(0.8f, 0.8f);
        int c = Ui.fade(col, Ui.alpha);
        for (int i = 0; i <= 5; i++) g.method_25294(-i, -7 + i, i + 1, -6 + i, c);
        g.method_25294(-1, -2, 2, 7, c);
        g.method_51448().popMatrix();
        Ui.text(g, text, x + 22, y + 6, col, 0.9f, false);
    }
}
