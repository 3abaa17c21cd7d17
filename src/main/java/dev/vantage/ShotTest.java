/*
 * Drives a scripted screenshot run as a state machine on the client tick: step picks the stage,
 * and wait counts ticks to skip before that stage runs. Each stage does its work once, sets wait
 * and names the next step. The run creates a new world, force-loads and builds a test scene from
 * commands queued through run, toggles modules with on, and saves images with shot into the
 * vantage.shotdir folder. Stages run in the order 0, 1, 2, 3, 31, 30, 4 to 8, 11, 12, 18, 13 to
 * 17, 19, 9 and end at 10, which matches no case, so every later tick does nothing.
 */
package dev.vantage;

import dev.vantage.core.ChunkTracker;
import dev.vantage.core.Modules;
import dev.vantage.core.Vantage;
import dev.vantage.gui.ClickGui;
import dev.vantage.module.finder.ActivatedSpawners;
import dev.vantage.module.finder.BaseFinder;
import dev.vantage.module.finder.BaseFinder2;
import dev.vantage.module.finder.EntityScan;
import dev.vantage.module.finder.NewChunks;
import dev.vantage.module.finder.PlayerNotifier;
import dev.vantage.module.finder.StashFinder;
import dev.vantage.module.finder.Waypoints;
import dev.vantage.module.render.EntityEsp;
import dev.vantage.module.render.EspStyle;
import dev.vantage.module.render.Freecam;
import dev.vantage.module.render.Fullbright;
import dev.vantage.module.render.HoleEsp;
import dev.vantage.module.render.ModuleList;
import dev.vantage.module.render.NoRender;
import dev.vantage.module.render.Radar;
import dev.vantage.module.render.Search;
import dev.vantage.module.render.StorageEsp;
import dev.vantage.module.render.Xray;
import dev.vantage.render.EspOutline;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.server.MinecraftServer;

/** Test-only: drives a set of features and saves screenshots of them.
 *  No-op unless the JVM flag -Dvantage.shot=true is set. */
final class ShotTest {
    /**
     * Current stage of the switch in tick. It only moves forward by explicit assignment, and the
     * numeric order is not the run order (for example 8 goes to 11, and 12 goes to 18).
     */
    private static int step;
    /**
     * Ticks still to skip before the current step runs. Setting it to N delays the step to the
     * N+1th tick from now; at 200 ticks for 10 seconds, 20 ticks are about one second.
     */
    private static int wait;
    /**
     * Makes step 1 run in two passes: the first sends the forceload command and waits, and the
     * second builds the scene.
     */
    private static boolean loaded;
    /**
     * Frame counter for the turntable in step 30. Step 31 resets it to 0 so that step 30 runs its
     * setup branch first.
     */
    private static int frames;

    private ShotTest() {}

    /**
     * Registers tick for the end of every client tick. Without the property nothing is registered,
     * so none of the state below is ever touched.
     */
    static void register() {
        if (!Boolean.getBoolean("vantage.shot")) return;
        ClientTickEvents.END_CLIENT_TICK.register(ShotTest::tick);
    }

    /**
     * Queues one task on the MinecraftServer through execute, and that task passes each command
     * string in argument order to method_44252. Later strings can therefore rely on blocks placed
     * by earlier ones, such as the tunnels carved with air after the stone fill.
     */
    private static void run(net.minecraft.class_310 mc, String... cmds) {
        MinecraftServer s = mc.method_1576();
        s.execute(() -> { for (String c : cmds) s.method_3734().method_44252(s.method_3739(), c); });
    }

    /**
     * Looks up the module instance registered for the class and sets its enabled state. Turning it
     * off and then on again, as step 16 does, makes the module go through both transitions.
     */
    private static void on(Class<? extends dev.vantage.core.Module> c, boolean v) {
        Modules.get(c).setEnabled(v);
    }

