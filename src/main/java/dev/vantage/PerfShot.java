/*
 * Drives an automated, opt-in performance run through a tick-driven state machine with no other
 * entry point than the client end-of-tick callback. Each tick first drains the shared wait
 * countdown, then executes the case selected by step, which moves from world creation to
 * force-loading and scene building, enabling BaseFinder, two measured phases and shutdown. The
 * static fields carry all progress between ticks, so the phases must run in order and only once
 * per process.
 */
package dev.vantage;

import dev.vantage.core.Modules;
import dev.vantage.core.Perf;
import dev.vantage.core.Vantage;
import dev.vantage.module.finder.BaseFinder;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1267;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7712;
import net.minecraft.class_7924;

/** Automated perf run: creates a throwaway flat world, force-loads the area
 * around spawn, builds a small test scene, then logs Perf reports while the
 * camera spins and while the pause menu is open. Opt-in via -Dvantage.perf. */
public final class PerfShot {
    /**
     * step selects the phase (0 to 5), wait is a tick countdown that suspends every phase, and t
     * counts ticks inside the measured phases.
     */
    private static int step, wait, t;
    /**
     * Set once so the forceload command is issued a single time before case 1 re-enters and builds
     * the scene.
     */
    private static boolean loaded;

    static void register() {
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case, so
        // an absent or other value never registers the tick handler.
        if (!Boolean.getBoolean("vantage.perf")) return;
        ClientTickEvents.END_CLIENT_TICK.register(PerfShot::tick);
    }

    /**
     * Commands run in argument order, each with a fresh command source.
     */
    private static void run(class_310 mc, String... cmds) {
        for (String c : cmds) mc.method_1576().method_3734().method_44252(
                mc.method_1576().method_3739().method_9217(), c);
    }

    private static void tick(class_310 mc) {
        // While wait is positive the whole tick is skipped, e.g. wait = 100 pauses every phase for
        // 100 ticks.
        if (wait > 0) { wait--; return; }
        switch (step) {
            case 0 -> {
                if (!(mc.field_1755 instanceof class_442)) return;
                mc.field_1690.method_42503().method_41748(8);
                // The millisecond timestamp gives each run a distinct world name.
                String name = "vantage-perf-" + System.currentTimeMillis();
                class_1940 li = new class_1940(name, class_1934.field_9220, false,
                        class_1267.field_5801, true, new class_1928(class_7712.field_40260.comp_1011()),
                        class_7712.field_40260);
                mc.method_41735().method_41895(name, li,
                        new class_5285(1L, false, false),
                        reg -> reg.method_46762(class_7924.field_41250)
                                .method_46747(class_5317.field_25054).comp_349().method_45546(),
                        mc.field_1755);
                // Advances immediately; case 1 itself polls until the world is ready.
                step = 1;
            }
            case 1 -> {
                // Returns every tick until both the player and level exist and no screen is open.
                if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
                if (!loaded) {
                    loaded = true;
                    // Force-load the area around spawn before building the scene.
                    run(mc, "forceload add -48 -48 48 48");
                    // After the 100-tick pause, the next entry sees loaded true and falls through
                    // to build the scene.
                    wait = 100; return;
                }
                run(mc, "gamerule advance_time false", "time set noon", "gamerule spawn_mobs false",
                        "fill -20 -60 10 20 -58 10 stone_bricks",
                        "fill -20 -58 12 20 -58 12 chest",
                        "fill -20 -58 14 20 -58 14 hopper",
                        "fill -10 -60 -10 10 -60 -10 redstone_lamp",
                        "fill -10 -59 -10 10 -59 -10 redstone_block",
                        "fill 15 -60 -15 25 -50 -5 glass",
                        "fill -25 -60 -15 -15 -50 -5 oak_leaves",
                        "summon armor_stand -3 -60 -5",
                        "summon villager 3 -60 -5 {NoAI:1b}",
                        "summon cow 5 -60 -3 {NoAI:1b}",
                        "summon zombie -5 -60 -3 {NoAI:1b,PersistenceRequired:1b}",
                        "summon item_frame 0 -58 9 {Facing:2b}",
                        "summon item 0 -60 -6 {Item:{id:\"diamond\",count:1}}",
                        "summon item 1 -60 -6 {Item:{id:\"netherite_ingot\",count:1}}",
                        "summon item 2 -60 -6 {Item:{id:\"shulker_box\",count:1}}",
                        "tp @p 0.5 -60 0.5 0 5");
                // Gives the scene 60 ticks to settle before measurement starts.
                wait = 60; step = 2;
            }
            case 2 -> {
                BaseFinder bf = Modules.get(BaseFinder.class);
                if (bf != null && !bf.on()) bf.setEnabled(true);
                // Clearing Perf here keeps setup ticks out of the first report; this case runs for
                // one tick only.
                Perf.reset(); t = 0; step = 3;
            }
            case 3 -> {
                // Spin the camera so the frames see rotation work, not a static view.
                mc.field_1724.method_36456(t * 0.45f);
                if (++t % 200 == 0) {
                    for (String line : Perf.report()) Vantage.LOG.info("perf {}", line);
                }
                if (t % 200 == 0) Perf.reset();
                if (t >= 600) {
                    // Measure frame stats while the pause menu is up.
                    Vantage.LOG.info("perf -- pause menu open (Esc) --");
                    mc.method_1507(new class_433(true));
                    t = 0; step = 4;
                }
            }
            case 4 -> {
                // Checked every tick, so a closed menu logs a warning on each remaining tick of
                // this phase.
                if (!(mc.field_1755 instanceof class_433))
                    Vantage.LOG.warn("perf pause menu gone: {}", mc.field_1755);
                if (++t % 200 == 0) {
                    for (String line : Perf.report()) Vantage.LOG.info("perf {}", line);
                    Perf.reset();
                }
                // Two reports, at t = 200 and 400, precede closing the menu.
                if (t >= 400) {
                    // Close the menu and wait a few ticks before stopping.
                    mc.method_1507(null);
                    step = 5; wait = 5;
                }
            }
            case 5 -> {
                // Logs whether the level and player survived the run before the final call.
                Vantage.LOG.info("perf -- done, game alive: level={} player={}",
                        mc.field_1687 != null, mc.field_1724 != null);
                mc.method_1592();
            }
        }
    }
}
