/*
 * Runs the hosted client for a few real frames and reads back what was drawn, to check the HUD
 * layout, toasts, callouts and chat notices. Tests change shared state: module switches, saved
 * panel places, the toast queue and the F1 flag. Each test puts that state back in finally, so
 * later tests start from the same state.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.vantage.Host;
import dev.vantage.core.event.Events;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.notify.Notify;
import dev.vantage.module.donut.DonutRegions;
import dev.vantage.module.render.Radar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** The HUD pass and what it draws: panels in their corners or pins, toasts, callouts; and the chat notices. */
class HudTest {

    /** The HUD's text once everything on it has faded in (on the real clock). */
    private static List<class_332.Drawn> hud() throws InterruptedException {
        return hud(() -> {});
    }

    /** The same, with something submitted before every frame (as callers of the callouts do). */
    private static List<class_332.Drawn> hud(Runnable each) throws InterruptedException {
        // The screen is set to null so the HUD pass runs. There are four frames with a 200 ms
        // sleep before each one after the first, which gives about 600 ms of real time. Only the
        // last frame's drawing is returned.
        Host.start().method_1507(null);
        for (int i = 0; i < 4; i++) {
            if (i > 0) Thread.sleep(200);
            // This runs before each frame, so the captured frame includes whatever it submitted.
            each.run();
            Main.frame();
        }
        return Main.lastScreen();
    }

    private static List<String> texts(List<class_332.Drawn> shot) {
        // Only the text is kept, in draw order, so indexOf finds the first drawn item with that
        // text.
        return shot.stream().map(class_332.Drawn::text).toList();
    }

    private static Hud.Slot slot(String id) {
        // Returns null when no panel with that id was laid out this frame; the radar check relies
        // on this once the radar is off.
        return Hud.slots().stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
    }

    private static boolean overlap(Hud.Slot a, Hud.Slot b) {
        // This is a strict rectangle intersection, so touching edges do not count. For example,
        // take a at x 0 and w 10, and b at x 10: 10 < 10 is false, so there is no overlap.
        return a.x() < b.x() + b.w() && b.x() < a.x() + a.w() && a.y() < b.y() + b.h() && b.y() < a.y() + a.h();
    }

    /** A callout card that writes its text, anchored at a point. */
    private static void card(String id, String text, float x, float y) {
        // The card has one FULL form of 60 by 20 and writes its text 4 px in from its top left
        // corner.
        Callouts.submit(id, x, y, 1, 0xFFFFFFFF, List.of(new Callouts.Form(Callouts.FULL, 60, 20)),
            (g, kind, cx, cy, w, h) -> Ui.text(g, text, cx + 4, cy + 4, 0xFFFFFFFF, 1, false));
    }

    @Test
    void eachFrameTheHudPassDrawsPanelsCalloutsAndToastsAndF1HidesIt() throws Exception {
        var mc = Host.start();
        // Clearing first matters because only the newest four toasts are kept, and older toasts
        // could push "Saved" out.
        Toasts.clear();
        try {
            Toasts.ok("Saved", "all good");
            List<String> shown = texts(hud(() -> card("spot", "Spot", 300, 300)));
            // "Vantage", "XYZ " and "Facing " come from the panels shown by default, "Saved" and
            // "all good" from the toast, and "Spot" from the callout.
            assertTrue(shown.containsAll(List.of("Vantage", "XYZ ", "Facing ", "Saved", "all good", "Spot")), shown.toString());

            mc.field_1690.field_1842 = true; // F1
            // With F1 set, nothing at all is drawn: no panels, toasts or callouts.
            assertTrue(texts(hud()).isEmpty());
        } finally {
            mc.field_1690.field_1842 = false;
            Toasts.clear();
        }
    }

