/*
 * Runs an automated in-game check of the SeedCoal predictor, and only when the vantage.seedtest
 * system property holds a seed. A tick handler moves through numbered stages. It creates a world
 * with that seed, checks feature indices, compares predicted coal and then emerald positions with
 * the blocks in loaded chunks, saves screenshots, and hands off to SeedCrackTest. The static step,
 * wait and seed fields carry state between ticks, and wait holds each stage back so terrain can
 * load. Every result is logged with a PASS, FAIL or INFO tag.
 */
package dev.vantage;

import com.mojang.datafixers.util.Pair;

import dev.vantage.core.Modules;
import dev.vantage.core.Vantage;
import dev.vantage.core.seed.SeedOres;
import dev.vantage.module.finder.SeedCoal;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1132;
import net.minecraft.class_1267;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2893;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3218;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_638;
import net.minecraft.class_6796;
import net.minecraft.class_6816;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7510;
import net.minecraft.class_7712;
import net.minecraft.class_7924;

public final class SeedTest {
    /**
     * Current stage; 20 matches no case, so the default branch does nothing and the run ends
     * there.
     */
    private static int step;
    /**
     * Number of ticks to skip before the next stage; each skipped tick lowers it by one.
     */
    private static int wait;
    private static long seed;

    /**
     * With no property, or an empty one, no handler is registered and the test never runs; a
     * non-numeric value makes Long.parseLong throw out of this method.
     */
    static void register() {
        String seedProp = System.getProperty("vantage.seedtest");
        if (seedProp == null || seedProp.isEmpty()) return;
        seed = Long.parseLong(seedProp);
        ClientTickEvents.END_CLIENT_TICK.register(SeedTest::tick);
    }

    /**
     * Every line starts with "SEED" so test output can be filtered from other log lines.
     */
    private static void log(String kind, String msg) {
        Vantage.LOG.info("SEED {} {}", kind, msg);
    }

    /**
     * Each string is run as a command through the integrated server's command manager, in the
     * order given.
     */
    private static void run(class_310 mc, String... cmds) {
        for (String c : cmds)
            mc.method_1576().method_3734().method_44252(mc.method_1576().method_3739().method_9217(), c);
    }

