/*
 * Runs an automated, time-limited check of the SoundDetector module from client tick events. When
 * the vantage.soundtest property is set, register() hooks tick(), which moves a step counter
 * through creating a fresh world, building each scene with server commands, listening for a fixed
 * time and scoring what the detector found. Each Scene record holds build commands, commands
 * repeated every 600 ticks, a camera position and an expected category; scenes() and its helpers
 * fill the shared SCENES list once. All progress lives in static fields, so each tick resumes
 * where the last one stopped. report() compares nearby finds with the expectation and appends a
 * Markdown row to table, which step 9 saves before switching disabled modules back on.
 */
package dev.vantage;

import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Vantage;
import dev.vantage.module.finder.SoundDetector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1132;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2183;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_746;
import net.minecraft.class_7712;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * All state is static and step never drops back once it reaches 10, so a process performs at most
 * one run.
 */
public final class SoundTest {

    // Build floor in the test region; every scene sits on it.
    private static final int G = -60;

    /**
     * centre is the point the player faces and the point used for the mob count; ear is where the
     * player is held while listening. build runs once, every30s runs on each 600-tick round, and
     * expect names the category guessFits() accepts for farm scenes. Control scenes (farm false)
     * carry a null expect and pass only when nothing is found.
     */
    record Scene(String name, boolean farm, int x0, int z0, class_243 centre, class_243 ear,
                    List<String> build, List<String> every30s, String expect) {}

    /**
     * Filled once by scenes() in step 1, then possibly narrowed by vantage.soundonly; sceneIdx
     * indexes into it.
     */
    private static final List<Scene> SCENES = new ArrayList<>();
    /**
     * step selects the case in tick(); wait counts ticks to skip before that case runs; sceneTicks
     * counts listening ticks of the current scene; runTicks is the listening length set by
     * register().
     */
    private static int step, wait, sceneIdx, sceneTicks, runTicks;
    private static int passed, failed;
    /**
     * Markdown results: step 1 adds the header, report() adds one row per scene, and step 9 logs
     * and saves it.
     */
    private static final StringBuilder table = new StringBuilder();
    /**
     * Modules switched off in step 1 and switched on again in step 9.
     */
    private static final List<Module> wasOn = new ArrayList<>();
    /**
     * Counts logged command failures; the check in run() lets only the values 0 to 39 through, so
     * at most 40 failures are logged.
     */
    private static int failures;

    /**
     * The listening length comes from vantage.soundtest in seconds at 20 ticks each, so 90 gives
     * runTicks 1800. A missing or empty property leaves the hook unregistered, and a non-numeric
     * value makes parseInt throw out of this method.
     */
    static void register() {
        String secs = System.getProperty("vantage.soundtest");
        if (secs == null || secs.isEmpty()) return;
        runTicks = Integer.parseInt(secs) * 20;
        ClientTickEvents.END_CLIENT_TICK.register(SoundTest::tick);
    }

    private static void log(String kind, String msg) {
        Vantage.LOG.info("SOUND {} {}", kind, msg);
    }

    /**
     * Queues the whole list on srv through execute, so the commands run later as one task rather
     * than during this client tick. Blank lines and lines starting with # are skipped, which also
     * covers section headers from cobble.txt. Each command runs with the source from
     * method_3739().method_9217(), and an exception stops only that command.
     */
    private static void run(class_310 mc, List<String> cmds) {
        class_1132 srv = mc.method_1576();
        srv.execute(() -> {
            for (String c : cmds) {
                if (c.isBlank() || c.startsWith("#")) continue;
                try {
                    srv.method_3734().method_9235().execute(c, srv.method_3739().method_9217());
                } catch (Exception e) {
                    // The counter rises only for execute, kill, damage, summon and playsound
                    // failures, so failures of other commands such as gamerule, fill or setblock
                    // are dropped without a log line.
                    if ((c.startsWith("execute") || c.startsWith("kill")
                            || c.startsWith("damage") || c.startsWith("summon")
                            || c.startsWith("playsound")) && failures++ < 40)
                        log("INFO", "command failed: " + c + " -> " + e.getMessage());
                }
            }
        });
    }

    /**
     * Varargs form used for fixed command sets such as the setup rules in step 1.
     */
    private static void run(class_310 mc, String... cmds) { run(mc, List.of(cmds)); }

    /**
     * Builds a summon command for a villager centred on block (x, z) with PersistenceRequired set.
     * nbtExtra goes inside the braces and must start with a comma when not empty. Example: v(2,
     * -60, 8, "") gives "summon minecraft:villager 2.5 -60 8.5 {PersistenceRequired:1b}".
     */
    private static String v(int x, int y, int z, String nbtExtra) {
        return String.format(Locale.ROOT,
            "summon minecraft:villager %.1f %d %.1f {PersistenceRequired:1b%s}",
            x + 0.5, y, z + 0.5, nbtExtra);
    }

    /**
     * NBT fragment giving a villager a profession at level 2 with some Xp; it starts with a comma
     * so it can follow PersistenceRequired inside v().
     */
    private static String prof(String p) {
        return ",VillagerData:{profession:\"minecraft:" + p + "\",level:2,type:\"minecraft:plains\"},Xp:20";
    }

