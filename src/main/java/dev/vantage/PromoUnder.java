/*
 * Builds a scene of underground rooms beneath a levelled grass field around a compound origin,
 * entirely through server commands, and writes a JSON plan of camera takes for those rooms.
 * forceRegion and checkReady load the region's chunks and wait for them. buildAll then levels the
 * field, fills stone below it, carves the five rooms, builds the plan and writes layout.json and a
 * default preview list. Every block command offsets compound-relative x and z by ox and oz, while
 * y stays absolute, with fy as the room floor. driveTick toggles the tree room's power cells
 * recorded during the build, so it does nothing until buildAll has run.
 */
package dev.vantage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.vantage.core.Vantage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_3215;
import net.minecraft.server.MinecraftServer;

// The underground promo sets (iron, cactus, tree and honey farms and a storage room) under a
// levelled field around the compound, built with server commands, and the plan of each take.
final class PromoUnder {
    private PromoUnder() {}

    /** Set by checkReady once every chunk of the region is loaded. */
    static volatile boolean ready;
    /** While true, driveTick works the tree farm's pistons. */
    static volatile boolean driveOn;
    /** Each set's lowest corner (absolute) and its size, by name. */
    static final Map<String, int[]> ORIGIN = new LinkedHashMap<>();
    /**
     * Holds {sx, sy, sz} under the same keys as ORIGIN; both are LinkedHashMaps, so write emits
     * preview lines in build order: storage, iron, cactus, tree, honey.
     */
    static final Map<String, int[]> SIZE = new LinkedHashMap<>();
    /** {"plan": {take: {...}}}; x and z are relative to the compound, y is absolute (-999 = oy). */
    static JsonObject layout = new JsonObject();
    static {
        layout.add("plan", new JsonObject());
    }

    /** The region, relative to the compound origin: x -64..64, z -36..38. */
    private static final int RX0 = -64, RX1 = 64, RZ0 = -36, RZ1 = 38;
    /** Blocks that the drive works, by kind: "pistons" and the "power" cells behind them. */
    private static final Map<String, List<int[]>> CELLS = new HashMap<>();
    /**
     * Set only by buildAll; c and driveTick read it, so the build helpers work only inside
     * buildAll.
     */
    private static MinecraftServer srv;
    /**
     * ox and oz are the absolute compound origin, set by forceRegion from its arguments and again
     * by buildAll from PromoWorld; fy is the rooms' floor, 26 below oy.
     */
    private static int ox, oz, fy;

    /** Output folder of the underground takes; its parent holds preview.txt. */
    static File dir() {
        // With no vantage.shotdir property the base is the working directory; the ".." is kept in
        // the path as written, not resolved.
        return new File(System.getProperty("vantage.shotdir", "."), "../promo-long/under");
    }

    /** Force-loads every chunk of the region, with a chunk of margin. */
    static void forceRegion(MinecraftServer s, int x, int z) {
        ox = x;
        oz = z;
        ready = false;
        // Chunk coordinates come from an arithmetic shift, which floors negatives too: with ox = 0
        // the x range is -80 >> 4 = -5 to 80 >> 4 = 5, eleven chunks, and the 16-block margin adds
        // one chunk on each side.
        for (int cx = (ox + RX0 - 16) >> 4; cx <= (ox + RX1 + 16) >> 4; cx++)
            for (int cz = (oz + RZ0 - 16) >> 4; cz <= (oz + RZ1 + 16) >> 4; cz++)
                s.method_30002().method_17988(cx, cz, true);
    }

    /** Runs on the server thread: ready once the region's chunks are all present. */
    static void checkReady(MinecraftServer s) {
        class_3215 cs = s.method_30002().method_14178();
        // Checks only the region itself, without forceRegion's margin, and returns at the first
        // absent chunk, so ready stays false until a later call finds every chunk present.
        for (int cx = (ox + RX0) >> 4; cx <= (ox + RX1) >> 4; cx++)
            for (int cz = (oz + RZ0) >> 4; cz <= (oz + RZ1) >> 4; cz++)
                if (cs.method_21730(cx, cz) == null) return;
        ready = true;
    }

    private static void c(String cmd) {
        // Every build command is sent from here with the command source taken from srv.
        srv.method_3734().method_44252(srv.method_3739().method_9217(), cmd);
    }