    @Test
    void modulePanelsStackInTheirCornersWithoutOverlapping() throws Exception {
        Radar radar = Modules.get(Radar.class);
        DonutRegions regions = Modules.get(DonutRegions.class);
        // Both switches are remembered so that finally can restore them whatever the test changed.
        boolean radarWas = radar.isEnabled(), regionsWas = regions.isEnabled();
        radar.setEnabled(true);
        regions.setEnabled(true);
        try {
            hud();
            Hud.Slot mark = slot("watermark"), map = slot("radar"), list = slot("modules"), grid = slot("regions");
            assertNotNull(map);
            assertNotNull(grid);
            assertEquals(mark.x(), map.x(), 0.01); // the top left stack: watermark, then the radar under it
            assertTrue(map.y() >= mark.y() + mark.h() && !overlap(mark, map));
            // The regions panel stacks under the module list in the same corner, and the two must
            // not intersect.
            assertTrue(grid.y() >= list.y() + list.h() && !overlap(list, grid));
            assertTrue(grid.x() + grid.w() > Ui.W() - 10, "the top right stack hugs the right edge");

            radar.setEnabled(false);
            hud();
            // A switched-off module gets no slot at all.
            assertEquals(null, slot("radar"));
        } finally {
            radar.setEnabled(radarWas);
            regions.setEnabled(regionsWas);
        }
    }

    @Test
    void aPanelIsPinnedAtAnAnchorOrStackedInAnotherCornerAndABadSavedPlaceFallsBack() throws Exception {
        // Every panel's saved place is taken first, so finally can load it back.
        var before = HudElements.save();
        try {
            Host.say(".hud move coords center");
            hud();
            Hud.Slot c = slot("coords");
            // The center anchor puts the panel's middle within 1 px of the screen's middle on both
            // axes.
            assertEquals(Ui.W() / 2, c.x() + c.w() / 2, 1);
            assertEquals(Ui.H() / 2, c.y() + c.h() / 2, 1);

            Host.say(".hud move coords top-left");
            hud();
            c = slot("coords");
            Hud.Slot mark = slot("watermark");
            // Moving coords to a corner unpins it, and it stacks below the watermark on the left
            // side.
            assertTrue(c.y() >= mark.y() + mark.h() && c.x() < 10, "it joins the top left stack");

            // load returns one problem for each unusable anchor or corner, and each such panel
            // falls back to its default. The unknown id "gone" raises no problem.
            List<String> problems = HudElements.load(JsonParser.parseString(
                "{\"coords\": {\"anchor\": \"middle\"}, \"radar\": {\"corner\": \"top\"}, \"gone\": {\"x\": 5, \"y\": 6}}").getAsJsonObject());
            assertEquals(List.of("HUD element Coords: its saved place was not usable (unknown anchor \"middle\"), the default is used.",
                "HUD element Radar: its saved place was not usable (unknown corner \"top\"), the default is used."), problems);
            hud();
            c = slot("coords");
            // The fallback for coords is bottom right: its right edge is within 10 px of the
            // screen width, and its bottom is within 60 px of the screen height.
            assertTrue(c.x() + c.w() > Ui.W() - 10 && c.y() + c.h() > Ui.H() - 60, "back in its bottom right corner");
            assertTrue(HudElements.save().has("gone"), "a panel this build does not know keeps its saved place");
        } finally {
            HudElements.load(before);
            Config.markDirty();
        }
    }

    @Test
    void toastsStackAtTheBottomRightNewestLowestAndANoteRewritesItsToast() throws Exception {
        Toasts.clear();
        try {
            Toasts.ok("First", "one");
            Toasts.warn("Second", "two");
            Toasts.note("Status", "busy");
            // A note with the same title rewrites the body of its toast instead of adding a toast,
            // so "busy" is gone.
            Toasts.note("Status", "done");
            var shot = hud();
            List<String> shown = texts(shot);
            assertTrue(shown.containsAll(List.of("First", "one", "Second", "two", "Status", "done")) && !shown.contains("busy"), shown.toString());
            var first = shot.get(shown.indexOf("First"));
            var status = shot.get(shown.indexOf("Status"));
            assertTrue(status.y() > first.y(), "the newest sits at the bottom");
            assertTrue(first.x() > 300 && first.y() > 120, "bottom right of the 427 x 240 screen");

            // Four more toasts make eight in all; only the newest four survive, so "First" drops
            // out.
            for (int i = 0; i < 4; i++) Toasts.ok("More " + i, "x");
            assertFalse(texts(hud()).contains("First"), "only the newest four are kept");
        } finally {
            Toasts.clear();
        }
    }