    /**
     * Places each scene on its own plot along z 0, every 128 blocks on x from 0 to 2176. The order
     * of additions here is the order of screenshots and table rows.
     */
    private static void scenes() {
        // --- trading hall ---
        int x0 = 0, z0 = 0;
        List<String> b = new ArrayList<>();
        // Floor under the 16x16 plot, one block below G.
        b.add(f("fill %d %d %d %d %d %d minecraft:stone_bricks", x0, G - 1, z0, x0 + 15, G - 1, z0 + 15));
        // A row of job blocks with a villager beside each.
        String[][] jobs = {
            {"lectern[facing=south]", "librarian"}, {"composter", "farmer"},
            {"smithing_table", "toolsmith"}, {"blast_furnace[facing=south]", "armorer"},
            {"cartography_table", "cartographer"}, {"brewing_stand", "cleric"},
        };
        for (int i = 0; i < jobs.length; i++) {
            // Villagers stand every two blocks along x (x0 + 2, 4, ... 12) on row z0 + 8.
            int x = x0 + 2 + i * 2, z = z0 + 8;
            // Glass cage around each villager and its job block.
            b.add(f("fill %d %d %d %d %d %d minecraft:glass", x - 1, G, z - 1, x + 1, G + 2, z + 1));
            // Hollows the cage's centre column two blocks high for the villager.
            b.add(f("fill %d %d %d %d %d %d minecraft:air", x, G, z, x, G + 1, z));
            // The job block replaces the cage's north wall next to the villager.
            b.add(f("setblock %d %d %d minecraft:%s", x, G, z - 1, jobs[i][0]));
            b.add(f("setblock %d %d %d minecraft:oak_trapdoor[facing=north,half=bottom,open=true]", x, G + 1, z + 1));
            b.add(v(x, G, z, prof(jobs[i][1])));
        }
        // No repeating commands; a pass needs a find whose title contains villager.
        SCENES.add(scene("trading hall", true, x0, z0, G, b, List.of(), "villager"));

        // --- breeder + crop farm: penned villagers with food, crops, composter, beds ---
        int x1 = 128, z1 = 0;
        List<String> c1 = new ArrayList<>();
        // A 16x16 glass box four blocks high; the next fill hollows it and leaves a one-block
        // wall.
        c1.add(f("fill %d %d %d %d %d %d minecraft:glass", x1, G, z1, x1 + 15, G + 3, z1 + 15));
        c1.add(f("fill %d %d %d %d %d %d minecraft:air", x1 + 1, G, z1 + 1, x1 + 14, G + 3, z1 + 14));
        // 9x9 farmland one below G, with a water source at its centre (x1 + 6, z1 + 6).
        c1.add(f("fill %d %d %d %d %d %d minecraft:farmland[moisture=7]", x1 + 2, G - 1, z1 + 2, x1 + 10, G - 1, z1 + 10));
        c1.add(f("setblock %d %d %d minecraft:water", x1 + 6, G - 1, z1 + 6));
        // Wheat only replaces air, and the next line clears the block over the water again so the
        // water stays uncovered.
        c1.add(f("fill %d %d %d %d %d %d minecraft:wheat[age=7] replace minecraft:air", x1 + 2, G, z1 + 2, x1 + 10, G, z1 + 10));
        c1.add(f("setblock %d %d %d minecraft:air", x1 + 6, G, z1 + 6));
        c1.add(f("setblock %d %d %d minecraft:composter", x1 + 12, G, z1 + 3));
        for (int i = 0; i < 3; i++) { // three beds
            // For i = 0 the foot is at z1 + 7 and the head at z1 + 6, so the three beds take z
            // 6-7, 8-9 and 10-11, all at x1 + 12.
            c1.add(f("setblock %d %d %d minecraft:red_bed[facing=north,part=foot]", x1 + 12, G, z1 + 7 + i * 2));
            c1.add(f("setblock %d %d %d minecraft:red_bed[facing=north,part=head]", x1 + 12, G, z1 + 6 + i * 2));
        }
        // Three farmers carrying seeds at x1 + 4, 6 and 8 on row z1 + 12.
        for (int i = 0; i < 3; i++) c1.add(v(x1 + 4 + i * 2, G, z1 + 12,
            prof("farmer") + ",Inventory:[{id:\"minecraft:wheat_seeds\",count:32}]"));
        // Two villagers with no profession carrying bread, at z1 + 11 and z1 + 12.
        for (int i = 0; i < 2; i++) c1.add(v(x1 + 11, G, z1 + 11 + i, ",Inventory:[{id:\"minecraft:bread\",count:16}]"));
        SCENES.add(scene("villager breeder + crop farm", true, x1, z1, G, c1, List.of(), "villager"));

        // --- iron farm: villagers on beds, a zombie, lava over a hopper and chest, iron golem ---
        int x2 = 256, z2 = 0;
        List<String> c2 = new ArrayList<>();
        c2.add(f("fill %d %d %d %d %d %d minecraft:glass", x2 + 3, G, z2 + 3, x2 + 12, G + 3, z2 + 12));
        c2.add(f("fill %d %d %d %d %d %d minecraft:air", x2 + 4, G, z2 + 4, x2 + 11, G + 3, z2 + 11));
        // A glass shelf at G + 1 forms the floor for the beds and villagers above it.
        c2.add(f("fill %d %d %d %d %d %d minecraft:glass", x2 + 4, G + 1, z2 + 4, x2 + 11, G + 1, z2 + 5));
        for (int i = 0; i < 3; i++) {
            c2.add(f("setblock %d %d %d minecraft:white_bed[facing=east,part=foot]", x2 + 5 + i * 2, G + 2, z2 + 4));
            c2.add(f("setblock %d %d %d minecraft:white_bed[facing=east,part=head]", x2 + 6 + i * 2, G + 2, z2 + 4));
            // Each villager is summoned on row z2 + 5, beside the bed foot placed on row z2 + 4.
            c2.add(v(x2 + 5 + i * 2, G + 2, z2 + 5, ""));
        }
        // A two-high glass wall on row z2 + 6 closes the shelf's open side.
        c2.add(f("fill %d %d %d %d %d %d minecraft:glass", x2 + 4, G + 2, z2 + 6, x2 + 11, G + 3, z2 + 6));
        // Zombie in a glass cell.
        c2.add(f("fill %d %d %d %d %d %d minecraft:glass", x2 + 9, G, z2 + 9, x2 + 11, G + 2, z2 + 11));
        c2.add(f("fill %d %d %d %d %d %d minecraft:air", x2 + 10, G, z2 + 10, x2 + 10, G + 1, z2 + 10));
        c2.add(f("summon minecraft:zombie %d %d %d {PersistenceRequired:1b,CustomName:\"Bob\"}", x2 + 10, G, z2 + 10));
        // Collection room over a hopper into a chest.
        c2.add(f("fill %d %d %d %d %d %d minecraft:glass", x2 + 4, G - 1, z2 + 7, x2 + 8, G + 3, z2 + 11));
        c2.add(f("fill %d %d %d %d %d %d minecraft:air", x2 + 5, G, z2 + 8, x2 + 7, G + 3, z2 + 10));
        c2.add(f("setblock %d %d %d minecraft:chest", x2 + 6, G - 3, z2 + 9));
        c2.add(f("setblock %d %d %d minecraft:hopper[facing=down]", x2 + 6, G - 2, z2 + 9));
        // Lava kill floor under the golem.
        c2.add(f("fill %d %d %d %d %d %d minecraft:lava", x2 + 5, G, z2 + 8, x2 + 7, G, z2 + 10));
        // The golem command is kept so the same string can serve as the build line and as the
        // repeating line.
        String golem = f("summon minecraft:iron_golem %d %d %d", x2 + 6, G + 1, z2 + 9);
        c2.add(golem);
        // Because golem is also the every30s list, a new golem is summoned into the lava room
        // every 600 ticks.
        SCENES.add(scene("iron farm", true, x2, z2, G, c2, List.of(golem), "iron"));

        // --- sorting storage: copper chest + copper golem + a hopper line ---
        int x3 = 384, z3 = 0;
        List<String> c3 = new ArrayList<>();
        c3.add(f("fill %d %d %d %d %d %d minecraft:spruce_planks", x3, G - 1, z3, x3 + 15, G - 1, z3 + 15));
        // A stocked copper chest for the copper golem to sort from.
        c3.add(f("setblock %d %d %d minecraft:copper_chest[facing=south]{Items:[{Slot:0b,id:\"minecraft:cobblestone\",count:64},{Slot:1b,id:\"minecraft:oak_log\",count:64},{Slot:2b,id:\"minecraft:iron_ingot\",count:64},{Slot:3b,id:\"minecraft:wheat\",count:64}]}", x3 + 4, G, z3 + 4));
        // Four target chests along row z3 + 9 at x3 + 2, 4, 6 and 8.
        for (int i = 0; i < 4; i++) c3.add(f("setblock %d %d %d minecraft:chest[facing=north]", x3 + 2 + i * 2, G, z3 + 9));
        c3.add(f("summon minecraft:copper_golem %d %d %d {PersistenceRequired:1b}", x3 + 5, G, z3 + 6));
        // Hopper and dropper chain fed from a full chest, draining into chests below.
        int dx = x3 + 11, dz = z3 + 3;
        // Source chest filled by stacks() with 27 full stacks of cobblestone in slots 0 to 26,
        // above the hopper that drains it.
        c3.add(f("setblock %d %d %d minecraft:chest{Items:[%s]}", dx, G + 2, dz, stacks("minecraft:cobblestone", 27)));
        c3.add(f("setblock %d %d %d minecraft:hopper[facing=down]", dx, G + 1, dz));
        c3.add(f("setblock %d %d %d minecraft:dropper[facing=south]", dx, G, dz));
        c3.add(f("setblock %d %d %d minecraft:hopper[facing=down]", dx, G - 1, dz + 1));
        c3.add(f("setblock %d %d %d minecraft:hopper[facing=south]", dx, G - 1, dz + 2));
        c3.add(f("setblock %d %d %d minecraft:chest[facing=north]", dx, G - 1, dz + 3));
        c3.add(f("setblock %d %d %d minecraft:hopper[facing=down]", dx, G - 2, dz + 1));
        c3.add(f("setblock %d %d %d minecraft:chest", dx, G - 3, dz + 1));
        // Observer clock next to the dropper.
        c3.add(f("setblock %d %d %d minecraft:observer[facing=south]", dx, G, dz - 1));
        c3.add(f("setblock %d %d %d minecraft:observer[facing=north]", dx, G, dz - 2));
        SCENES.add(scene("sorting storage", true, x3, z3, G, c3, List.of(), "storage"));

        // --- mob farm: spawner over a magma floor ---
        int x4 = 512, z4 = 0;
        List<String> c4 = new ArrayList<>();
        // Stone shell; the next two fills hollow a 5x5 room four blocks high and lay a magma floor
        // under it.
        c4.add(f("fill %d %d %d %d %d %d minecraft:stone", x4 + 4, G - 1, z4 + 4, x4 + 12, G + 5, z4 + 12));
        c4.add(f("fill %d %d %d %d %d %d minecraft:air", x4 + 6, G, z4 + 6, x4 + 10, G + 3, z4 + 10));
        c4.add(f("fill %d %d %d %d %d %d minecraft:magma_block", x4 + 6, G - 1, z4 + 6, x4 + 10, G - 1, z4 + 10));
        // The spawner hangs at G + 3 over the room centre. The ear at centre + (0, 3, 13) is one
        // block above and 13 blocks south of it, about 13 blocks away and inside
        // RequiredPlayerRange 20.
        c4.add(f("setblock %d %d %d minecraft:spawner{SpawnData:{entity:{id:\"minecraft:zombie\"}},MinSpawnDelay:60,MaxSpawnDelay:140,SpawnCount:4,MaxNearbyEntities:8,RequiredPlayerRange:20,SpawnRange:2}",
            x4 + 8, G + 3, z4 + 8));
        SCENES.add(scene("mob farm (spawner + magma)", true, x4, z4, G, c4, List.of(), "mob"));

        // --- controls (wild) ---
        int x5 = 640, z5 = 0;
        List<String> c5 = new ArrayList<>();
        c5.add(f("fill %d %d %d %d %d %d minecraft:stone", x5 + 1, G - 1, z5 + 1, x5 + 14, G + 8, z5 + 14));
        c5.add(f("fill %d %d %d %d %d %d minecraft:air", x5 + 3, G, z5 + 3, x5 + 12, G + 6, z5 + 12));
        // Lava pool on the cave floor, plus single water and lava blocks at the ceiling height G +
        // 6.
        c5.add(f("fill %d %d %d %d %d %d minecraft:lava", x5 + 4, G - 1, z5 + 4, x5 + 7, G - 1, z5 + 7));
        c5.add(f("setblock %d %d %d minecraft:water", x5 + 11, G + 6, z5 + 11));
        c5.add(f("setblock %d %d %d minecraft:lava", x5 + 4, G + 6, z5 + 11));
        for (int i = 0; i < 3; i++)
            c5.add(f("summon minecraft:bat %d %d %d {PersistenceRequired:1b}", x5 + 7 + i, G + 4, z5 + 8));
        // Control scenes use farm false and a null expect; report() passes them only if no find
        // lands in their chunk box.
        SCENES.add(scene("control: cave, lava, water, bats", false, x5, z5, G, c5, List.of(), null));
        int x6 = 768, z6 = 0;
        SCENES.add(scene("control: vanilla village", false, x6, z6, G,
            List.of(f("place structure minecraft:village_plains %d %d %d", x6 + 8, G, z6 + 8)), List.of(), null));
        int x7 = 896, z7 = 0;
        List<String> c7 = new ArrayList<>();
        String[] kinds = {"cow", "cow", "cow", "sheep", "sheep", "sheep", "pig", "pig", "chicken", "chicken", "horse"};
        // Spreads 11 animals over a 40x40 area around (x7, z7). For i = 1, x = 896 - 12 + 37 = 921
        // and z = -12 + 23 = 11; for i = 2, x = 896 - 12 + 34 = 918 and z = -12 + 6 = -6.
        for (int i = 0; i < kinds.length; i++)
            c7.add(f("summon minecraft:%s %d %d %d {PersistenceRequired:1b}",
                kinds[i], x7 - 12 + (i * 37) % 40, G, z7 - 12 + (i * 23) % 40));
        SCENES.add(scene("control: wild animal plain", false, x7, z7, G, c7, List.of(), null));

        // --- cobble farm, built from the commands in cobble.txt ---
        List<String> cobble;
        try {
            // Reads cobble.txt from the directory in vantage.soundscenes (default
            // ../antitest/sound). On any read error a FAIL is logged, and the scene is still added
            // with none of the file's commands.
            cobble = Files.readAllLines(Path.of(System.getProperty("vantage.soundscenes", "../antitest/sound")).resolve("cobble.txt"));
        } catch (Exception e) {
            log("FAIL", "cobble.txt unreadable: " + e);
            cobble = List.of();
        }
        List<String> c8 = new ArrayList<>();
        // Keeps the blocks from x 1008 to 1080 and z -16 to 96 loaded, an area larger than the
        // usual 16x16 plot.
        c8.add("forceload add 1008 -16 1080 96");
        // Build with ticks frozen.
        c8.add("tick freeze");
        // Lines under #BUILD run while frozen; lines of every other section run after unfreezing.
        String sec = "";
        List<String> replant = new ArrayList<>();
        for (String l : cobble) {
            // A header line only switches the section and is not kept. Lines before any header
            // fall under section "" and, like every section other than #BUILD, run after
            // unfreezing.
            if (l.startsWith("#")) { sec = l; continue; }
            if (sec.equals("#BUILD")) c8.add(l); else replant.add(l);
        }
        c8.add("tick unfreeze");
        c8.addAll(replant);
        // This scene's camera is set by hand instead of through scene(): the player listens from x
        // 1071 at G + 70 and faces x 1042.5 at G + 68, both at z 35.5.
        class_243 ear8 = new class_243(1071, G + 70, 35.5);
        class_243 look8 = new class_243(1042.5, G + 68, 35.5);
        // look8 is passed as centre, so the final view and the 64-block mob count both use that
        // point.
        SCENES.add(new Scene("Rowan's cobble farm (farm1)", true, 1024, 0, look8, ear8, c8, List.of(), "cobble"));

        // plantScene() and dropScene() add their scenes to SCENES themselves.
        plantScene("kelp farm", "kelp", 1152, "kelp");
        int x9 = 1280, z9 = 0;
        List<String> c9 = new ArrayList<>();
        c9.add(f("fill %d %d %d %d %d %d minecraft:stone", x9 + 4, G - 1, z9 + 4, x9 + 12, G + 5, z9 + 12));
        c9.add(f("fill %d %d %d %d %d %d minecraft:air", x9 + 6, G, z9 + 6, x9 + 10, G + 3, z9 + 10));
        c9.add(f("fill %d %d %d %d %d %d minecraft:magma_block", x9 + 6, G - 1, z9 + 6, x9 + 10, G - 1, z9 + 10));
        c9.add(f("setblock %d %d %d minecraft:spawner{SpawnData:{entity:{id:\"minecraft:skeleton\"}},MinSpawnDelay:60,MaxSpawnDelay:140,SpawnCount:4,MaxNearbyEntities:8,RequiredPlayerRange:20,SpawnRange:2}",
            x9 + 8, G + 3, z9 + 8));
        // Crafter holding bones, clocked by an observer pair.
        c9.add(f("setblock %d %d %d minecraft:crafter[orientation=up_north]{Items:[{Slot:0b,id:\"minecraft:bone\",count:64}]}", x9 + 8, G + 6, z9 + 8));
        c9.add(f("setblock %d %d %d minecraft:observer[facing=south]", x9 + 8, G + 6, z9 + 7));
        c9.add(f("setblock %d %d %d minecraft:observer[facing=north]", x9 + 8, G + 6, z9 + 6));
        SCENES.add(scene("bone/skeleton farm", true, x9, z9, G, c9, List.of(), "skeleton"));

        // --- cherry tree farm ---
        int x10 = 1408, z10 = 0;
        List<String> c10 = new ArrayList<>();
        List<String> again10 = new ArrayList<>();
        c10.add(f("fill %d %d %d %d %d %d minecraft:grass_block", x10, G - 1, z10, x10 + 15, G - 1, z10 + 15));
        for (int i = 0; i < 3; i++) {
            // Three trees at x10 + 3, 7 and 11 on row z10 + 8, each with its dispenser and
            // observers to the south.
            int x = x10 + 3 + i * 4, z = z10 + 8;
            // Sapling, bone meal dispenser and an observer clock.
            c10.add(f("setblock %d %d %d minecraft:cherry_sapling", x, G, z));
            c10.add(f("setblock %d %d %d minecraft:dispenser[facing=north]{Items:[{Slot:0b,id:\"minecraft:bone_meal\",count:64},{Slot:1b,id:\"minecraft:bone_meal\",count:64}]}", x, G, z + 1));
            c10.add(f("setblock %d %d %d minecraft:observer[facing=south]", x, G, z + 2));
            c10.add(f("setblock %d %d %d minecraft:observer[facing=north]", x, G, z + 3));
            // Every 30 s: break the tree, set off TNT and replant.
            again10.add(f("fill %d %d %d %d %d %d minecraft:air destroy", x - 3, G, z - 4, x + 3, G + 10, z));
            // The TNT lands 12 above the floor, five blocks north of the sapling, with a fuse of
            // 1.
            again10.add(f("summon minecraft:tnt %d %d %d {fuse:1}", x, G + 12, z - 5));
            again10.add(f("setblock %d %d %d minecraft:cherry_sapling", x, G, z));
        }
        // All nine lines in again10 run together on every 600-tick round.
        SCENES.add(scene("cherry tree farm", true, x10, z10, G, c10, again10, "cherry"));

        // --- more plant farms ---
        plantScene("sugar cane farm", "cane", 1536, "cane");
        plantScene("bamboo farm", "bamboo", 1664, "bamboo");

        // --- drop farms ---
        dropScene("gold farm (zombified piglins)", 1792, "gold",
            wave(12, "summon minecraft:zombified_piglin %d %d %d"), false);
        // The raid farm uses the in-pit layout; its wave also carries the horn sound and the
        // damage commands from raidWave().
        dropScene("raid farm", 1920, "raid", raidWave(), false, true);
        dropScene("cow farm", 2048, "cow", wave(12, "summon minecraft:cow %d %d %d"), false);
        // The slime farm uses a magma floor, so its four size-1 slimes are summoned in the pit
        // itself.
        dropScene("slime farm", 2176, "slime", List.of(
            "summon minecraft:slime %d %d %d {Size:1}", "summon minecraft:slime %d %d %d {Size:1}",
            "summon minecraft:slime %d %d %d {Size:1}", "summon minecraft:slime %d %d %d {Size:1}"), true);
    }