    /** Fill in compound-relative x and z, split into slabs of at most 30000 blocks. */
    private static void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        // Both ends are counted, so the two corners may come in either order.
        int dx = Math.abs(x2 - x1) + 1, dz = Math.abs(z2 - z1) + 1;
        // Layers per command, so that one slab holds at most 30000 blocks. The full field is 129 ×
        // 75 = 9675 blocks a layer, so step is 3 and each fill covers 29025. When a single layer
        // is larger than 30000, step floors at 1 and each layer goes alone.
        int step = Math.max(1, 30000 / (dx * dz));
        // Each slab's top is clamped to the higher y, so a height not divisible by step ends in a
        // thinner slab.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y += step)
            c("fill %d %d %d %d %d %d %s".formatted(ox + Math.min(x1, x2), y, oz + Math.min(z1, z2),
                    ox + Math.max(x1, x2), Math.min(Math.max(y1, y2), y + step - 1), oz + Math.max(z1, z2), block));
    }

    private static void sb(int x, int y, int z, String block) {
        // Only x and z are offset; y stays absolute, as everywhere in this class.
        c("setblock %d %d %d %s".formatted(ox + x, y, oz + z, block));
    }

    private static void summon(String type, int x, int y, int z) {
        // The half-block offsets centre the mob on its block; NoAI and PersistenceRequired keep it
        // still and stop it despawning between takes.
        c("summon minecraft:%s %s %d %s {NoAI:1b,PersistenceRequired:1b}".formatted(type, ox + x + 0.5, y, oz + z + 0.5));
    }

    /** Chest contents: pairs of item id and count. */
    private static String items(Object... idCount) {
        StringBuilder b = new StringBuilder("{Items:[");
        for (int i = 0; i < idCount.length; i += 2) {
            if (i > 0) b.append(',');
            // Each item sits three slots after the last, at slots 0, 3 and 6. items("diamond", 20,
            // "iron_ingot", 64) gives
            // {Items:[{Slot:0b,id:"minecraft:diamond",count:20},{Slot:3b,id:"minecraft:iron_ingot",count:64}]},
            // which callers append to a block state. Arguments must come in pairs, since an odd
            // count reads past the end of the array.
            b.append("{Slot:").append(i / 2 * 3).append("b,id:\"minecraft:").append(idCount[i])
                    .append("\",count:").append(idCount[i + 1]).append('}');
        }
        return b.append("]}").toString();
    }

    /** A walled room with its floor; records the set's origin and size. */
    private static void room(String name, int x0, int z0, int sx, int sy, int sz, String floor) {
        // The order matters: a solid brick box first, then its inside emptied, then the bottom
        // inner layer replaced by the floor block. That leaves one-block brick walls and ceiling.
        // sy counts floor and ceiling, so a room with sy 7 has five layers of air.
        fill(x0, fy, z0, x0 + sx - 1, fy + sy - 1, z0 + sz - 1, "stone_bricks");
        fill(x0 + 1, fy + 1, z0 + 1, x0 + sx - 2, fy + sy - 2, z0 + sz - 2, "air");
        fill(x0 + 1, fy, z0 + 1, x0 + sx - 2, fy, z0 + sz - 2, floor);
        // glowstone in the ceiling every fourth block
        for (int x = x0 + 3; x < x0 + sx - 1; x += 4)
            for (int z = z0 + 3; z < z0 + sz - 1; z += 4) sb(x, fy + sy - 1, z, "glowstone");
        // Stored absolute, so write subtracts ox and oz again to get compound-relative corners.
        ORIGIN.put(name, new int[] {ox + x0, fy, oz + z0});
        SIZE.put(name, new int[] {sx, sy, sz});
    }

    static void buildAll(MinecraftServer s, int oy) {
        // The origin comes from PromoWorld here, replacing whatever forceRegion last set.
        srv = s;
        ox = PromoWorld.ox;
        oz = PromoWorld.oz;
        // The grass is at oy - 1, so the room floors sit 25 blocks below it.
        fy = oy - 26;
        ORIGIN.clear();
        SIZE.clear();
        CELLS.clear();
        // Level field over the region, then solid stone down to below the rooms.
        fill(RX0, oy - 8, RZ0, RX1, oy - 2, RZ1, "dirt");
        fill(RX0, oy - 1, RZ0, RX1, oy - 1, RZ1, "grass_block");
        // Twenty-three layers of air, oy to oy + 22, clear whatever stood above the field.
        fill(RX0, oy, RZ0, RX1, oy + 22, RZ1, "air");
        // Stone runs from fy - 4 up to oy - 9, meeting the dirt, and has to come before the rooms,
        // which are carved out of it.
        fill(RX0, fy - 4, RZ0, RX1, oy - 9, RZ1, "stone");
        // The rooms need fy set; tree must run before driveTick has any cells to switch.
        storage();
        iron();
        cactus();
        tree();
        honey();
        // layout is assigned before write because write serialises this static field.
        layout = plan(oy);
        write();
        Vantage.LOG.info("PROMO under built at {} {} {}, floor {}", ox, oy, oz, fy);
    }

    // Storage room under the middle of the field: chest rows on the long walls, shulkers on
    // them, and chests by the side walls where the tunnels come in.
    private static void storage() {
        // Spans x -10..10 and z -8..8. Its walls at x = 10 and x = -10 are where the u4 and u5
        // tunnels end, and the chest rows stand on the inner rows z = -7 and z = 7.
        room("storage", -10, -8, 21, 7, 17, "polished_andesite");
        for (int x = -8; x <= 8; x++) {
            // x & 7 keeps the low three bits, also for negative x (-8 & 7 = 0, -1 & 7 = 7), so
            // diamond counts run 20 to 27; x & 3 makes netherite counts 4 to 7.
            sb(x, fy + 1, -7, "chest[facing=south]" + items("diamond", 20 + (x & 7), "iron_ingot", 64, "gold_ingot", 32));
            sb(x, fy + 1, 7, "chest[facing=north]" + items("netherite_scrap", 4 + (x & 3), "emerald", 40, "obsidian", 64));
            // shulkers on every other chest, none above the one the dig take opens
            if (x % 2 == 0 && x != 0) {
                sb(x, fy + 2, -7, "purple_shulker_box");
                sb(x, fy + 2, 7, "cyan_shulker_box");
            }
        }
        // z -2 to 1 is skipped on the side walls, leaving the z = 0 tunnel entries clear.
        for (int z : new int[] {-5, -4, -3, 2, 3, 4, 5}) {
            sb(-9, fy + 1, z, "chest[facing=east]" + items("ender_pearl", 16, "golden_apple", 12));
            sb(9, fy + 1, z, "chest[facing=west]" + items("experience_bottle", 64, "diamond_block", 6));
        }
        sb(-9, fy + 1, -6, "barrel[facing=up]");
        sb(9, fy + 1, -6, "barrel[facing=up]");
        sb(-9, fy + 1, 6, "ender_chest[facing=east]");
        sb(9, fy + 1, 6, "crafting_table");
        // Lanterns hang at x -6, -2, 2 and 6, just under the ceiling at fy + 6.
        for (int x = -6; x <= 6; x += 4) sb(x, fy + 5, 0, "lantern[hanging=true]");
    }

    // Iron farm: a glass tower holding the golems, villager cells with beds along the north
    // wall, a zombie to scare them, and hoppers into a chest by the east entrance.
    private static void iron() {
        // Spans x -56..-36 and z -28..-8; its east wall at x = -36 is where the u3i tunnel breaks
        // in.
        room("iron", -56, -28, 21, 12, 21, "stone");
        // A 5×5 glass shell hollowed to 3×3 from fy + 1 to fy + 8; its top layer at fy + 9 stays
        // glass.
        fill(-49, fy + 1, -22, -45, fy + 9, -18, "glass");
        fill(-48, fy + 1, -21, -46, fy + 8, -19, "air");
        summon("iron_golem", -47, fy + 1, -20);
        summon("iron_golem", -46, fy + 1, -19);
        // Each cell is a 3×3×3 glass box against the north wall, with a one-wide, two-high gap at
        // its centre for the villager. The bed sits two blocks south, outside the cell.
        for (int x : new int[] {-52, -48, -44}) {
            fill(x - 1, fy + 1, -27, x + 1, fy + 3, -25, "glass");
            fill(x, fy + 1, -26, x, fy + 2, -26, "air");
            summon("villager", x, fy + 1, -26);
            sb(x, fy + 1, -24, "red_bed[facing=south,part=foot]");
            sb(x, fy + 1, -23, "red_bed[facing=south,part=head]");
        }
        fill(-41, fy + 1, -27, -39, fy + 3, -25, "glass");
        fill(-40, fy + 1, -26, -40, fy + 2, -26, "air");
        summon("zombie", -40, fy + 1, -26);
        // The hoppers point east along z = -20 into the chest that the u3i take names as its
        // target.
        for (int x = -44; x <= -41; x++) sb(x, fy + 1, -20, "hopper[facing=east]");
        sb(-40, fy + 1, -20, "chest[facing=east]" + items("iron_ingot", 64, "iron_block", 12, "poppy", 20));
    }

    // Cactus farm: cacti on a sand floor either side of a walkway of hoppers feeding a chest
    // set into the floor.
    private static void cactus() {
        room("cactus", 36, -28, 21, 8, 21, "sand");
        // Each cactus is two blocks tall, at every even x from 38 to 54; the rows leave out z
        // -20..-16 so the walkway around z = -18 stays clear.
        for (int x = 38; x <= 54; x += 2)
            for (int z : new int[] {-26, -24, -22, -15, -13, -11}) fill(x, fy + 1, z, x, fy + 2, z, "cactus");
        // The hoppers replace floor blocks at y = fy, so they sit flush. Both runs point at x =
        // 48, where the chest, also in the floor, takes them; u1's chest and its shaft at x = 46
        // both lie on this line.
        for (int x = 37; x <= 47; x++) sb(x, fy, -18, "hopper[facing=east]");
        for (int x = 49; x <= 55; x++) sb(x, fy, -18, "hopper[facing=west]");
        sb(48, fy, -18, "chest[facing=north]" + items("cactus", 64, "green_dye", 48));
    }

    // Tree farm: oaks on a grass floor, with sticky pistons on the west wall that the drive
    // works against logs; a chest by the east entrance.
    private static void tree() {
        // Fourteen high to fit the oaks; its east wall at x = -36 is where the u3 tunnel breaks
        // in.
        room("tree", -56, 10, 21, 14, 21, "grass_block");
        // The oaks are placed as features at absolute coordinates, so no trunk or leaves are set
        // block by block.
        for (int[] t : new int[][] {{-50, 16}, {-50, 24}, {-43, 16}, {-43, 26}})
            c("place feature minecraft:oak %d %d %d".formatted(ox + t[0], fy + 1, oz + t[1]));
        List<int[]> pistons = new ArrayList<>(), power = new ArrayList<>();
        // z takes the values 13, 16, 19, 22 and 25, five pistons; 28 would pass 27.
        for (int z = 13; z <= 27; z += 3) {
            sb(-55, fy + 1, z, "sticky_piston[facing=east]");
            sb(-54, fy + 1, z, "oak_log[axis=x]");
            // Stored absolute because driveTick sends these coordinates as they are, without
            // adding ox or oz.
            pistons.add(new int[] {ox - 55, fy + 1, oz + z});
            // The power cells sit at x = -56, in the room's west wall. driveTick swaps each
            // between a redstone block and stone bricks, the wall's own block, powering and
            // unpowering the piston in front.
            power.add(new int[] {ox - 56, fy + 1, oz + z});
        }
        CELLS.put("pistons", pistons);
        CELLS.put("power", power);
        sb(-39, fy + 1, 22, "chest[facing=west]" + items("oak_log", 64, "oak_sapling", 32, "apple", 9));
    }

    // Honey farm: full beehives with dispensers of bottles, flowers and bees, and chests of
    // the output.
    private static void honey() {
        room("honey", 36, 10, 21, 8, 21, "grass_block");
        // The same five z values as the pistons. Each hive has an observer on top and, on its west
        // side, a dispenser of bottles facing it.
        for (int z = 13; z <= 27; z += 3) {
            sb(40, fy + 1, z, "beehive[facing=east,honey_level=5]");
            sb(40, fy + 2, z, "observer[facing=down]");
            sb(39, fy + 1, z, "dispenser[facing=east]" + items("glass_bottle", 16));
        }
        String[] flowers = {"poppy", "dandelion", "cornflower", "oxeye_daisy"};
        // The flower index is (x + z) / 2 & 3: x = 46, z = 12 gives 29 & 3 = 1, a dandelion.
        // Neighbours along a row differ by one, so the four flowers follow each other in turn.
        for (int x = 46; x <= 54; x += 2)
            for (int z = 12; z <= 28; z += 2) sb(x, fy + 1, z, flowers[(x + z) / 2 & 3]);
        // The bees spawn at fy + 3 along a diagonal, two blocks apart in x and three in z.
        for (int i = 0; i < 4; i++) summon("bee", 44 + i * 2, fy + 3, 16 + i * 3);
        // The chests stand at x = 55, just inside the east wall at x = 56.
        for (int z = 12; z <= 14; z++) sb(55, fy + 1, z, "chest[facing=west]" + items("honey_bottle", 16, "honeycomb", 40));
    }

    /**
     * Every number is stored as a double, so whole numbers are written with a decimal point, such
     * as 48.0, in layout.json.
     */
    private static JsonArray arr(double... v) {
        JsonArray a = new JsonArray();
        for (double d : v) a.add(d);
        return a;
    }

    /** A tunnel take: begins in a pocket at (px, pz), tunnels along x with direction d
     *  through the wall at x = wall and stops two blocks inside. */
    private static JsonObject tunnel(int px, int pz, int d, int wall, int[] chest, JsonArray panA, JsonArray panB) {
        // a pocket to stand in
        fill(px - 1, fy + 1, pz - 1, px + 1, fy + 3, pz + 1, "air");
        // The torch goes on the side opposite the tunnel's direction, one block off the centre
        // line.
        sb(px - d, fy + 1, pz + 1, "torch");
        // A yaw of -90 looks toward +x and 90 toward -x, matching d.
        float yaw = d > 0 ? -90 : 90;
        JsonObject o = new JsonObject();
        o.add("begin", arr(px + 0.5, fy + 1, pz + 0.5, yaw, 5));
        // For d = 1 the x is wall + 1, for d = -1 it is the wall itself; d follows it.
        o.add("land", arr(d > 0 ? wall + 1 : wall, d));
        // The dig length runs from the pocket to two blocks past the wall: u3, with px -24, wall
        // -36 and d -1, gives |-38 - (-24)| = 14.
        o.add("dig", arr(Math.abs(wall + 2 * d - px), yaw));
        o.add("panA", panA);
        o.add("panB", panB);
        o.addProperty("panFrames", 70);
        o.add("chest", arr(chest[0], chest[1], chest[2]));
        return o;
    }

    /** A dig-down take: begins on the field at (x, z) and digs down to the room's floor. */
    private static JsonObject down(double x, double z, float yaw, float landYaw, int[] chest, JsonArray panA, JsonArray panB) {
        JsonObject o = new JsonObject();
        // y is left as the -999 marker, which the layout reads as oy.
        o.add("begin", arr(x, -999, z, yaw, 10));
        o.add("land", arr(x, 1));
        // The dig target is the absolute y fy + 1, the top of the room's floor.
        o.add("dig", arr(fy + 1, yaw));
        o.addProperty("landYaw", landYaw);
        o.add("panA", panA);
        o.add("panB", panB);
        o.addProperty("panFrames", 70);
        o.add("chest", arr(chest[0], chest[1], chest[2]));
        return o;
    }

    private static JsonObject plan(int oy) {
        JsonObject p = new JsonObject();
        // Base Finder from the field, then a walk to the shaft over the cactus walkway
        JsonObject u1 = down(40.5, -4.5, 180, -90, new int[] {48, fy, -18},
                arr(40, fy + 2, -24), arr(52, fy + 2, -12));
        // The shaft at (46, -18) lies on the cactus hopper line, two blocks west of the chest at x
        // = 48, which is why u1's chest y is fy rather than fy + 1.
        u1.add("shaft", arr(46, -18));
        p.add("u1", u1);
        // Storage ESP: straight down into the storage room, facing the north chests
        p.add("u2", down(0.5, -4.5, 180, 180, new int[] {0, fy + 1, -7},
                arr(-8, fy + 2, -7), arr(8, fy + 2, -7)));
        // Sound Detector: tunnel west into the tree farm while the pistons run
        p.add("u3", tunnel(-24, 20, -1, -36, new int[] {-39, fy + 1, 22},
                arr(-54, fy + 1, 13), arr(-54, fy + 1, 27)));
        // Sound Detector with no drive: tunnel west into the iron farm
        p.add("u3i", tunnel(-24, -18, -1, -36, new int[] {-40, fy + 1, -20},
                arr(-52, fy + 2, -26), arr(-47, fy + 4, -20)));
        // Freecam: fly through every set, then tunnel west into the storage room
        JsonObject u4 = tunnel(20, 0, -1, 10, new int[] {9, fy + 1, 2},
                arr(8, fy + 2, -7), arr(-8, fy + 2, 7));
        // Each entry has seven numbers, two compound-relative x, y, z triples and one more value.
        // The legs pass through the storage, iron, tree, honey and cactus sets and end at x = 10,
        // the storage room's east wall, where u4's tunnel meets it.
        JsonArray fly = new JsonArray();
        fly.add(arr(4, fy + 4, 0, -8, fy + 2, -6, 50));
        fly.add(arr(-30, fy + 6, -18, -47, fy + 4, -20, 80));
        fly.add(arr(-30, fy + 7, 20, -46, fy + 4, 20, 80));
        fly.add(arr(30, fy + 5, 20, 46, fy + 3, 20, 100));
        fly.add(arr(30, fy + 5, -18, 46, fy + 2, -18, 60));
        fly.add(arr(21, fy + 3, 0, 10, fy + 2, 0, 60));
        u4.add("fly", fly);
        p.add("u4", u4);
        // Stash Finder: tunnel east into the storage room
        p.add("u5", tunnel(-22, 0, 1, -10, new int[] {-9, fy + 1, 2},
                arr(-8, fy + 2, -7), arr(8, fy + 2, 7)));
        // the menu take stands on the field
        JsonObject u6 = new JsonObject();
        // u6 has only a begin entry, again with -999 standing for oy.
        u6.add("begin", arr(12.5, -999, 14.5, 0, 8));
        p.add("u6", u6);
        JsonObject root = new JsonObject();
        // oy is stored beside the plan, giving the value that the -999 markers stand for.
        root.addProperty("oy", oy);
        root.addProperty("floor", fy);
        root.add("plan", p);
        return root;
    }

    /** Writes the layout beside the takes, and a default preview list when there is none. */
    private static void write() {
        try {
            File d = dir();
            // The result of mkdirs is ignored; if the folder cannot be made, the write below
            // throws and is caught.
            d.mkdirs();
            Files.writeString(new File(d, "layout.json").toPath(),
                    new GsonBuilder().setPrettyPrinting().create().toJson(layout));
            File pv = new File(d, "../preview.txt");
            // An existing preview.txt is left as it is, so only the first build writes the
            // defaults.
            if (pv.exists()) return;
            // one still per set, from an inner corner looking at its middle
            StringBuilder b = new StringBuilder("# name dx y dz yaw pitch\n");
            for (var e : ORIGIN.entrySet()) {
                int[] o = e.getValue(), s = SIZE.get(e.getKey());
                // Each still stands two blocks in from the set's lowest x and z corner, in
                // compound-relative terms.
                int x = o[0] - ox + 2, z = o[2] - oz + 2;
                // The yaw aims from that corner at the room's centre. Storage, 21 by 17, gives
                // atan2(-8.5, 6.5) ≈ -52.6°, and each 21 by 21 set gives -45.0°. The pitch is
                // fixed at 25 and the height at fy + 4.
                double yaw = Math.toDegrees(Math.atan2(-(s[0] / 2.0 - 2), s[2] / 2.0 - 2));
                // Locale.ROOT keeps the decimal separator a full stop whatever the system locale.
                b.append(String.format(Locale.ROOT, "%s %d %d %d %.1f 25%n", e.getKey(), x, fy + 4, z, yaw));
            }
            Files.writeString(pv.toPath(), b.toString());
        } catch (Exception e) {
            // Any failure is only logged, so the build still finishes without the files.
            Vantage.LOG.warn("PROMO under layout not written", e);
        }
    }

    /** Works the pistons: their power cells switch every 8 ticks. */
    static void driveTick(int t) {
        MinecraftServer s = srv;
        // With srv unset the drive does nothing. Otherwise it acts only on multiples of 8: at t =
        // 0, 16 and 32 the cells become redstone blocks, and at t = 8 and 24 they go back to stone
        // bricks, a 16-tick cycle.
        if (s == null || t % 8 != 0) return;
        String block = t / 8 % 2 == 0 ? "redstone_block" : "stone_bricks";
        // Read before the hand-off, so the commands use the list as it was on this tick.
        List<int[]> power = CELLS.getOrDefault("power", List.of());
        // execute hands the setblocks to the server's executor, so they run on the server thread
        // whichever thread calls driveTick.
        s.execute(() -> {
            for (int[] p : power)
                s.method_3734().method_44252(s.method_3739().method_9217(),
                        "setblock %d %d %d %s".formatted(p[0], p[1], p[2], block));
        });
    }

    /** The blocks of one kind the drive works, absolute. */
    static Iterable<int[]> driveCells(String kind) {
        // Unknown kinds, and every kind before the tree room is built, give an empty list.
        return CELLS.getOrDefault(kind, List.of());
    }
}