    @Test
    void calloutsTakeAFreeSlotByTheirAnchorAndEdgeArrowsSitOnTheBorder() throws Exception {
        List<String> shown = texts(hud(() -> {
            card("a", "A", 300, 300);
            // The reserved box spans x 310 to 430 and y 270 to 330, which covers the right side of
            // the anchor at 300, 300. The card must therefore go left, ending at x 300 or less.
            Callouts.reserve(310, 270, 120, 60); // the slot right of the anchor is taken
            Callouts.edge("far", 0, -1, 1, 0xFFFFFFFF, "North"); // something off screen, straight ahead
        }));
        assertTrue(shown.containsAll(List.of("A", "North")), shown.toString());
        // Callouts.drawn holds the placed boxes of the last frame, with their ids, kinds and
        // sizes.
        var a = Callouts.drawn().stream().filter(d -> d.id().equals("a")).findFirst().orElseThrow();
        assertTrue(a.x() + a.w() <= 300, "placed left of its anchor");
        var far = Callouts.drawn().stream().filter(d -> d.id().equals("far")).findFirst().orElseThrow();
        assertTrue(far.y() < 40 && far.kind() == Callouts.ARROW, "the arrow sits on the top edge");
    }

    @Test
    void chatNoticesCarryThePrefixAndRepeatsAndFloodsAreHeldBack() throws Exception {
        var mc = Host.start();
        Events.Owner owner = new Events.Owner() {
            @Override public String ownerName() { return "Tester"; }
            @Override public int ownerRank() { return 0; }
        };
        // Lines already in chat before index at are ignored, so earlier tests' output does not
        // matter.
        var chat = mc.field_1705.method_1743().lines();
        int at = chat.size();
        Notify.info(owner, "Found a chest");
        Notify.info(owner, "Found a chest"); // the same line again within its cooldown
        // The info line has used one of the owner's five slots, so Warning 0 to 3 fill the window,
        // and Warning 4 and 5 are held. The error still passes.
        for (int i = 0; i < 6; i++) Notify.warning(owner, "Warning " + i);
        Notify.error(owner, "Broke");
        List<String> lines = new ArrayList<>();
        for (int i = at; i < chat.size(); i++) lines.add(chat.get(i).getString());
        assertEquals(List.of("[Vantage] Found a chest", "[Vantage] Warning 0", "[Vantage] Warning 1", "[Vantage] Warning 2",
            "[Vantage] Warning 3", "[Vantage] Broke"), lines); // five a window per owner; errors always
        // The 2.1 s sleep lets the next tick report the two held lines as a count under the
        // owner's name.
        Thread.sleep(2100);
        assertEquals(List.of("[Vantage] Tester: 2 more messages held back"), Host.say(":tick 1"));
    }

    @Test
    void savedDataProblemsAreAnnouncedFourAtATime() {
        Host.start();
        Notify.worldLeft(); // nothing said before counts against this
        // Six problems: the tick shows four of them, and the remaining two are folded into one
        // summary line.
        for (int i = 1; i <= 6; i++) Notices.add("wheel.json", "entry " + i + " is damaged");
        List<String> said = Host.say(":tick 1");
        assertEquals(List.of("[Vantage] wheel.json: entry 1 is damaged", "[Vantage] wheel.json: entry 2 is damaged",
            "[Vantage] wheel.json: entry 3 is damaged", "[Vantage] wheel.json: entry 4 is damaged",
            "[Vantage] wheel.json: 2 more problem(s), listed in the log."), said);
        assertFalse(Notices.hasUnshown());
        // The notices for this file are cleared so that no later tick announces them again.
        Notices.clear("wheel.json");
    }
}