    /**
     * Six raiders cycling pillager, vindicator and witch, then the horn sound, then one damage
     * command per raider type. Each entry keeps three %d holes that dropScene() fills with the
     * pit's x, height and z. Since raid uses the in-pit layout, all lines except playsound get G,
     * and the damage lines hit mobs within 4 blocks of that point.
     */
    private static List<String> raidWave() {
        List<String> w = wave(6, "summon minecraft:pillager %d %d %d", "summon minecraft:vindicator %d %d %d",
            "summon minecraft:witch %d %d %d");
        w.add("playsound minecraft:event.raid.horn hostile @a %d %d %d 4");
        // Kill each raider near the pit with fall damage.
        for (String t : new String[] {"pillager", "vindicator", "witch"})
            w.add("execute as @e[type=minecraft:" + t + ",x=%d,y=%d,z=%d,distance=..4] run damage @s 1000 minecraft:fall");
        return w;
    }

    /**
     * Returns n entries cycling through kinds by i % kinds.length, so wave(6, a, b, c) gives a, b,
     * c, a, b, c. The list is mutable so raidWave() can append to it. An empty kinds with n above
     * 0 throws ArithmeticException.
     */
    private static List<String> wave(int n, String... kinds) {
        List<String> w = new ArrayList<>();
        for (int i = 0; i < n; i++) w.add(kinds[i % kinds.length]);
        return w;
    }