    private static void tick(net.minecraft.class_310 mc) {
        // One skipped tick per call while wait is positive. No step runs until it reaches 0.
        if (wait > 0) { wait--; return; }
        switch (step) {
            case 0 -> {
                // Step 0 keeps returning until field_1755 is a class_442, so world creation only
                // starts from that state.
                if (!(mc.field_1755 instanceof net.minecraft.class_442)) return;
                mc.field_1690.method_42503().method_41748(6); // 6 chunk render distance
                // The millisecond timestamp gives each run a distinct world name, so repeated runs
                // never reuse an existing world.
                String name = "vantage-test-" + System.currentTimeMillis();
                net.minecraft.class_1940 ls = new net.minecraft.class_1940(name, net.minecraft.class_1934.field_9220, false,
                        net.minecraft.class_1267.field_5801, true,
                        new net.minecraft.class_1928(net.minecraft.class_7712.field_40260.comp_1011()),
                        net.minecraft.class_7712.field_40260);
                mc.method_41735().method_41895(name, ls, new net.minecraft.class_5285(1L, false, false),
                        reg -> reg.method_46762(net.minecraft.class_7924.field_41250)
                                .method_46747(net.minecraft.class_5317.field_25054).comp_349().method_45546(),
                        mc.field_1755);
                // Step 1 does nothing until the checks on its first line pass, so the time spent
                // loading the world needs no wait here.
                step = 1;
            }
            case 1 -> {
                // Waits until field_1724 and field_1687 exist and field_1755 is null. Without this
                // guard, the commands and player lookups below would run before the world is
                // ready.
                if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
                if (!loaded) {
                    loaded = true;
                    // force-load the test area
                    run(mc, "forceload add -64 -64 112 112");
                    wait = 200; // 10s for the forceloaded world to settle
                    return;
                }
                // Turns off every module outside the CLIENT category, so each later screenshot
                // shows only the modules enabled on purpose.
                for (dev.vantage.core.Module m : Modules.all())
                    if (m.category != dev.vantage.core.Category.CLIENT) m.setEnabled(false);
                run(mc,
                    // freeze at midnight and stop mob spawning
                    "gamerule advance_time false", "time set midnight", "gamerule spawn_mobs false",
                    // solid stone block for the underground scene
                    "fill 6 -60 -10 30 -45 10 stone",
                    // storage blocks, spawners, furnaces and a hopper
                    "fill 17 -58 2 30 -58 2 chest",
                    "fill 17 -58 4 22 -58 4 barrel",
                    "fill 23 -58 4 25 -58 4 shulker_box",
                    "setblock 12 -55 -5 spawner{Delay:150}", "setblock 14 -55 -8 spawner",
                    "fill 12 -58 6 14 -58 6 furnace",
                    "setblock 15 -58 6 hopper",
                    // ores at various depths
                    "setblock 10 -52 0 diamond_ore", "setblock 11 -57 -3 diamond_ore",
                    "setblock 14 -50 3 gold_ore", "setblock 18 -54 8 emerald_ore",
                    "setblock 9 -48 -6 ancient_debris",
                    // bedrock hole: 3x3 bedrock at -61 and -60 with the centre of the top layer cleared
                    "fill -6 -61 -6 -4 -61 -4 bedrock", "fill -6 -60 -6 -4 -60 -4 bedrock",
                    "setblock -5 -60 -5 air",
                    // obsidian hole
                    "fill -6 -61 2 -4 -60 4 obsidian",
                    "setblock -5 -60 3 air",
                    // entities for the entity ESP
                    "summon armor_stand -2 -60 -8",
                    "summon donkey 2 -60 -9 {ChestedHorse:1b,NoAI:1b}",
                    "summon villager 5 -60 -10 {NoAI:1b}",
                    "summon item -1 -60 -6 {Item:{id:\"red_shulker_box\",count:1}}",
                    "summon zombie 3 -60 6 {NoAI:1b,PersistenceRequired:1b}",
                    // water sources and amethyst
                    "setblock 70 -60 70 water", "setblock 70 -60 90 water",
                    "fill 40 -56 -20 46 -56 -19 budding_amethyst",
                    "fill 60 -56 -20 66 -56 -19 budding_amethyst",
                    "fill 60 -55 -20 66 -55 -19 amethyst_cluster[facing=up]",
                    // end portal frames and a terracotta pattern
                    "fill 0 -56 40 5 -56 40 end_portal_frame[eye=true]",
                    "setblock 40 -40 40 blue_terracotta",
                    "setblock 39 -40 39 orange_terracotta", "setblock 41 -40 39 orange_terracotta",
                    "setblock 39 -40 41 orange_terracotta", "setblock 41 -40 41 orange_terracotta",
                    // stone block with buried torches, and another spawner
                    "fill 30 -60 60 40 -40 70 stone",
                    "fill 34 -58 64 36 -58 64 torch",
                    "setblock 30 -55 -30 spawner{Delay:150}",
                    // more amethyst, a terracotta pattern over a TNT trap, buried torches and rail,
                    // and partly filled portal frames
                    "fill 80 -56 -20 86 -56 -19 budding_amethyst",
                    "fill 80 -55 -20 84 -55 -20 amethyst_cluster[facing=up]",
                    "setblock 60 -40 40 blue_terracotta",
                    "setblock 59 -40 39 orange_terracotta", "setblock 61 -40 39 orange_terracotta",
                    "setblock 59 -40 41 orange_terracotta", "setblock 61 -40 41 orange_terracotta",
                    "setblock 60 -51 40 stone_pressure_plate",
                    "fill 59 -53 39 61 -53 41 tnt",
                    "fill 50 -60 60 60 -40 70 stone",
                    "fill 54 -58 64 56 -58 64 torch",
                    "setblock 54 -57 64 rail",
                    "fill 0 -56 -40 1 -56 -40 end_portal_frame[eye=true]",
                    "fill 2 -56 -40 5 -56 -40 end_portal_frame",
                    // concrete platform with beacon, enchanting table, ender chest and anvil
                    "fill -47 -60 -47 -44 -58 -44 white_concrete",
                    "setblock -46 -57 -46 beacon", "setblock -45 -57 -46 enchanting_table",
                    "setblock -44 -57 -46 ender_chest", "setblock -46 -57 -45 anvil",
                    // TNT, lava and a sign
                    "setblock -41 -58 -41 tnt", "setblock -40 -57 -40 lava",
                    "setblock -42 -57 -42 oak_sign{front_text:{messages:[\"raided\",\"\",\"\",\"\"]}}",
                    // second platform, with a chest
                    "fill -47 -60 49 -44 -58 52 white_concrete",
                    "setblock -46 -57 50 beacon", "setblock -45 -57 50 enchanting_table",
                    "setblock -44 -57 50 ender_chest", "setblock -46 -57 51 anvil",
                    "setblock -44 -57 51 chest",
                    // stone block with two air tunnels and a row of base blocks
                    "fill -48 -60 -32 -33 -30 -17 stone",
                    "fill -46 -56 -28 -34 -55 -28 air",
                    "fill -46 -56 -24 -34 -55 -24 air",
                    "fill -46 -58 -20 -43 -58 -20 chest",
                    "setblock -42 -58 -20 furnace", "setblock -41 -58 -20 crafting_table",
                    "setblock -40 -58 -20 ender_chest", "setblock -39 -58 -20 enchanting_table",
                    // second stone block with base blocks, reinforced deepslate and one tunnel
                    "fill -48 -60 16 -33 -30 31 stone",
                    "fill -46 -58 20 -43 -58 20 chest",
                    "setblock -42 -58 20 furnace", "setblock -41 -58 20 crafting_table",
                    "setblock -40 -58 20 ender_chest", "setblock -39 -58 20 enchanting_table",
                    "setblock -38 -58 20 reinforced_deepslate",
                    "fill -46 -56 24 -34 -55 24 air",
                    "tp @p 0 -59 0 -90 15");
                // 60 ticks, about three seconds, for the queued commands and the teleport to take
                // effect before the modules are turned on.
                wait = 60;
                step = 2;
            }
            case 2 -> {
                // Enables the render and finder modules together, so the first screenshot, 100
                // ticks later, shows all of them over the built scene.
                on(StorageEsp.class, true);
                on(EntityEsp.class, true);
                on(HoleEsp.class, true);
                on(Search.class, true);
                on(Radar.class, true);
                on(ModuleList.class, true);
                on(EntityScan.class, true);
                on(StashFinder.class, true);
                on(ActivatedSpawners.class, true);
                on(NewChunks.class, true);
                on(Waypoints.class, true);
                on(PlayerNotifier.class, true);
                on(dev.vantage.module.finder.TrailFinder.class, true);
                on(NoRender.class, true);
                on(BaseFinder2.class, true);
                on(BaseFinder.class, true);
                // Turns on all four entity groups of EntityEsp, so the armor stand, donkey,
                // villager, item and zombie summoned in step 1 are all drawn.
                Modules.get(EntityEsp.class).hostiles.set(true);
                Modules.get(EntityEsp.class).passives.set(true);
                Modules.get(EntityEsp.class).items.set(true);
                Modules.get(EntityEsp.class).other.set(true);
                // Adds a waypoint named Home at 40, -60, -20, using the second palette colour, so
                // it appears in the waypoint screenshots.
                Waypoints.get().add("Home", 40, -60, -20, Waypoints.PALETTE[1]);
                wait = 100;
                step = 3;
            }
            case 3 -> {
                // The box-mode ESP image is taken before the extra mobs are summoned and before
                // the switch to shader mode, so it only shows the step 1 entities.
                shot(mc, "1-esp.png");
                // more mobs for the entity ESP
                run(mc, "summon iron_golem 6 -60 -2 {NoAI:1b}",
                        "summon villager 7 -60 2 {NoAI:1b}",
                        "summon pig 9 -60 -5 {NoAI:1b}",
                        "summon armor_stand 5 -60 1");
                Modules.get(EntityEsp.class).mode.set("Shader"); // switch entity ESP to shader mode
                wait = 30;
                // Goes to 31, not 4. The shader shot and the turntable run before the Xray stage.
                step = 31;
            }
            case 4 -> {
                // Xray was enabled when step 30 finished, 80 ticks before this shot, and it is
                // switched off again right after.
                shot(mc, "2-xray.png");
                on(Xray.class, false);
                run(mc, "tp @p 0 -50 0 -90 50");
                on(Fullbright.class, true);
                wait = 60;
                step = 5;
            }
            case 5 -> {
                // Taken with Fullbright on, from the raised position set in step 4. Both are
                // undone next, so the GUI shots use the original view.
                shot(mc, "3-overview.png");
                on(Fullbright.class, false);
                run(mc, "tp @p 0 -59 0 -90 15");
                // Expands the StorageEsp and StashFinder entries before the ClickGui is opened, so
                // the screenshot shows their settings.
                dev.vantage.gui.ClickGui.expand(Modules.get(StorageEsp.class));
                dev.vantage.gui.ClickGui.expand(Modules.get(dev.vantage.module.finder.StashFinder.class));
                mc.method_1507(new ClickGui());
                wait = 20;
                step = 6;
            }
            case 6 -> {
                shot(mc, "4-clickgui.png");
                // Opens a BlockPickerScreen bound to Search's block list, passing field_1755 as
                // its first argument, which at this point is the ClickGui opened in step 5.
                mc.method_1507(new dev.vantage.gui.BlockPickerScreen(mc.field_1755,
                        Modules.get(Search.class).blocks));
                wait = 20;
                step = 7;
            }
            case 7 -> {
                shot(mc, "5-blockpicker.png");
                mc.method_1507(new dev.vantage.gui.WaypointScreen(null));
                wait = 20;
                step = 8;
            }
            case 8 -> {
                shot(mc, "6-waypoints.png");
                // Closes the screen with null before Freecam is enabled, then jumps to 11. Steps 9
                // and 10 are left for the very end.
                mc.method_1507(null);
                on(Freecam.class, true);
                wait = 20;
                step = 11;
            }
            case 9 -> {
                // Final report: logs each module's name, state and info, the result lines of both
                // base finders, and the sizes of the tracked new and old chunk sets, then calls
                // method_1592 and parks on step 10.
                for (dev.vantage.core.Module m : Modules.all())
                    Vantage.LOG.info("ShotTest module {} on={} info={}", m.name, m.on(), m.info());
                for (String l : Modules.get(BaseFinder2.class).lines()) Vantage.LOG.info("ShotTest find {}", l);
                for (String l : Modules.get(BaseFinder.class).lines()) Vantage.LOG.info("ShotTest find {}", l);
                Vantage.LOG.info("ShotTest new={} old={}", ChunkTracker.newChunks().size(), ChunkTracker.oldChunks().size());
                mc.method_1592();
                step = 10;
            }
            case 11 -> {
                // press the attack key; it is released on the next step
                mc.field_1690.field_1886.method_23481(true);
                // Besides setting the pressed state, the binding's key from method_1429 is passed
                // to class_304.method_1420. Three ticks later, step 12 clears the pressed state.
                net.minecraft.class_304.method_1420(mc.field_1690.field_1886.method_1429());
                wait = 3;
                step = 12;
            }
            case 12 -> {
                mc.field_1690.field_1886.method_23481(false);
                Freecam fc = Modules.get(Freecam.class);
                // Records the slot value and the Freecam speed before scrolling, so the log shows
                // whether the three scrolls changed the speed, the slot, or both.
                int slot = mc.field_1724.method_31548().method_67532();
                double before = fc.speed.get();
                try {
                    // onScroll is looked up by name through reflection, with a long and two
                    // doubles, and called three times with 0.0 and 1.0 as the last two values. If
                    // the lookup or a call fails, the exception is logged and the step still goes
                    // on.
                    java.lang.reflect.Method scroll = net.minecraft.class_312.class.getDeclaredMethod("onScroll", long.class, double.class, double.class);
                    scroll.setAccessible(true);
                    for (int n = 0; n < 3; n++) scroll.invoke(mc.field_1729, mc.method_22683().method_4490(), 0.0, 1.0);
                } catch (ReflectiveOperationException e) {
                    Vantage.LOG.error("ShotTest scroll failed", e);
                }
                Vantage.LOG.info("ShotTest scroll speed {} -> {} slot {} -> {}", before, fc.speed.get(),
                        slot, mc.field_1724.method_31548().method_67532());
                // Puts the speed back to its value before the scrolls, so the later Freecam checks
                // run with the original speed.
                fc.speed.set(before);
                Vantage.LOG.info("ShotTest freecam on={} swinging={} target={}",
                        Modules.get(Freecam.class).on(), mc.field_1724.field_6252, mc.field_1765.method_17783());
                shot(mc, "7-freecam.png");
                on(Freecam.class, false);
                // The teleport to -40, -50, -80 goes with step 18, which fills stone around that
                // spot, before Freecam is checked underground in steps 13 and 14.
                run(mc, "tp @p -40 -50 -80");
                wait = 40;
                step = 18;
            }
            case 13 -> {
                // hide-LOD check: expected true underground in the overworld
                on(Freecam.class, true);
                wait = 5;
                step = 14;
            }
            case 14 -> {
                // Logs the player's height as an int next to Freecam.hideLod(), for comparison
                // with the value the message says is wanted.
                Vantage.LOG.info("ShotTest lod overworld-underground y={} hide={} (want true)",
                        (int) mc.field_1724.method_23318(), Freecam.hideLod());
                on(Freecam.class, false);
                // Changes dimension, then waits 100 ticks before step 15 edits blocks there.
                run(mc, "execute as @p in minecraft:the_nether run tp @s 8 70 8");
                wait = 100; // let the nether load
                step = 15;
            }
            case 15 -> {
                // night vision, and a cleared room with base blocks
                run(mc, "effect give @p night_vision 999 0 true",
                        "execute in minecraft:the_nether run fill 4 62 4 12 69 12 air",
                        "execute in minecraft:the_nether run fill 4 62 4 12 62 12 white_concrete",
                        "execute in minecraft:the_nether run setblock 5 63 5 beacon",
                        "execute in minecraft:the_nether run setblock 6 63 5 enchanting_table",
                        "execute in minecraft:the_nether run setblock 7 63 5 ender_chest",
                        "execute in minecraft:the_nether run setblock 8 63 5 anvil",
                        "execute in minecraft:the_nether run setblock 9 63 5 chest");
                wait = 40;
                step = 16;
            }
            case 16 -> {
                on(BaseFinder.class, false); on(BaseFinder.class, true); // rescan the fresh room
                on(Freecam.class, true);
                wait = 60;
                step = 17;
            }
            case 17 -> {
                // Logs the dimension id, the height and hideLod() for the nether case, then the
                // lines BaseFinder found after the rescan in step 16.
                Vantage.LOG.info("ShotTest lod nether dim={} y={} hide={} (want false)",
                        mc.field_1687.method_27983().method_29177(), (int) mc.field_1724.method_23318(), Freecam.hideLod());
                for (String l : Modules.get(BaseFinder.class).lines()) Vantage.LOG.info("ShotTest nether {}", l);
                shot(mc, "8-nether.png");
                // enable NoRender's Fog option
                for (dev.vantage.setting.Setting<?> o : Modules.get(NoRender.class).settings)
                    if (o.name.equals("Fog")) ((dev.vantage.setting.BoolSetting) o).set(true);
                on(NoRender.class, true);
                on(Freecam.class, false);
                // Teleports to height 130 in the nether, with the two trailing values 90 and 0, so
                // step 19 can log and shoot the NoRender Fog setting from there.
                run(mc, "execute as @p in minecraft:the_nether run tp @s 8 130 8 90 0");
                wait = 60;
                step = 19;
            }
            case 18 -> {
                // fill the area around the new position with stone
                run(mc, "fill -60 -60 -100 -21 -41 -61 stone");
                wait = 30;
                // Goes back to 13, because the underground check only makes sense once this fill
                // has taken effect.
                step = 13;
            }
            case 19 -> {
                Vantage.LOG.info("ShotTest roof dim={} y={}", mc.field_1687.method_27983().method_29177(),
                        (int) mc.field_1724.method_23318());
                shot(mc, "9-nether-nofog.png");
                on(Freecam.class, false);
                wait = 10;
                // Goes to 9 for the final log after a 10-tick pause.
                step = 9;
            }
            case 30 -> { // turntable: 140 frames for a video, EspStyle switched on partway
                int total = 140, swap = 50;
                // Setup only on the first frame: EspStyle starts off, and the video folder is
                // created under vantage.shotdir.
                if (frames == 0) {
                    on(EspStyle.class, false);
                    new java.io.File(System.getProperty("vantage.shotdir", "."), "screenshots/video").mkdirs();
                }
                // Frames 0 to 49 are shot with EspStyle off, and frames 50 to 139 with it on.
                if (frames == swap) on(EspStyle.class, true);
                // t goes from 0 toward 1. At frame 70, t is 0.5, so the first value is -125 + 35 =
                // -90 and the second is 18 - 5 = 13. At the last frame, 139, they are about -55.5
                // and 8.07.
                float t = frames / (float) total;
                mc.field_1724.method_36456(-125f + 70f * t);
                mc.field_1724.method_36457(18f - 10f * t);
                // The frame number is zero-padded to four digits, for example frame 7 becomes
                // video/esp-0007.png, so the files sort in frame order.
                shot(mc, String.format("video/esp-%04d.png", frames));
                // No wait is set while frames remain, so one frame is shot on every tick. After
                // frame 139, Xray is enabled and step 4 follows 80 ticks later.
                if (++frames >= total) {
                    on(Xray.class, true);
                    wait = 80;
                    step = 4;
                }
            }
            case 31 -> { // shader ESP shot plus its frame and failure counts
                shot(mc, "esp-shader.png");
                // Logs EspOutline's frame and failure counters right after the shader image, so
                // the image can be matched with how the shader ESP ran.
                Vantage.LOG.info("ShotTest shader esp frames={} failures={}", EspOutline.frames, EspOutline.failures);
                // Switches back to Box mode for the turntable, and frames is reset here because
                // step 30 only runs its setup when it is 0.
                Modules.get(EntityEsp.class).mode.set("Box");
                frames = 0;
                wait = 5;
                step = 30;
            }
        }
    }

    private static void shot(net.minecraft.class_310 mc, String file) {
        // The vantage.shotdir property defaults to ".", so without it, images go relative to the
        // working directory. The file name may contain a subfolder, as the video frames do.
        java.io.File dir = new java.io.File(System.getProperty("vantage.shotdir", "."));
        // Passes the folder, the file name, the value of method_1522 and the number 1 to
        // class_318.method_22690. Each message from the callback is written to the log as text.
        net.minecraft.class_318.method_22690(dir, file, mc.method_1522(), 1,
                msg -> Vantage.LOG.info("ShotTest: {}", msg.getString()));
    }
}
