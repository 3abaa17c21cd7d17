package dev.vantage.module.finder;

import static dev.vantage.module.Rig.chunk;
import static dev.vantage.module.Rig.draw;
import static dev.vantage.module.Rig.line;
import static dev.vantage.module.Rig.part;
import static dev.vantage.module.Rig.say;
import static dev.vantage.module.Rig.send;
import static dev.vantage.module.Rig.unload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;

import java.util.BitSet;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2626;
import net.minecraft.class_2672;
import net.minecraft.class_2673;
import net.minecraft.class_2676;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_6603;
import net.minecraft.class_6606;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Base Finder's parts that read what the server lets slip: palettes, light, level events, sky light, ticking chunks, growth. */
class LeakFindersTest {
    @Test
    void paletteScanFlagsASectionWhosePaletteListsAnOreNoCellHolds() {
        say("/setblock 5 -50 5 diamond_ore", "/setblock 5 -50 5 air"); // the palette keeps the ore's entry
        try (var p = part("palette-scan")) {
            PaletteScan scan = Modules.get(PaletteScan.class);
            assertTrue(scan.known().contains("0 -4 0"), scan.known().toString());
            assertTrue(scan.known().stream().noneMatch(k -> k.equals("2 -4 0")), "a plain section is not flagged");
            assertNotEquals(0, draw(scan));
        }
    }

    @Test
    void lightScanConfirmsLightInsideAnOpaqueBlock() throws Exception {
        say("/setblock -30 -40 -30 dirt");
        try (var p = part("light-scan")) {
            byte[] levels = new byte[2048];
            new class_2804(levels).set(-30 & 15, -40 & 15, -30 & 15, 8); // lit, yet the block there is plain dirt
            BitSet mask = new BitSet();
            mask.set(-3 - (-4 - 1)); // section -3, counted from one below the bottom
            Main.send(new class_2676(-2, -2, new class_6606(new BitSet(), mask, new BitSet(), new BitSet(), List.of(), List.of(levels))));
            LightScan scan = Modules.get(LightScan.class);
            for (int i = 0; i < 20 && scan.pending() > 0; i++) say(); // the sections queued on switching on go first
            Thread.sleep(3100); // a find waits three seconds for the light to settle
            say();
            assertEquals("Light 8 inside solid block at -30 -40 -30", Toasts.last("Light Scan"));
            assertNotEquals(0, draw(scan));
        } finally {
            say("/setblock -30 -40 -30 air");
        }
    }

    @Test
    void deepLeaksMarksABlockBrokenWithNobodyInSight() {
        Host.start();
        try (var p = part("deep-leaks")) {
            DeepLeaks leaks = Modules.get(DeepLeaks.class);
            int before = leaks.finds().size();
            Main.send(new class_2673(2001, new class_2338(40, -62, 40), raw(class_2246.field_10340), false));
            assertEquals("Block broken (stone), nobody in sight", leaks.finds().get(leaks.finds().size() - 1).text());
            // grass broken, or a block broken next to a player, tells nothing
            Main.send(new class_2673(2001, new class_2338(40, -61, 36), raw(class_2246.field_10219), false));
            Main.send(new class_2673(2001, new class_2338(10, -61, 10), raw(class_2246.field_10340), false));
            assertEquals(before + 1, leaks.finds().size());
            assertNotEquals(0, draw(leaks));
        }
    }

    /** The number the server sends for a block's default state. */
    private static int raw(class_2248 b) {
        for (int i = 0; ; i++) if (class_2248.method_9531(i) == b.method_9564()) return i;
    }

    @Test
    void skyFingerprintReportsZeroedSkyLightDeepDownButHoldsItWhileYouAreBelowZero() throws Exception {
        try (var p = part("sky-fingerprint")) {
            assertTrue(send(sky(5, 0)).stream().noneMatch(l -> l.contains("Sky fingerprint")), "held while below Y 0");
            say("/tp 8.5 10 8.5");
            assertTrue(line(send(sky(4, 0)), "Sky fingerprint").endsWith("touched rock at chunk 4 0 (72 8)"));
        } finally {
            say("/tp 8.5 -60 8.5");
        }
    }

    /** A light packet whose sky light for section -4 (Y -64..-49) is all zero. */
    private static class_2676 sky(int cx, int cz) {
        BitSet mask = new BitSet();
        mask.set(1);
        return new class_2676(cx, cz, new class_6606(mask, new BitSet(), new BitSet(), new BitSet(), List.of(new byte[2048]), List.of()));
    }

    @Test
    void simulationRingReportsGrowthInAChunkBeyondYourOwnSimulation() throws Exception {
        class_310 mc = Host.start();
        int view = mc.field_1690.method_38521();
        class_2338 soil = new class_2338(70, 5, 8);
        try (var p = part("simulation-ring")) {
            mc.field_1690.method_42503().method_41748(4); // simulation 1, so the ring is chunks 3..4 away
            say("/tp 8.5 10 8.5");
            class_2818 far = chunk(4, 0);
            far.set(soil, class_2246.field_10566.method_9564());
            Main.send(new class_2672(4, 0, far, new class_6603(), class_6606.empty()));
            Thread.sleep(3100); // fresh chunks and teleports settle first
            // the dirt grew grass: someone is near enough to tick it
            assertTrue(line(send(new class_2626(soil, class_2246.field_10219.method_9564())), "Simulation Ring").endsWith("someone keeps chunk 4 0 ticking (72 8)"));
            assertNotEquals(0, draw(Modules.get(SimulationRing.class)));
        } finally {
            mc.field_1690.method_42503().method_41748(view);
            unload(4, 0);
            say("/tp 8.5 -60 8.5");
        }
    }

    @Test
    void owedGrowthFlagsTheGapInLandThatStillOwesGrowthAllAround() throws Exception {
        Host.start();
        OwedGrowth owed = Modules.get(OwedGrowth.class);
        int[][] around = {{13, 0}, {7, 0}, {10, 3}}; // east, west and south of chunk 10 0, out past the world you stand in
        try (var p = part("owed-growth")) {
            owed.proof.set(false);
            owed.sensitivity.set(1.0);
            owed.radius.set(2.0);
            Main.send(new class_2672(10, 0, chunk(10, 0), new class_6603(), class_6606.empty())); // nothing there owes growth
            for (int[] c : around) { // covered grass, which would have turned to dirt had anyone been near
                class_2818 ch = chunk(c[0], c[1]);
                class_2338 at = new class_2338(c[0] * 16 + 8, -61, c[1] * 16 + 8);
                ch.set(at, class_2246.field_10219.method_9564());
                ch.set(at.method_10084(), class_2246.field_10340.method_9564());
                Main.send(new class_2672(c[0], c[1], ch, new class_6603(), class_6606.empty()));
            }
            for (int i = 0; i < 40 && !owed.flagged().contains(class_1923.method_8331(10, 0)); i++) { // the flag pass runs on its own thread
                say();
                Thread.sleep(25);
            }
            assertTrue(owed.flagged().contains(class_1923.method_8331(10, 0)), owed.info());
            for (int[] c : around) assertFalse(owed.flagged().contains(class_1923.method_8331(c[0], c[1]))); // owed land is no gap
            assertTrue(draw(owed) > 0); // its tile
        } finally {
            unload(10, 0);
            for (int[] c : around) unload(c[0], c[1]);
            owed.proof.reset();
            owed.sensitivity.reset();
            owed.radius.reset();
        }
    }
}