    // A row of six plants (kelp on sand, sugar cane on sand by water, bamboo on dirt), each with a
    // piston beside it. Every 30 s the plants are replanted and the pistons' power is toggled.
    private static void plantScene(String name, String kind, int x0, String expect) {
        // Plants stand at x0 + 2, 4, ... 12 on row z = 8.
        int z0 = 0, z = z0 + 8;
        List<String> b = new ArrayList<>();
        List<String> replant = new ArrayList<>();
        b.add(f("fill %d %d %d %d %d %d minecraft:stone_bricks", x0, G - 1, z0, x0 + 15, G - 1, z0 + 15));
        for (int i = 0; i < 6; i++) {
            int x = x0 + 2 + i * 2;
            // Any kind other than kelp or cane takes the bamboo branch, which adds nothing to
            // replant, so bamboo rounds only toggle the pistons.
            switch (kind) {
                case "kelp" -> {
                    b.add(f("setblock %d %d %d minecraft:sand", x, G - 1, z));
                    b.add(f("fill %d %d %d %d %d %d minecraft:glass", x, G, z - 1, x, G + 2, z - 1));
                    b.add(f("fill %d %d %d %d %d %d minecraft:glass", x, G + 1, z + 1, x, G + 2, z + 1));
                    b.add(f("fill %d %d %d %d %d %d minecraft:water", x, G, z, x, G + 2, z));
                    b.add(f("setblock %d %d %d minecraft:kelp[age=0]", x, G, z));
                    replant.add(f("setblock %d %d %d minecraft:kelp[age=0]", x, G, z));
                }
                case "cane" -> {
                    b.add(f("setblock %d %d %d minecraft:sand", x, G - 1, z));
                    b.add(f("setblock %d %d %d minecraft:water", x, G - 1, z - 1));
                    b.add(f("setblock %d %d %d minecraft:sugar_cane", x, G, z));
                    replant.add(f("setblock %d %d %d minecraft:sugar_cane", x, G, z));
                }
                default -> {
                    b.add(f("setblock %d %d %d minecraft:dirt", x, G - 1, z));
                    b.add(f("setblock %d %d %d minecraft:bamboo[age=0,leaves=none,stage=0]", x, G, z));
                    b.add(f("fill %d %d %d %d %d %d minecraft:glass", x - 1, G, z - 1, x - 1, G + 5, z));
                }
            }
            // Each piston stands one block south of its plant at G + 1, and its power block goes
            // one block further south at z + 2.
            int py = G + 1;
            b.add(f("setblock %d %d %d minecraft:piston[facing=north]", x, py, z + 1));
            // @even/@odd lines run on alternating 30 s rounds: power the piston, then unpower it.
            replant.add(f("@even setblock %d %d %d minecraft:redstone_block", x, py, z + 2));
            replant.add(f("@odd setblock %d %d %d minecraft:air", x, py, z + 2));
        }
        // Fast random ticks so the plants grow during the scene.
        b.add("gamerule random_tick_speed 300");
        b.add("gamerule randomTickSpeed 300");
        SCENES.add(scene(name, true, x0, z0, G, b, replant, expect));
    }