    /**
     * Each call either uses up one waiting tick or runs exactly one stage; any Throwable logs a
     * crash, calls method_1592 and parks step at 20.
     */
    private static void tick(class_310 mc) {
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            switch (step) {
                case 0 -> {
                    // Stage 0 waits until the screen is a class_442 instance before setting an
                    // option to 8 and creating the world.
                    if (!(mc.field_1755 instanceof class_442)) return;
                    mc.field_1690.method_42503().method_41748(8);
                    // The timestamp makes each run's world name unique, so repeated runs never
                    // reuse an existing save.
                    String name = "vantage-seed-" + System.currentTimeMillis();
                    class_1940 li = new class_1940(name, class_1934.field_9219, false,
                            class_1267.field_5801, true,
                            new class_1928(class_7712.field_40260.comp_1011()),
                            class_7712.field_40260);
                    class_5285 go = new class_5285(seed, false, false);
                    mc.method_41735().method_41895(name, li, go,
                            rm -> rm.method_46762(class_7924.field_41250)
                                    .method_46747(class_5317.field_25050).comp_349().method_45546(),
                            mc.field_1755);
                    step = 1;
                }
                case 1 -> {
                    // Stage 1 starts only once the player and world exist and no screen is open,
                    // meaning the new world has finished loading.
                    if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
                    run(mc, "gamerule advance_time false", "time set noon", "tp @p 0 40 0");
                    indices(mc);
                    // 600 ticks is 30 seconds at the standard 20 ticks per second, time for chunks
                    // around the teleport target to generate.
                    wait = 600;
                    step = 2;
                }
                case 2 -> {
                    // The raw prediction is compared before the module is enabled, so this check
                    // calls sc.predict directly.
                    compare(mc, false);
                    SeedCoal sc = Modules.get(SeedCoal.class);
                    sc.setEnabled(true);
                    sc.useSeed(seed);
                    wait = 100;
                    step = 3;
                }
                case 3 -> {
                    SeedCoal sc = Modules.get(SeedCoal.class);
                    log(sc.shown().size() + sc.seen().size() > 0 ? "PASS" : "FAIL",
                            "module draws " + sc.shown().size() + " hidden + " + sc.seen().size() + " visible coal, info " + sc.info());
                    log(sc.seedState().equals("matches") ? "PASS" : "FAIL",
                            "seed vs login hash: " + sc.seedState());
                    // Emerald drawing is switched off so the coal screenshot shows only coal.
                    sc.emerald.set(false);
                    // Hidden positions are preferred, with visible ones as the fallback.
                    aim(mc, sc.shown().isEmpty() ? sc.seen() : sc.shown(), 6);
                    wait = 60;
                    step = 4;
                }
                case 4 -> {
                    File dir = new File(System.getProperty("vantage.shotdir", "."));
                    class_318.method_22690(dir, "seed-coal.png", mc.method_1522(), 1, m -> {});
                    wait = 20;
                    step = 5;
                }
                case 5 -> {
                    class_1132 server = mc.method_1576();
                    class_3218 lvl = server.method_30002();
                    // Looks from class_2338.field_10980 for the nearest biome whose key path is in
                    // EMERALD_BIOMES, within 6400 blocks according to the failure message.
                    Pair<class_2338, class_6880<class_1959>> found = lvl.method_42108(
                            b -> b.method_40230().map(k -> SeedCoal.EMERALD_BIOMES.contains(k.method_29177().method_12832())).orElse(false),
                            class_2338.field_10980, 6400, 32, 64);
                    // Without a match the run ends here, skipping the emerald stages and
                    // SeedCrackTest.
                    if (found == null) {
                        log("FAIL", "no emerald biome within 6400 blocks");
                        mc.method_1592();
                        step = 20;
                        break;
                    }
                    class_2338 bp = found.getFirst();
                    log("INFO", "emerald biome " + found.getSecond().method_40230()
                            .map(k -> k.method_29177().method_12832()).orElse("?") + " at " + bp.method_10263() + " " + bp.method_10260());
                    run(mc, "tp @p " + bp.method_10263() + " 150 " + bp.method_10260());
                    // A longer wait than in stage 1, because the new area may be far from any
                    // chunk generated so far.
                    wait = 700;
                    step = 6;
                }
                case 6 -> {
                    SeedCoal sc = Modules.get(SeedCoal.class);
                    sc.emerald.set(true);
                    compare(mc, true);
                    sc.useSeed(seed);
                    wait = 100;
                    step = 7;
                }
                case 7 -> {
                    SeedCoal sc = Modules.get(SeedCoal.class);
                    log(sc.shownEmerald().size() + sc.seenEmerald().size() > 0 ? "PASS" : "FAIL",
                            "module draws " + sc.shownEmerald().size() + " hidden + " + sc.seenEmerald().size() + " visible emerald");
                    sc.coal.set(false);
                    // Unlike the coal shot, visible emerald positions are tried first, at a
                    // distance of 5 blocks.
                    aim(mc, sc.seenEmerald().isEmpty() ? sc.shownEmerald() : sc.seenEmerald(), 5);
                    wait = 60;
                    step = 8;
                }
                case 8 -> {
                    File dir = new File(System.getProperty("vantage.shotdir", "."));
                    class_318.method_22690(dir, "seed-emerald.png", mc.method_1522(), 1, m -> {});
                    wait = 20;
                    step = 9;
                }
                case 9 -> {
                    SeedCrackTest.run(mc, seed);
                    log("INFO", "done");
                    mc.method_1592();
                    step = 20;
                }
                default -> {
                }
            }
        } catch (Throwable t) {
            Vantage.LOG.error("SEED FAIL crashed", t);
            mc.method_1592();
            step = 20;
        }
    }

    /**
     * Teleports dist blocks above the first listed position and calls method_36457 with 90; an
     * empty list leaves the player where it is and uses 60.
     */
    private static void aim(class_310 mc, List<class_2338> list, int dist) {
        if (list.isEmpty()) {
            mc.field_1724.method_36457(60);
            return;
        }
        class_2338 t = list.get(0);
        run(mc, "tp @p " + t.method_10263() + " " + (t.method_10264() + dist) + " " + t.method_10260());
        mc.field_1724.method_36457(90);
    }

    /**
     * Checks the ore feature indices hardcoded in SeedOres against those the running game computes
     * from every overworld biome's feature lists. It then writes the live values into SeedOres
     * even when a check failed, so later predictions use what the game really uses. k is the
     * ordinal of field_13176, which the log names UNDERGROUND_ORES and expects to be 6.
     */
    private static void indices(class_310 mc) {
        class_1132 server = mc.method_1576();
        class_2794 noise = server.method_30002().method_14178().method_12129();
        List<class_6880<class_1959>> biomes =
                List.copyOf(noise.method_12098().method_28443());
        List<class_7510.class_6827> steps =
                class_7510.method_44210(biomes, b -> b.comp_349().method_30970().method_30983(), true);
        class_2378<class_6796> reg =
                server.method_30611().method_30530(class_7924.field_41245);
        class_6796 up = reg.method_29107(class_6816.field_36069);
        class_6796 lo = reg.method_29107(class_6816.field_36070);
        int k = class_2893.class_2895.field_13176.ordinal();
        class_7510.class_6827 data = steps.get(k);
        int iu = data.comp_304().applyAsInt(up);
        int il = data.comp_304().applyAsInt(lo);
        log(k == 6 ? "PASS" : "FAIL", "step UNDERGROUND_ORES = " + k);
        log(iu == SeedOres.INDEX_UPPER && il == SeedOres.INDEX_LOWER ? "PASS" : "FAIL",
                "feature index upper " + iu + " lower " + il + " (hardcoded " + SeedOres.INDEX_UPPER + " " + SeedOres.INDEX_LOWER + ")");
        // Counts the biomes whose step-k list lacks either of the two coal features.
        int missing = 0;
        for (class_6880<class_1959> b : biomes) {
            List<class_6885<class_6796>> f = b.comp_349().method_30970().method_30983();
            // The size test guards against biomes with fewer than k+1 steps before get(k) is
            // called.
            boolean has = f.size() > k && f.get(k).method_40239().anyMatch(h -> h.comp_349() == up) && f.get(k).method_40239().anyMatch(h -> h.comp_349() == lo);
            if (!has) {
                missing++;
                log("INFO", "no coal in biome " + b.method_55840());
            }
        }
        log(missing == 0 ? "PASS" : "INFO", biomes.size() + " overworld biomes, " + missing + " without coal");
        class_6796 em = reg.method_29107(class_6816.field_36046);
        int ie = data.comp_304().applyAsInt(em);
        log("INFO", "ore_emerald feature index " + ie);
        int bad = 0;
        int with = 0;
        for (class_6880<class_1959> b : biomes) {
            List<class_6885<class_6796>> f = b.comp_349().method_30970().method_30983();
            boolean has = f.size() > k && f.get(k).method_40239().anyMatch(h -> h.comp_349() == em);
            // A biome without a key maps to "", which is then looked up in EMERALD_BIOMES.
            boolean listed = SeedCoal.EMERALD_BIOMES.contains(b.method_40230().map(x -> x.method_29177().method_12832()).orElse(""));
            if (has) with++;
            // A mismatch counts both ways: emerald present but not listed, or listed but absent.
            if (has != listed) {
                bad++;
                log("INFO", "emerald biome mismatch " + b.method_55840() + " real " + has);
            }
        }
        log(bad == 0 ? "PASS" : "FAIL", with + " biomes carry ore_emerald, " + bad + " differ from the module's list");
        SeedOres.INDEX_EMERALD = ie;
        SeedOres.INDEX_UPPER = iu;
        SeedOres.INDEX_LOWER = il;
    }

    /**
     * Predicts ores for an 11x11 chunk area around the player but scans blocks only in the inner
     * 9x9, so ores predicted from ring chunks that reach into the inner area still count. With pcx
     * 0 the scan runs from x0 -64 to x1 (5<<4)-1 = 79, which is 144 blocks or 9 chunks. The shift
     * by 4 floors negatives, so block x -20 gives chunk -2.
     */
    private static void compare(class_310 mc, boolean em) {
        String nm = em ? "emerald" : "coal";
        SeedCoal sc = Modules.get(SeedCoal.class);
        class_638 lv = mc.field_1687;
        class_2338 pp = mc.field_1724.method_24515();
        int pcx = pp.method_10263() >> 4;
        int pcz = pp.method_10260() >> 4;
        int outer = 5;
        int inner = 4;
        int loaded = 0;
        Set<Long> pred = new HashSet<>();
        Set<Long> predUpper = new HashSet<>();
        for (int x = -outer; x <= outer; x++)
            for (int z = -outer; z <= outer; z++) {
                // Only chunks already at status field_12803 count, because the false argument
                // stops new ones from loading; the log needs all 121 of them.
                if (lv.method_2935().method_2857(pcx + x, pcz + z, class_2806.field_12803, false) instanceof class_2818) {
                    loaded++;
                    for (SeedOres.Ore o : sc.predict(seed, pcx + x, pcz + z)) {
                        if (o.emerald() != em) continue;
                        // Positions are packed into longs so the sets match by value.
                        long k = class_2338.method_10064(o.x(), o.y(), o.z());
                        pred.add(k);
                        if (o.upper()) predUpper.add(k);
                    }
                }
            }
        log(loaded == (2 * outer + 1) * (2 * outer + 1) ? "PASS" : "FAIL", loaded + " chunks loaded for the comparison");
        int real = 0, hit = 0, predIn = 0, predOk = 0, predAir = 0, realUpper = 0, hitUpper = 0, realDeep = 0, hitDeep = 0;
        int x0 = (pcx - inner) << 4, x1 = ((pcx + inner + 1) << 4) - 1;
        int z0 = (pcz - inner) << 4, z1 = ((pcz + inner + 1) << 4) - 1;
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = lv.method_31607(); y < lv.method_31607() + lv.method_31605(); y++) {
                    class_2680 s = lv.method_8320(p.method_10103(x, y, z));
                    long k = p.method_10063();
                    // Despite its name, isCoal tests the two emerald blocks when em is true; each
                    // ore has a plain and a deepslate block, the latter being field_29219 or
                    // field_29220.
                    boolean isCoal = em
                            ? s.method_27852(class_2246.field_10013) || s.method_27852(class_2246.field_29220)
                            : s.method_27852(class_2246.field_10418) || s.method_27852(class_2246.field_29219);
                    if (isCoal) {
                        real++;
                        if (pred.contains(k)) hit++;
                        if (s.method_27852(class_2246.field_29219) || s.method_27852(class_2246.field_29220)) {
                            realDeep++;
                            if (pred.contains(k)) hitDeep++;
                        }
                        if (y >= 132) {
                            realUpper++;
                            if (pred.contains(k)) hitUpper++;
                        }
                    }
                    // Precision counts only predictions that fall inside the scanned area; predAir
                    // counts predicted spots that are air or hold a non-empty fluid.
                    if (pred.contains(k)) {
                        predIn++;
                        if (isCoal) predOk++;
                        else if (s.method_26215() || !s.method_26227().method_15769()) predAir++;
                    }
                }
            }
        }
        // Recall is found over real ores, e.g. 190 of 200 gives 95.00%, just enough to pass; with
        // no real ore it is 0 and fails through the real > 0 check.
        double recall = real == 0 ? 0 : 100.0 * hit / real;
        double precision = predIn == 0 ? 0 : 100.0 * predOk / predIn;
        log("INFO", String.format("%s inner %dx%d chunks: real %d, predicted %d, real found %d (%.2f%%), predictions right %d (%.2f%%), predicted in air/fluid %d",
                nm, 2 * inner + 1, 2 * inner + 1, real, predIn, hit, recall, predOk, precision, predAir));
        log("INFO", String.format("%s deepslate variant: real %d, found %d", nm, realDeep, hitDeep));
        if (!em) log("INFO", String.format("Y>=132: real %d, found %d", realUpper, hitUpper));
        log(recall >= 95.0 && real > 0 ? "PASS" : "FAIL", String.format("%s recall %.2f%% (>= 95)", nm, recall));
        log(precision >= 90.0 ? "PASS" : "FAIL", String.format("%s precision %.2f%% (>= 90)", nm, precision));
        // A second pass logs up to 8 real ores with no prediction; the cap is in all three loop
        // conditions, so scanning stops once 8 are found.
        int shownMiss = 0;
        for (int x = x0; x <= x1 && shownMiss < 8; x++)
            for (int z = z0; z <= z1 && shownMiss < 8; z++)
                for (int y = lv.method_31607(); y < lv.method_31607() + lv.method_31605() && shownMiss < 8; y++) {
                    class_2680 s = lv.method_8320(p.method_10103(x, y, z));
                    boolean isCoal = em
                            ? s.method_27852(class_2246.field_10013) || s.method_27852(class_2246.field_29220)
                            : s.method_27852(class_2246.field_10418) || s.method_27852(class_2246.field_29219);
                    if (isCoal && !pred.contains(p.method_10063())) {
                        shownMiss++;
                        log("INFO", "missed real " + nm + " at " + x + " " + y + " " + z);
                    }
                }
    }

    private SeedTest() {
    }
}