    // A glass pit over hoppers or magma; the wave is summoned at build time and again every 30 s.
    private static void dropScene(String name, int x0, String expect, List<String> wave, boolean magma) {
        // Pit over hoppers with a drop tower, or over magma, but never the in-pit layout.
        dropScene(name, x0, expect, wave, magma, false);
    }

    private static void dropScene(String name, int x0, String expect, List<String> wave, boolean magma,
            boolean inPit) {
        // The pit is a 3x3 air column from G to G + 3 at (x0 + 8, 8), inside a 5x5 glass shell
        // whose floor row G - 1 is hoppers or magma.
        int z0 = 0, x = x0 + 8, z = z0 + 8;
        List<String> b = new ArrayList<>();
        b.add(f("fill %d %d %d %d %d %d minecraft:glass", x - 2, G - 1, z - 2, x + 2, G + 3, z + 2));
        b.add(f("fill %d %d %d %d %d %d minecraft:air", x - 1, G, z - 1, x + 1, G + 3, z + 1));
        b.add(f("fill %d %d %d %d %d %d minecraft:%s", x - 1, G - 1, z - 1, x + 1, G - 1, z + 1,
            magma ? "magma_block" : "hopper"));
        // Hollow glass drop tower above the pit when there is no magma.
        if (!magma) b.add(f("fill %d %d %d %d %d %d minecraft:glass", x - 2, G + 4, z - 2, x + 2, G + 31, z + 2) + " hollow");
        // The hollow fill leaves glass at both tower ends, G + 4 and G + 31; this fill opens the
        // inner 3x3 of the bottom layer so mobs summoned at G + 30 fall into the pit.
        if (!magma) b.add(f("fill %d %d %d %d %d %d minecraft:air", x - 1, G + 4, z - 1, x + 1, G + 4, z + 1));
        List<String> w = new ArrayList<>();
        // Mobs spawn at the top of the tower, or in the pit itself for magma and in-pit scenes.
        int y = (magma || inPit) ? G : G + 30;
        // Each wave line is formatted as x, height, z; magma and in-pit scenes use G, the others G
        // + 30, and playsound lines always use G + 2.
        for (String c : wave) w.add(f(c, x, c.startsWith("playsound") ? G + 2 : y, z));
        // In-pit scenes keep only the glass box, with no hopper floor or tower.
        if (inPit) { b.clear(); b.add(f("fill %d %d %d %d %d %d minecraft:glass", x - 2, G - 1, z - 2, x + 2, G + 3, z + 2));
            b.add(f("fill %d %d %d %d %d %d minecraft:air", x - 1, G, z - 1, x + 1, G + 3, z + 1)); }
        // For in-pit scenes b was cleared and rebuilt as the bare glass box, so its floor at G - 1
        // is glass. w is both the end of the build and the repeating list, so the wave is summoned
        // once during the build and again every 600 ticks.
        b.addAll(w);
        SCENES.add(scene(name, true, x0, z0, G, b, w, expect));
    }

    private static Scene scene(String name, boolean farm, int x0, int z0, int y,
                               List<String> build, List<String> every30, String expect) {
        // The centre is one above floor level y at the middle of the plot, and the ear is 3 higher
        // and 13 further along +z. For x0 = 128, y = G: centre (136, -59, 8), ear (136, -56, 21).
        class_243 c = new class_243(x0 + 8, y + 1, z0 + 8);
        return new Scene(name, farm, x0, z0, c, c.method_1031(0.0, 3.0, 13.0), build, every30, expect);
    }

    /**
     * Builds comma-separated item entries for slots 0 to n - 1, each a full stack of id; n = 0
     * gives an empty string.
     */
    private static String stacks(String id, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++)
            s.append(i > 0 ? "," : "").append("{Slot:").append(i).append("b,id:\"").append(id).append("\",count:64}");
        return s.toString();
    }

    /**
     * Formats with Locale.ROOT, so numbers in commands use a dot as the decimal mark whatever the
     * system locale.
     */
    private static String f(String fmt, Object... args) { return String.format(Locale.ROOT, fmt, args); }

    // ---- test loop ----------------------------------------------------

    private static void tick(class_310 mc) {
        // Called at the end of every client tick. A positive wait uses up one tick and returns, so
        // wait = 60 delays the next step by 60 ticks. After step 10 the default case makes every
        // later tick do nothing.
        if (wait > 0) { wait--; return; }
        try { switch (step) {
            case 0 -> {
                // Step 0 does nothing until mc.field_1755 holds a class_442, then starts a new
                // world whose name carries the current time in milliseconds, so each run gets a
                // fresh save.
                if (!(mc.field_1755 instanceof class_442)) return;
                mc.field_1690.method_42503().method_41748(8);
                String name = "vantage-sound-" + System.currentTimeMillis();
                class_1940 ls = new class_1940(name, class_1934.field_9220, false,
                    class_1267.field_5802, true,
                    new class_1928(class_7712.field_40260.comp_1011()), class_7712.field_40260);
                mc.method_41735().method_41895(name, ls, new class_5285(7L, true, false),
                    reg -> reg.method_46762(class_7924.field_41250)
                        .method_46747(class_5317.field_25054).comp_349().method_45546(), mc.field_1755);
                step = 1;
            }
            case 1 -> {
                // Step 1 waits until field_1724 and field_1687 are set and field_1755 is null.
                if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
                scenes();
                // Optional comma-separated parts of scene names to run only those scenes.
                String only = System.getProperty("vantage.soundonly", "");
                // Keeps only scenes whose name contains at least one of the parts;
                // vantage.soundonly=farm,control keeps every scene with farm or control in its
                // name.
                if (!only.isEmpty()) SCENES.removeIf(sc -> Arrays.stream(only.split(",")).noneMatch(sc.name()::contains));
                // Fixes time and weather and turns off natural mob spawning, so the mobs near a
                // scene are the ones it summons.
                run(mc, "difficulty normal", "gamerule advance_time false", "gamerule advance_weather false",
                    "weather clear", "time set 4000", "gamerule max_command_sequence_length 2000000",
                    "gamerule command_block_output false", "gamerule send_command_feedback false",
                    "gamerule spawn_mobs false", "gamerule doMobSpawning false", "gamerule spawn_monsters false");
                // Turn every other module off for the run; they are restored at the end.
                for (Module m : Modules.all()) if (m.on()) { wasOn.add(m); m.setEnabled(false); }
                var sd = Modules.get(SoundDetector.class);
                // Detector output goes to chat only, with toast and waypoint output off.
                sd.setEnabled(true); sd.chat.set(true); sd.toast.set(false); sd.waypoint.set(false);
                table.append("| Scene | Expect | Finds | Guess | Score | N/min | Top reasons | Red flags |\n");
                table.append("|---|---|---|---|---|---|---|---|\n");
                sceneIdx = 0;
                // Twenty ticks pass before step 2, after the setup commands have been queued on
                // srv.
                step = 2; wait = 20;
            }
            case 2 -> {
                // Step 2 moves the player to the next scene and waits 60 ticks before building;
                // after the last scene it goes to step 9.
                if (sceneIdx >= SCENES.size()) { step = 9; break; }
                var s = SCENES.get(sceneIdx);
                hover(mc, s);
                wait = 60;
                step = 3;
            }
            case 3 -> {
                // Reset the random tick speed, clear dropped items, then build the scene.
                var s = SCENES.get(sceneIdx);
                run(mc, "gamerule random_tick_speed 3", "gamerule randomTickSpeed 3",
                    "execute at @p run kill @e[type=item,distance=..48]");
                // The build is queued after the reset commands, and 40 ticks pass before step 4
                // starts listening.
                run(mc, s.build());
                wait = 40; step = 4;
            }
            case 4 -> {
                var sd = Modules.get(SoundDetector.class);
                sd.setEnabled(false); sd.setEnabled(true); // restart the detector for this scene
                // heard is a static counter on SoundDetector, zeroed here so the count logged by
                // report() covers only this scene.
                SoundDetector.heard = 0;
                sceneTicks = 0;
                log("INFO", "scene " + (sceneIdx + 1) + "/" + SCENES.size() + " " + SCENES.get(sceneIdx).name()
                    + " listening " + (runTicks / 20) + " s");
                step = 5;
            }
            case 5 -> {
                var s = SCENES.get(sceneIdx);
                hover(mc, s);
                sceneTicks++;
                // Every 600 listening ticks the scene's repeat list runs; scenes with an empty
                // list skip this.
                if (!s.every30s().isEmpty() && sceneTicks % 600 == 0) {
                    // Rounds count from 1. At tick 600, 600 / 600 = 1 is odd, which makes odd
                    // false, so the @even lines run; at tick 1200, round 2 makes odd true and the
                    // @odd lines run. Plain lines run every round, and the prefix with its space
                    // is cut off before running.
                    boolean odd = (sceneTicks / 600) % 2 == 0;
                    List<String> now = new ArrayList<>();
                    for (String c : s.every30s())
                        if (c.startsWith("@even ")) { if (!odd) now.add(c.substring(6)); }
                        else if (c.startsWith("@odd ")) { if (odd) now.add(c.substring(5)); }
                        else now.add(c);
                    run(mc, now);
                }
                // Listening ends once sceneTicks reaches runTicks; with runTicks 1800 the repeat
                // lists run at 600, 1200 and 1800.
                if (sceneTicks >= runTicks) step = 6;
            }
            case 6 -> {
                var s = SCENES.get(sceneIdx);
                // Step 6 turns the player toward the scene centre through method_5702, calls
                // method_1808(false) when field_1705 exists, then leaves 4 ticks before step 7.
                mc.field_1724.method_5702(class_2183.class_2184.field_9851, s.centre());
                if (mc.field_1705 != null) mc.field_1705.method_1743().method_1808(false);
                wait = 4; step = 7;
            }
            case 7 -> {
                var s = SCENES.get(sceneIdx);
                var dir = new File(System.getProperty("vantage.shotdir", "."));
                // Step 7 writes an image into vantage.shotdir (default current directory). The
                // file name uses the 1-based index and the scene name, with each run of
                // non-alphanumerics turned into one dash and trailing dashes removed: scene 5,
                // "mob farm (spawner + magma)", becomes sound-5-mob-farm-spawner-magma.png. The
                // callback ignores its message.
                class_318.method_22690(dir,
                    f("sound-%d-%s.png", sceneIdx + 1, s.name().replaceAll("[^A-Za-z0-9]+", "-").replaceAll("-+$", "").toLowerCase(Locale.ROOT)),
                    mc.method_1522(), 1, msg -> { });
                report(mc, s);
                // After scoring, step 2 follows 10 ticks later with the next index.
                sceneIdx++; wait = 10; step = 2;
            }
            case 9 -> {
                // Step 9 logs the whole table and writes it to results.md in the same directory
                // cobble.txt is read from.
                log("INFO", "TABLE\n" + table);
                try {
                    Files.writeString(Path.of(System.getProperty("vantage.soundscenes", "../antitest/sound"))
                        .resolve("results.md"), table.toString());
                } catch (Exception e) { log("FAIL", "results.md not written: " + e); }
                log("INFO", "done: " + passed + " passed, " + failed + " failed");
                Modules.get(SoundDetector.class).setEnabled(false);
                // Modules that were on before step 1 are switched on again after the detector is
                // switched off.
                for (Module m : wasOn) m.setEnabled(true);
                mc.method_1592();
                step = 10;
            }
            default -> {}
        } } catch (Throwable t) {
            // Any exception or error in a step is logged with the step number and ends the run
            // through the same mc.method_1592() call, with step 10 stopping further steps.
            log("FAIL", "step " + step + " threw " + t);
            Vantage.LOG.error("sound test", t);
            mc.method_1592(); step = 10;
        }
    }

    /**
     * Runs before each build and on every listening tick. Sets field_7479 on the player's
     * method_31549() to true and teleports only when the player is more than half a block from the
     * ear (squared distance above 0.25), so no tp command is sent while the player is already in
     * place.
     */
    private static void hover(class_310 mc, Scene s) {
        // Keep the player flying at the scene's ear, facing its centre.
        class_243 e = s.ear();
        class_746 p = mc.field_1724;
        p.method_31549().field_7479 = true;
        if (p.method_73189().method_1025(e) > 0.25)
            run(mc, f("tp @p %.1f %.1f %.1f facing %.1f %.1f %.1f",
                e.field_1352, e.field_1351, e.field_1350,
                s.centre().field_1352, s.centre().field_1351, s.centre().field_1350));
    }

    /**
     * Scores one scene after listening: keeps the detector clusters inside the scene's chunk box,
     * logs details and nearby living entities, decides pass or fail and adds a table row.
     */
    private static void report(class_310 mc, Scene s) {
        var sd = Modules.get(SoundDetector.class);
        long now = System.currentTimeMillis();
        // Chunks of the build plus a 48-block margin; the cobble farm reaches further.
        int cx0 = (s.x0() - 48) >> 4, cx1 = (s.x0() + 16 + 48 + (s.name().contains("cobble") ? 40 : 0)) >> 4;
        // The box runs from 48 blocks before the plot to 48 past its 16-block width, and the shift
        // by 4 turns block coordinates into chunk numbers (rounding down, also for negatives). For
        // x0 = 0: cx0 = -48 >> 4 = -3 and cx1 = 64 >> 4 = 4; the next plot at 128 starts at chunk
        // 80 >> 4 = 5. For names containing cobble the box grows 40 on x and 72 on z: x0 = 1024
        // gives chunks 61 to 70, and z0 = 0 gives -3 to 8.
        int cz0 = (s.z0() - 48) >> 4, cz1 = (s.z0() + 16 + 48 + (s.name().contains("cobble") ? 72 : 0)) >> 4;
        List<SoundDetector.Cluster> finds = new ArrayList<>();
        for (var c : sd.finds()) if (c.cx >= cx0 && c.cx <= cx1 && c.cz >= cz0 && c.cz <= cz1) finds.add(c);
        // Highest score first, so finds.get(0) is the top guess.
        finds.sort((a, b) -> Double.compare(b.score, a.score));
        Map<SoundDetector.Cat, Integer> flags = new EnumMap<>(SoundDetector.Cat.class);
        // Flag counts come from all of sd.flags(), not only those inside the box, and are grouped
        // per category in enum order; fs joins them as count and flag text separated by commas.
        for (var fl : sd.flags()) flags.merge(fl.cat(), 1, Integer::sum);
        StringBuilder fs = new StringBuilder();
        flags.forEach((k, n) -> fs.append(fs.length() > 0 ? ", " : "").append(n).append(' ').append(k.flag));

        SoundDetector.Cluster top = finds.isEmpty() ? null : finds.get(0);
        String guess = top == null ? "-" : top.title;
        log("INFO", f("%s: heard %d, %d finds, top %s score %.1f %.0f/min (%s), flags [%s]",
            s.name(), SoundDetector.heard, finds.size(), guess,
            top == null ? 0.0 : top.score, top == null ? 0.0 : top.perMinute(now),
            top == null ? "" : top.reasons(), fs));
        log("INFO", "   clusters:" + sd.debug());
        // Count living entities within 64 blocks of the build's centre.
        int mobs = 0; var kinds = new TreeMap<String, Integer>();
        // Counts class_1309 entities other than the player within 64 blocks of the centre (squared
        // distance below 4096), tallied by registry path in a TreeMap so the log lists the kinds
        // alphabetically.
        for (class_1297 en : mc.field_1687.method_18112()) if (en instanceof class_1309 && en != mc.field_1724
                && en.method_73189().method_1025(s.centre()) < 64 * 64) {
            mobs++; kinds.merge(class_7923.field_41177.method_10221(en.method_5864()).method_12832(), 1, Integer::sum);
        }
        log("INFO", "   living things around the build: " + mobs + " " + kinds);
        for (var c : finds) log("INFO", f("   find chunk %d,%d: %s score %.1f %.0f/min %s",
            c.cx, c.cz, c.title, c.score, c.perMinute(now), c.reasons()));

        boolean ok;
        String why;
        // Farm scenes pass when any find in the box matches expect, not only the top one; control
        // scenes pass only with no finds in the box.
        if (s.farm()) {
            ok = top != null && guessFits(s.expect(), finds);
            why = top == null ? "nothing found" : "guess " + guess;
        } else {
            ok = finds.isEmpty();
            why = finds.size() + " finds";
        }
        if (ok) passed++; else failed++;
        log(ok ? "PASS" : "FAIL", s.name() + (s.farm() ? " is found as " + s.expect() : " stays quiet") + " (" + why + ")");

        // The row mirrors the log line: with no find the guess is -, score and rate are 0 and
        // reasons are empty, and an empty flag list shows as -.
        table.append(f("| %s | %s | %d | %s | %.1f | %.0f | %s | %s |\n",
            s.name(), s.farm() ? "find: " + s.expect() : "quiet", finds.size(), guess,
            top == null ? 0.0 : top.score, top == null ? 0.0 : top.perMinute(now),
            top == null ? "" : top.reasons(), fs.length() == 0 ? "-" : fs));
    }

    /**
     * Returns true at the first cluster whose title contains the text tied to expect, and false
     * for an empty list. Only farm scenes call this, and each of them carries a non-null expect.
     * An expect not listed in the switch matches any title, so then any find passes.
     */
    private static boolean guessFits(String expect, List<SoundDetector.Cluster> finds) {
        for (var c : finds) {
            String t = c.title;
            boolean fit = switch (expect) {
                case "villager" -> t.contains("villager");
                case "iron" -> t.contains("iron farm");
                case "storage" -> t.contains("sorting") || t.contains("storage") || t.contains("redstone");
                case "mob" -> t.contains("mob farm");
                case "cobble" -> t.contains("cobble farm");
                case "kelp" -> t.contains("kelp farm");
                case "skeleton" -> t.contains("bone/skeleton");
                case "cherry" -> t.contains("tree farm (cherry)");
                case "cane" -> t.contains("sugar cane farm");
                case "bamboo" -> t.contains("bamboo farm");
                case "gold" -> t.contains("gold farm");
                case "raid" -> t.contains("raid farm");
                case "cow" -> t.contains("cow farm");
                case "slime" -> t.contains("slime farm");
                default -> true;
            };
            if (fit) return true;
        }
        return false;
    }
}
