/*
 * Scouts a plot of green land and then builds a promo compound on it by sending server commands.
 * Three calls run in order and share the static fields. locate stores a chunk-aligned biome
 * position in cx0/cz0. scout reads that position to choose the origin ox/oy/oz and the spread
 * score. build keeps the server in srv, so that c() can send commands, and builds everything
 * relative to ox/oy/oz: a platform, an underground hall, farms, fixed-offset sites B, F, C and D,
 * and optional sites G and h2–h6. The optional sites are placed by pick() on rings around the
 * origin and recorded in SITES.
 */
package dev.vantage;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_6880;

// Build plan for the promo world: scouts the terrain, then places every
// structure with server commands.
final class PromoWorld {
    private PromoWorld() {}

    /**
     * Each flag is set to true only as the last step of locate, scout or build. Being volatile,
     * the writes are visible to other threads that poll them. located becomes true even when no
     * biome was found.
     */
    static volatile boolean scouted, built, located;
    /**
     * Written only by scout, which keeps the flattest accepted plot. Every structure in build and
     * its helpers is placed at offsets from these values, and oy is the rounded mean sampled
     * height.
     */
    static int ox, oy, oz;       // promo compound origin
    /**
     * Incremented once per command sent through c(), including each layer that fill() splits off.
     */
    static int commands;
    /**
     * Stays "?" until locate finds a matching biome, and also if that biome entry yields no key.
     */
    static String biome = "?";
    /**
     * Each array holds {x, surface height, z} for a fixed-offset site and is replaced by its site
     * method. Until then it reads all zeros.
     */
    static int[] siteB = new int[3], siteC = new int[3], siteD = new int[3];
    /**
     * Set to the winning score of scout, which is height variance plus the grass penalty. It stays
     * 1e9 when every candidate was rejected.
     */
    static double spread;        // score of the chosen plot (lower is better)

    /**
     * Every surface lookup in the file goes through this helper: scout, wet, pick, the site
     * methods and the tree placements. Changing the field_13203 argument therefore moves all of
     * them together.
     */
    private static int height(class_3218 l, int x, int z) {
        return l.method_8624(class_2902.class_2903.field_13203, x, z);
    }

    /**
     * Looks at the block one below the height value. It reports true when that block's fluid state
     * fails the method_15769 test, or when the block carries the field_15466 tag and lies below y
     * 66. The y limit applies only to the tag test.
     */
    private static boolean wet(class_3218 l, int x, int z) {
        int y = height(l, x, z) - 1;
        return !l.method_8316(new class_2338(x, y, z)).method_15769()
                || (l.method_8320(new class_2338(x, y, z)).method_26164(class_3481.field_15466) && y < 66);
    }

    // Biomes accepted as green land for the compound and the extra sites.
    private static final java.util.Set<String> GREEN = java.util.Set.of(
            "plains", "sunflower_plains", "meadow", "forest", "flower_forest",
            "birch_forest", "cherry_grove");
    /**
     * Set at the start of build. c() reads it, so no command can be sent before build has run.
     */
    private static net.minecraft.server.MinecraftServer srv;
    /**
     * Written by locate and read by scout as the centre of its 7×7 candidate grid. If locate found
     * nothing, they stay 0, so scout searches around the world origin.
     */
    static int cx0, cz0; // located biome position, chunk-aligned

    // Find the nearest green-land biome around the world origin.
    static void locate(net.minecraft.server.MinecraftServer s) {
        // The search starts at (0, 70, 0). The arguments 3000, 32 and 64 are passed unchanged to
        // method_42108. A biome matches when its registry key path is one of the GREEN names.
        class_3218 l = s.method_30002();
        Pair<class_2338, class_6880<class_1959>> found =
                l.method_42108(b -> b.method_40230()
                        .map(k -> GREEN.contains(k.method_29177().method_12832())).orElse(false),
                new class_2338(0, 70, 0), 3000, 32, 64);
        // A null result leaves cx0/cz0 and biome untouched, and only the located flag is set.
        if (found != null) {
            // Masking with ~15 clears the low four bits, rounding down to a multiple of 16 even
            // for negatives. For example, 37 becomes 32 and -5 becomes -16.
            cx0 = found.getFirst().method_10263() & ~15;
            cz0 = found.getFirst().method_10260() & ~15;
            biome = found.getSecond().method_40230()
                    .map(k -> k.method_29177().method_12832()).orElse("?");
        }
        located = true;
    }

    /**
     * Needs cx0/cz0 from locate. It checks 49 candidate centres at cx0 and cz0 plus -48, -32 … 48.
     * Each candidate's score is its height variance plus a grass penalty, and the lowest score
     * among plots that are not wet wins.
     */
    static void scout(net.minecraft.server.MinecraftServer s) {
        // Sample heights on a grid around each candidate chunk near the
        // located biome and keep the flattest, grassiest dry plot.
        class_3218 l = s.method_30002();
        // Starts at 1e9 so the first acceptable plot always wins. If none is acceptable, ox/oy/oz
        // keep their previous values.
        double best = 1e9;
        for (int cx = cx0 - 48; cx <= cx0 + 48; cx += 16)
            for (int cz = cz0 - 48; cz <= cz0 + 48; cz += 16) {
                // These are reset per candidate. bad turns true as soon as any sample, or any of
                // the three outlying site points, tests wet.
                double sum = 0, sum2 = 0; int n = 0, grass = 0; boolean bad = false;
                // The grid spans the platform footprint (x ±30, z ±22) in steps of 5. That gives
                // 13 x values and 9 z values (-22 … 18), so n is 117 for every candidate.
                for (int x = cx - 30; x <= cx + 30; x += 5)
                    for (int z = cz - 22; z <= cz + 22; z += 5) {
                        int h = height(l, x, z);
                        if (wet(l, x, z)) bad = true;
                        if (l.method_8320(new class_2338(x, h - 1, z))
                                .method_27852(class_2246.field_10219)) grass++;
                        sum += h; sum2 += (double) h * h; n++;
                    }
                // The variance is the mean of squares minus the square of the mean. For samples
                // 64, 64, 66 it is (4096 + 4096 + 4356)/3 − 64.67² ≈ 0.89.
                double var = sum2 / n - (sum / n) * (sum / n);
                // These offsets match where siteB (+56, +8), siteC (−52, +30) and siteD (+20, −60)
                // are later built. A candidate is therefore rejected if any of those surface
                // points is wet.
                for (int[] o : new int[][] {{56, 8}, {-52, 30}, {20, -60}})
                    if (wet(l, cx + o[0], cz + o[1])) bad = true;
                // Penalise plots with little grass cover
                var += 600.0 * (1.0 - grass / (double) n);
                // The comparison is strict, so among equal scores the first candidate in scan
                // order (lowest cx, then lowest cz) is kept.
                if (!bad && var < best) {
                    best = var; ox = cx; oz = cz;
                    // The mean is rounded to the nearest block. A mean of 64.6 gives oy = 65, and
                    // the platform's grass layer is placed at oy − 1.
                    oy = (int) Math.round(sum / n);
                }
            }
        // Records the winning score, which is the variance plus up to 600 for a plot with no grass
        // at all. A plot that is half grass adds 300.
        spread = best;
        scouted = true;
    }

    /**
     * Sends one command through srv's command manager, using srv's command source. Each call
     * counts toward commands.
     */
    private static void c(String cmd) {
        srv.method_3734().method_44252(srv.method_3739().method_9217(), cmd);
        commands++;
    }

    /**
     * Corners may come in any order, because min and max are applied on every axis. The height
     * range is cut into slabs of step layers, one command per slab.
     */
    private static void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        // Large areas go vertically layered so each command stays light.
        int dx = Math.abs(x2 - x1) + 1, dz = Math.abs(z2 - z1) + 1;
        // The slab thickness keeps each command near 30000 blocks. For the 61×45 platform: 30000 /
        // 2745 = 10 layers, so the 23-layer air fill becomes three commands of 10, 10 and 3
        // layers. A footprint over 30000 blocks falls back to one layer per command.
        int step = Math.max(1, 30000 / (dx * dz));
        // The last slab is clipped at the top y by the Math.min in the second y argument.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y += step)
            c("fill %d %d %d %d %d %d %s".formatted(Math.min(x1, x2), y, Math.min(z1, z2),
                    Math.max(x1, x2), Math.min(Math.max(y1, y2), y + step - 1), Math.max(z1, z2), block));
    }

    /**
     * Places one block. The state string may carry properties in [...] and block data in {...},
     * which callers append directly.
     */
    private static void sb(int x, int y, int z, String block) {
        c("setblock %d %d %d %s".formatted(x, y, z, block));
    }

    /**
     * The index is always taken modulo the length, so callers may pass any non-negative offset.
     */
    private static final String[] COLORS = {
        "red","orange","yellow","lime","cyan","light_blue","purple","magenta","white","blue","green","pink"};
    private static final String[] LOOT = {
        "diamond","netherite_ingot","gold_ingot","iron_ingot","emerald","ender_pearl",
        "golden_apple","totem_of_undying","obsidian","experience_bottle","diamond_block","elytra"};

    /**
     * Builds the same three stacks for a given number. floorMod maps any int into 0..999 first, so
     * negative seeds such as i + 9 with i = −9 are safe as array indexes.
     */
    private static String chestItems(int i0) {
        int i = Math.floorMod(i0, 1000);
        // Slots 0, 1 and 5 take items three and seven LOOT entries apart, with counts in 8..57,
        // 4..33 and 1..5. For i = 9: experience_bottle ×53, diamond ×7, emerald ×5.
        return "{Items:[{Slot:0b,id:\"minecraft:%s\",count:%d},{Slot:1b,id:\"minecraft:%s\",count:%d},{Slot:5b,id:\"minecraft:%s\",count:%d}]}"
                .formatted(LOOT[i % LOOT.length], 8 + (i * 5) % 50,
                        LOOT[(i + 3) % LOOT.length], 4 + (i * 7) % 30,
                        LOOT[(i + 7) % LOOT.length], 1 + i % 5);
    }

    private static final String[] SHULKERS = {
        "red","blue","lime","purple","orange","cyan","white","black","yellow","magenta","light_blue","green"};

    // Chest contents by tier: tier 0 a modest haul, higher tiers a rich one
    // plus shulkers, placed in shuffled slots.  Deterministic by seed.
    private static String loot(int seed, int slots, int tier) {
        // A fixed seed makes the output repeat exactly for the same arguments. The multiplier
        // spreads neighbouring seeds such as 100 and 101 apart.
        java.util.Random r = new java.util.Random(seed * 7919L + 13);
        String[][] modest = {
            {"diamond","14"},{"iron_ingot","48"},{"gold_ingot","32"},{"golden_apple","6"},
            {"ender_pearl","8"},{"emerald","22"},{"totem_of_undying","1"},{"cooked_beef","32"},
            {"experience_bottle","24"},{"obsidian","20"},{"netherite_scrap","6"},{"iron_block","8"},
            {"diamond_pickaxe","1"},{"gold_block","5"}};
        String[][] rich = {
            {"netherite_block","6"},{"diamond_block","24"},{"netherite_ingot","48"},{"diamond","64"},
            {"emerald_block","32"},{"gold_block","40"},{"enchanted_golden_apple","24"},{"totem_of_undying","1"},
            {"spawner","3"},{"elytra","1"},{"ender_pearl","16"},{"experience_bottle","64"},
            {"netherite_scrap","64"},{"beacon","4"},{"trident","1"},{"golden_apple","48"},
            {"iron_block","50"},{"netherite_ingot","32"},{"diamond_block","12"},{"totem_of_undying","1"},
            {"enchanted_golden_apple","16"},{"spawner","2"},{"netherite_sword","1"},{"netherite_chestplate","1"}};
        java.util.List<String> items = new java.util.ArrayList<>();
        // Shulker count by tier: tier 0 has none, tier 1 has slots/5 but at least 2, and any other
        // tier has 9. For example, tier 1 with 24 slots gives 4, and with 16 slots gives 3.
        int shulk = tier == 0 ? 0 : (tier == 1 ? Math.max(2, slots / 5) : 9);
        // The colour index is shifted by 5 per box plus a random 0..2, and floorMod keeps it in
        // 0..11.
        for (int i = 0; i < shulk; i++)
            items.add(SHULKERS[Math.floorMod(seed + i * 5 + r.nextInt(3), SHULKERS.length)] + "_shulker_box|1");
        // Tier 0 draws from the modest list, and every other tier draws from the rich one.
        String[][] pool = (tier == 0) ? modest : rich;
        // The pool fills whatever the shulkers leave free. With tier 2 and 27 slots, that is 18
        // pool items after 9 shulkers. If the shulkers already reach slots, no pool item is added.
        for (int k = 0; items.size() < slots;) {
            // Entries are picked at k plus a random offset, wrapped around the pool. The same item
            // can therefore appear more than once.
            String[] it = pool[(k++ + r.nextInt(pool.length)) % pool.length];
            items.add(it[0] + "|" + it[1]);
        }
        // Slot numbers 0..26 are shuffled with the same Random. Items go to scattered slots, and
        // no slot is used twice.
        java.util.List<Integer> pos = new java.util.ArrayList<>();
        for (int i = 0; i < 27; i++) pos.add(i);
        java.util.Collections.shuffle(pos, r);
        StringBuilder b = new StringBuilder("{Items:[");
        // At most 27 entries are written, and only the first slots items are used. Shulkers come
        // first in the list, so they are always included.
        for (int i = 0; i < slots && i < 27; i++) {
            // Each item was stored as "name|count". The pipe must be escaped because split takes a
            // regular expression.
            String[] it = items.get(i).split("\\|");
            if (i > 0) b.append(',');
            b.append("{Slot:").append(pos.get(i)).append("b,id:\"minecraft:").append(it[0])
                    .append("\",count:").append(it[1]).append('}');
        }
        return b.append("]}").toString();
    }

    /**
     * Needs ox/oy/oz from scout. The order of steps matters: the air fill clears the platform
     * before anything is placed on it, and sites are built before the trees, which read the
     * surface height after all site fills. Selected optional sites are built in the fixed order G,
     * h2, h3 … h6, so each one avoids the plots claimed before it.
     */
    static void build(net.minecraft.server.MinecraftServer s) {
        // Must be set before the first c() call below, because c() sends through srv.
        srv = s;
        class_3218 l = s.method_30002();

        // Both gamerules are sent before any block is placed.
        c("gamerule mob_griefing false");
        c("gamerule random_tick_speed 0");

        // The platform: dirt body, grass top, cleared air above.
        fill(ox - 30, oy - 8, oz - 22, ox + 30, oy - 2, oz + 22, "dirt");
        // Grass goes on the single layer oy − 1, so oy itself is the first open layer where crops,
        // fences and entities stand.
        fill(ox - 30, oy - 1, oz - 22, ox + 30, oy - 1, oz + 22, "grass_block");
        // Clears oy..oy+22 over the whole footprint, which removes trees and terrain above the
        // platform.
        fill(ox - 30, oy, oz - 22, ox + 30, oy + 22, oz + 22, "air");

        // Underground-only run: those builds and the trees, nothing else
        if (uOnly) {
            // Receives the platform height and runs with the platform already laid. The hall,
            // farms, ores and every site are skipped in this mode.
            PromoUnder.buildAll(s, oy);
            uTrees(l);
            built = true;
            return;
        }
        // The hall under the platform.
        hall(ox, oy, oz, oy - 21);

        // Farms on the platform.
        farms();

        // Ore showings in the stone under the platform, outside the hall.
        java.util.Random rnd = new java.util.Random(7);
        String[] ores = {"diamond_ore","gold_ore","redstone_ore","lapis_ore","iron_ore",
                         "emerald_ore","deepslate_diamond_ore"};
        // Makes 90 attempts from the fixed seed 7, so the same offsets from the origin are tried
        // on every build.
        for (int i = 0; i < 90; i++) {
            int x = ox - 22 + rnd.nextInt(45);
            // y spans oy−30 up to oy+9. The part above oy−8 lies in the filled or cleared
            // platform, and there the stone check below never matches.
            int y = oy - 30 + rnd.nextInt(40);
            int z = oz - 16 + rnd.nextInt(33);
            // Skips a box covering the hall (x ±11, z ±7, oy−21..oy−14) plus one block on x and z.
            // For example, x = ox+12, z = oz, y = oy−15 is skipped, while x = ox+13 is tried.
            if (y > oy - 22 && y < oy - 13 && Math.abs(x - ox) < 13 && Math.abs(z - oz) < 9) continue;
            // execute if block only places the ore where stone already is. Dirt, air and the hall
            // never change.
            c("execute if block %d %d %d stone run setblock %d %d %d %s"
                    .formatted(x, y, z, x, y, z, ores[rnd.nextInt(ores.length)]));
        }

        // The four fixed-offset sites always run, at the points scout already checked for water.
        siteB(l);
        siteF(l);
        siteC(l);
        siteD(l);
        // Optional sites G and h2–h6 call pick() and register in SITES and taken, in this order.
        if (wantG) siteG(l);
        if (want.contains("h2")) siteH2(l);
        if (want.contains("h3")) siteH3(l);
        if (want.contains("h4")) siteH4(l);
        if (want.contains("h5")) siteH5(l);
        if (want.contains("h6")) siteH6(l);

        // Oak trees around the platform
        int[][] trees = {{-34,-10},{-36,6},{34,-14},{36,8},{-8,28},{20,27},{-26,-28},{26,-28}};
        // Each tree is placed at the surface height read now, after every fill above, so it stands
        // on whatever surface is there.
        for (int[] t : trees) {
            int x = ox + t[0], z = oz + t[1];
            c("place feature minecraft:oak %d %d %d".formatted(x, height(l, x, z), z));
        }

        built = true;
    }

    // The same oak trees around the platform.
    private static void uTrees(class_3218 l) {
        // Same eight offsets as the loop in build, used by the underground-only run.
        int[][] trees = {{-34,-10},{-36,6},{34,-14},{36,8},{-8,28},{20,27},{-26,-28},{26,-28}};
        for (int[] t : trees) {
            int x = ox + t[0], z = oz + t[1];
            c("place feature minecraft:oak %d %d %d".formatted(x, height(l, x, z), z));
        }
    }

    // ------------------------------------------------------------------
    private static void hall(int ox, int oy, int oz, int fy) {
        // The shell is 23 wide (x ±11), 15 deep (z ±7) and 8 tall from fy. It uses the parameters
        // ox and oz, which shadow the fields, so siteH2 can reuse it at another place.
        int x0 = ox - 11, x1 = ox + 11, z0 = oz - 7, z1 = oz + 7;
        fill(x0, fy, z0, x1, fy + 7, z1, "stone_bricks");
        // Hollows the interior, leaving a one-block shell. The next two fills then replace the
        // inner floor and ceiling layers with tiles and bricks.
        fill(x0 + 1, fy + 1, z0 + 1, x1 - 1, fy + 6, z1 - 1, "air");
        fill(x0 + 1, fy, z0 + 1, x1 - 1, fy, z1 - 1, "deepslate_tiles");
        fill(x0 + 1, fy + 7, z0 + 1, x1 - 1, fy + 7, z1 - 1, "deepslate_bricks");

        // Storage wall along the back: chest stacks with shulkers piled on
        for (int i = -9; i <= 9; i++) {
            int x = ox + i, z = oz - 6;
            // Java's % keeps negatives, but multiples of 4 still give 0. Barrels go at i = −8, −4,
            // 0, 4, 8 and chests everywhere else.
            if (i % 4 == 0) sb(x, fy + 1, z, "barrel[facing=up]");
            else sb(x, fy + 1, z, "chest[facing=south]" + chestItems(i + 9));
            // i + 9 runs 0..18, and the modulo wraps it onto the 12 colours.
            sb(x, fy + 2, z, COLORS[(i + 9) % COLORS.length] + "_shulker_box[facing=up]");
            // Extra chests go on top of the shulker boxes at i = −9, −6, −3, 0, 3, 6, 9, again
            // relying on i % 3 being 0 for negative multiples.
            if (i % 3 == 0) sb(x, fy + 3, z, "chest[facing=south]" + chestItems(i + 12));
        }
        // Long double-chest table down the centre
        for (int i = -7; i <= 7; i += 2) {
            // Each step places a 2×2 block of chests (x = ox+i and ox+i+1, z = oz−2 and oz−3) as
            // two double chests. Only the left half of the north-facing pair gets items.
            sb(ox + i, fy + 1, oz - 2, "chest[facing=north,type=left]" + chestItems(i + 20));
            sb(ox + i + 1, fy + 1, oz - 2, "chest[facing=north,type=right]");
            sb(ox + i, fy + 1, oz - 3, "chest[facing=south,type=right]");
            sb(ox + i + 1, fy + 1, oz - 3, "chest[facing=south,type=left]");
        }
        // Smelting wall: furnaces and blast furnaces fed by hoppers
        for (int z = oz - 4; z <= oz + 4; z += 2) {
            // Five columns at z = oz−4 … oz+4 against the inner face of the east wall. Each column
            // is a chest, a hopper, a furnace and a hopper from the floor up.
            int x = ox + 10;
            sb(x, fy + 1, z, "chest[facing=west]" + chestItems(z + 30));
            sb(x, fy + 2, z, "hopper[facing=down]");
            // The furnace type is chosen by absolute z, not by offset. With oz = 100, the blast
            // furnaces land at z = 96, 100 and 104.
            sb(x, fy + 3, z, (z % 4 == 0 ? "blast_furnace" : "furnace") + "[facing=west,lit=true]");
            sb(x, fy + 4, z, "hopper[facing=down]");
        }
        // Hoppers west of the centre face east and the rest face west, so the line points inward
        // toward ox.
        for (int i = -8; i <= 8; i++)
            sb(ox + i, fy + 1, oz + 2, "hopper[facing=" + (i < 0 ? "east" : "west") + "]");
        sb(ox, fy + 1, oz + 3, "chest[facing=north]" + chestItems(5));
        // Dropper line
        for (int i = -8; i <= 8; i += 4) sb(ox + i, fy + 1, oz + 1, "dropper[facing=down]");
        // Workstations corner + enchanting alcove
        sb(ox - 10, fy + 1, oz - 4, "crafting_table");
        sb(ox - 10, fy + 1, oz - 3, "anvil[facing=east]");
        sb(ox - 10, fy + 1, oz - 1, "enchanting_table");
        // The two steps give z offsets −2 and −1, because dz = 0 is pulled back one block. The
        // shelves sit above the table at oz−2 and oz−1.
        for (int dz = -2; dz <= 0; dz += 2) sb(ox - 10, fy + 2, oz + dz - (dz == 0 ? 1 : 0), "bookshelf");
        sb(ox - 10, fy + 1, oz + 1, "ender_chest[facing=east]");
        // Bed corner
        sb(ox - 9, fy + 1, oz + 5, "red_bed[facing=west,part=foot]");
        sb(ox - 10, fy + 1, oz + 5, "red_bed[facing=west,part=head]");
        // Caged zombie spawner
        fill(ox + 6, fy + 1, oz + 3, ox + 8, fy + 3, oz + 5, "iron_bars");
        // Hollows the centre of the 3×3×3 bar cage for two layers. The spawner then fills the
        // upper one, leaving air at fy+1 beneath it.
        fill(ox + 7, fy + 1, oz + 4, ox + 7, fy + 2, oz + 4, "air");
        sb(ox + 7, fy + 2, oz + 4, "spawner{SpawnData:{entity:{id:\"minecraft:zombie\"}},Delay:7s}");
        // Lighting: torches, chained lanterns, wall torches
        for (int[] t : new int[][] {{5, 3}, {5, 5}, {9, 3}, {9, 5}}) sb(ox + t[0], fy + 1, oz + t[1], "torch");
        // Five x positions times z = oz±3 gives ten lanterns, each hung one below a chain at fy+6.
        // The ceiling is at fy+7.
        for (int i = -8; i <= 8; i += 4)
            for (int dz = -3; dz <= 3; dz += 6) {
                sb(ox + i, fy + 6, oz + dz, "chain[axis=y]");
                sb(ox + i, fy + 5, oz + dz, "lantern[hanging=true]");
            }
        // z = oz+6 is the last interior row before the south wall, so these torches are set
        // against it facing north.
        for (int i = -10; i <= 10; i += 5)
            sb(ox + i, fy + 3, oz + 6, "wall_torch[facing=north]");
        // Redstone feature box
        sb(ox - 4, fy + 1, oz + 6, "redstone_lamp[lit=true]");
        sb(ox - 3, fy + 1, oz + 6, "observer[facing=east]");
        sb(ox - 2, fy + 1, oz + 6, "piston[facing=up]");
        sb(ox - 1, fy + 1, oz + 6, "note_block");
        sb(ox, fy + 1, oz + 6, "jukebox");
    }

    // ------------------------------------------------------------------
    private static void farms() {
        // y is the grass layer, so farmland, sand, water and path replace grass, while crops and
        // fences go one above, at oy.
        int y = oy - 1;
        // The wheat and carrot fields each span 23×9, and the potato fields 9×9. Every field has a
        // water row through its middle.
        fields(ox - 26, ox - 4, oz - 16, oz - 8, "wheat[age=7]");
        fields(ox + 4, ox + 26, oz - 16, oz - 8, "carrots[age=7]");
        fields(ox - 12, ox - 4, oz + 9, oz + 17, "potatoes[age=7]");
        fields(ox + 4, ox + 12, oz + 9, oz + 17, "potatoes[age=7]");

        // Sugar cane on sand beside a water strip
        for (int x = ox - 28; x <= ox - 16; x++) {
            // Sand sits on both sides of a one-block water strip at oz+3.
            sb(x, y, oz + 2, "sand"); sb(x, y, oz + 4, "sand"); sb(x, y, oz + 3, "water");
            // Parity is taken from absolute x, so the canes sit on every other x whatever ox is.
            // They are two tall at oz+2 and three tall at oz+4.
            if (x % 2 == 0) {
                sb(x, oy, oz + 2, "sugar_cane[age=3]"); sb(x, oy + 1, oz + 2, "sugar_cane[age=3]");
                sb(x, oy, oz + 4, "sugar_cane[age=3]"); sb(x, oy + 1, oz + 4, "sugar_cane[age=3]");
                sb(x, oy + 2, oz + 4, "sugar_cane[age=3]");
            }
        }
        // Pumpkin & melon grid
        for (int x = ox + 16; x <= ox + 26; x += 2)
            for (int z = oz + 4; z <= oz + 14; z += 2)
                sb(x, oy, z, ((x + z) % 4 == 0) ? "carved_pumpkin[facing=south]"
                        : ((x + z) % 3 == 0) ? "melon" : "pumpkin");

        // Small animal paddock
        fill(ox + 14, oy, oz + 18, ox + 28, oy, oz + 18, "oak_fence");
        // Four fill lines close a 15×4 fence rectangle on the platform at oz+18..oz+21.
        fill(ox + 14, oy, oz + 21, ox + 28, oy, oz + 21, "oak_fence");
        fill(ox + 14, oy, oz + 18, ox + 14, oy, oz + 21, "oak_fence");
        fill(ox + 28, oy, oz + 18, ox + 28, oy, oz + 21, "oak_fence");
        // The z value is a double formatted with %s, so a half coordinate such as 119.5 reaches
        // the command as written.
        c("summon cow %d %d %s {NoAI:1b,PersistenceRequired:1b}".formatted(ox + 18, oy, (oz + 19.5)));
        c("summon sheep %d %d %s {NoAI:1b,PersistenceRequired:1b,Color:0}".formatted(ox + 22, oy, (oz + 20)));
        c("summon sheep %d %d %s {NoAI:1b,PersistenceRequired:1b,Color:6}".formatted(ox + 25, oy, (oz + 19.5)));
        c("summon chicken %d %d %s {NoAI:1b,PersistenceRequired:1b}".formatted(ox + 20, oy, (oz + 20.5)));

        // Central path with lantern posts
        fill(ox - 2, y, oz - 20, ox + 2, y, oz + 21, "dirt_path");
        // Posts stand at z = oz−18, −9, 0, 9 and 18 on both sides of the path: two fences topped
        // by a lantern.
        for (int z = oz - 18; z <= oz + 18; z += 9)
            for (int dx : new int[] {-3, 3}) {
                sb(ox + dx, oy, z, "oak_fence");
                sb(ox + dx, oy + 1, z, "oak_fence");
                sb(ox + dx, oy + 2, z, "lantern");
            }

        // Tool shed
        fill(ox - 24, oy, oz + 10, ox - 18, oy + 3, oz + 16, "oak_planks");
        // The hollow is one block inside the 7×4×7 plank shell, leaving walls and a plank roof at
        // oy+3.
        fill(ox - 23, oy, oz + 11, ox - 19, oy + 2, oz + 15, "air");
        // The slab roof overhangs the shell by one block on each side, 9×9 in all.
        fill(ox - 25, oy + 4, oz + 9, ox - 17, oy + 4, oz + 17, "spruce_slab");
        // The door halves replace plank wall blocks in the south face at z = oz+10.
        sb(ox - 21, oy, oz + 10, "oak_door[facing=south,half=lower]");
        sb(ox - 21, oy + 1, oz + 10, "oak_door[facing=south,half=upper]");
        sb(ox - 23, oy, oz + 14, "barrel[facing=up]");
        sb(ox - 22, oy, oz + 14, "furnace[facing=south]");
        sb(ox - 20, oy, oz + 14, "crafting_table");
        sb(ox - 21, oy + 2, oz + 12, "lantern[hanging=true]");
        sb(ox - 20, oy + 1, oz + 10, "oak_trapdoor");
    }

    private static void fields(int x0, int x1, int z0, int z1, String crop) {
        // mid is the centre row by integer division. For z0 = oz−16 and z1 = oz−8 it is oz−12, and
        // only that row is water.
        int y = oy - 1, mid = (z0 + z1) / 2;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                // Water rows get no crop, so each field keeps an empty line through its middle.
                boolean water = (z == mid);
                sb(x, y, z, water ? "water" : "farmland[moisture=7]");
                if (!water) sb(x, oy, z, crop);
            }
        // Corner fences + torches for tidiness
        for (int[] p : new int[][] {{x0 - 1, z0 - 1}, {x1 + 1, z0 - 1}, {x0 - 1, z1 + 1}, {x1 + 1, z1 + 1}}) {
            // Corner posts stand one block outside the field on each diagonal, as fences topped
            // with torches.
            sb(p[0], oy, p[1], "oak_fence");
            sb(p[0], oy + 1, p[1], "torch");
        }
    }

    // ------------------------------------------------------------------
    private static void siteB(class_3218 l) {
        // This offset is one of the three points scout rejected plots for if wet.
        int x = ox + 56, z = oz + 8;
        // The room floor is 17 below the surface height read here, not below oy, so its depth
        // follows the local terrain.
        int h = height(l, x, z), fy = h - 17;
        // Stores the surface height, not the floor, as the middle value.
        siteB = new int[] {x, h, z};
        // The shell is 13×7×11 with a one-block wall. Its interior is cleared by the next fill.
        fill(x - 6, fy, z - 5, x + 6, fy + 6, z + 5, "stone");
        fill(x - 5, fy + 1, z - 4, x + 5, fy + 5, z + 4, "air");
        // Storeroom: chest rows with shulkers on top
        for (int i = -5; i <= 5; i++) {
            for (int row = 0; row < 3; row++) {
                // The three rows are at z−4, z−1 and z+2, and only the last faces north.
                int zz = z - 4 + row * 3;
                // Seeds i + row*11 + 40 give 35..67, so each of the 33 chests gets its own stacks.
                sb(x + i, fy + 1, zz, "chest[facing=" + (row == 2 ? "north" : "south") + "]"
                        + chestItems(i + row * 11 + 40));
                // Boxes go on every other chest, at i = −4, −2, 0, 2, 4, since −5 and 5 are odd.
                if (i % 2 == 0)
                    sb(x + i, fy + 2, zz, COLORS[(i + 5 + row) % COLORS.length] + "_shulker_box");
            }
        }
        sb(x, fy + 4, z, "lantern[hanging=true]");
    }

    // ------------------------------------------------------------------
    static int[] siteF = new int[3];
    static boolean uOnly;
    static boolean wantG;
    static int[] siteG = new int[3];
    private static void siteF(class_3218 l) {
        // This offset is not in scout's wet check, unlike B, C and D.
        int x = ox - 46, z = oz - 34;
        int h = height(l, x, z);
        siteF = new int[] {x, h, z};
        // Clears a 16×6×16 box from the surface up. The floor is then laid one layer below, at
        // h−1.
        fill(x, h, z, x + 15, h + 5, z + 15, "air");
        fill(x, h - 1, z, x + 15, h - 1, z + 15, "stone_bricks");
        String[][] jobs = {
            {"lectern[facing=south]", "librarian"},
            {"composter", "farmer"},
            {"smithing_table", "toolsmith"},
            {"blast_furnace[facing=south]", "armorer"},
            {"cartography_table", "cartographer"},
            {"brewing_stand", "cleric"}};
        for (int i = 0; i < jobs.length; i++) {
            // Cells sit two blocks apart, x+2 … x+12, so neighbouring 3×3 glass cells share a
            // wall.
            int jx = x + 2 + i * 2, jz = z + 8;
            // Each cell is filled with glass, and then its centre column is cleared to two blocks
            // of air for the villager.
            fill(jx - 1, h, jz - 1, jx + 1, h + 2, jz + 1, "glass");
            fill(jx, h, jz, jx, h + 1, jz, "air");
            // The workstation replaces the north glass wall of the cell.
            sb(jx, h, jz - 1, jobs[i][0]);
            // Set into the south glass wall at head height.
            sb(jx, h + 1, jz + 1, "oak_trapdoor[facing=north,half=bottom,open=true]");
            // The x and z values are doubles with .5, so the villager is centred in its one-block
            // cell.
            c("summon minecraft:villager %s %d %s {PersistenceRequired:1b,VillagerData:{profession:\"minecraft:%s\",level:2,type:\"minecraft:plains\"},Xp:20}"
                    .formatted((jx + 0.5), h, (jz + 0.5), jobs[i][1]));
        }
        // Ancient debris in the stone around the hall
        int[][] deb = {{16, -19, -10}, {17, -19, -10}, {16, -19, -9}, {-17, -23, 8}, {17, -17, 6}};
        // These offsets are from the compound origin, not this site. They fall outside the hall's
        // x ±11 shell, in the ground beside it.
        for (int[] d : deb)
            c("setblock %d %d %d ancient_debris".formatted(ox + d[0], oy + d[1], oz + d[2]));
        // Respawn anchors: a row of three fully charged, one half charged
        for (int i = 0; i < 3; i++) sb(ox + 8 + i, oy, oz + 20, "respawn_anchor[charges=4]");
        sb(ox - 14, oy, oz + 20, "respawn_anchor[charges=2]");
    }

    // ------------------------------------------------------------------
    private static void siteC(class_3218 l) {
        // This offset matches one of scout's wet-check points. The floor is 18 below the local
        // surface.
        int x = ox - 52, z = oz + 30;
        int h = height(l, x, z), fy = h - 18;
        siteC = new int[] {x, h, z};
        fill(x - 6, fy, z - 5, x + 6, fy + 6, z + 5, "cobblestone");
        fill(x - 5, fy + 1, z - 4, x + 5, fy + 5, z + 4, "air");
        // Caged skeleton spawner, chest/furnace wall, torch light
        sb(x, fy + 2, z, "spawner{SpawnData:{entity:{id:\"minecraft:skeleton\"}},Delay:9s}");
        fill(x - 1, fy + 1, z - 1, x + 1, fy + 3, z + 1, "iron_bars");
        sb(x, fy + 1, z, "air");
        sb(x, fy + 3, z, "air");
        // This setblock comes after the bar fill and the two air blocks, so the spawner ends up in
        // the cage with air above and below it.
        sb(x, fy + 2, z, "spawner{SpawnData:{entity:{id:\"minecraft:skeleton\"}},Delay:9s}");
        // Five columns at x−4 … x+4 along the inner south side, each a chest, a hopper and a lit
        // furnace from the floor up.
        for (int i = -4; i <= 4; i += 2) {
            sb(x + i, fy + 1, z + 4, "chest[facing=north]" + chestItems(i + 60));
            sb(x + i, fy + 2, z + 4, "hopper[facing=down]");
            sb(x + i, fy + 3, z + 4, "furnace[facing=north,lit=true]");
        }
        for (int[] t : new int[][] {{-4, -3}, {4, -3}, {-4, 2}, {4, 2}})
            sb(x + t[0], fy + 1, z + t[1], "torch");
    }

    // ------------------------------------------------------------------
    private static void siteD(class_3218 l) {
        // This offset matches the third of scout's wet-check points. The floor is 14 below the
        // local surface.
        int x = ox + 20, z = oz - 60;
        int h = height(l, x, z), fy = h - 14;
        siteD = new int[] {x, h, z};
        fill(x - 5, fy, z - 5, x + 5, fy + 5, z + 5, "stone");
        fill(x - 4, fy + 1, z - 4, x + 4, fy + 4, z + 4, "air");
        // Chest line between hoppers, then a dispenser row with hoppers behind it
        for (int i = -3; i <= 3; i++) {
            // Seven chests at fy+1, each with a hopper at fy+2 and another at fy+3 on top.
            sb(x + i, fy + 2, z, "hopper[facing=down]");
            sb(x + i, fy + 1, z, "chest[facing=east]" + chestItems(i + 80));
            sb(x + i, fy + 3, z, "hopper[facing=down]");
        }
        // The second row is two blocks south. Dispensers sit at fy+2, and floor hoppers one row
        // further south face south.
        for (int i = -3; i <= 3; i++) {
            sb(x + i, fy + 2, z + 2, "dispenser[facing=up]");
            sb(x + i, fy + 1, z + 3, "hopper[facing=south]");
        }
        for (int i = -3; i <= 3; i += 3) sb(x + i, fy + 4, z - 3, "lantern[hanging=true]");
    }

    // ------------------------------------------------------------------
    private static void siteG(class_3218 l) {
        // minWide 8.0 makes pick prefer a flat plot whose wider surroundings vary by at least 8 in
        // height variance.
        int[] p = pick(l, 16, 16, 16, 16, 8.0);
        int gx = p[0], gh = p[1], gz = p[2];
        siteG = new int[] {gx, gh, gz};
        // Registered so that site("G") returns the same array.
        SITES.put("G", siteG);
        meadow(l, gx, gh, gz, 16, 16, 16, 16, "dirt", "grass_block");
        // The room is built from gh+2. woodRoom's offsets, measured down from its gh argument, are
        // two blocks shallower relative to the leveled meadow.
        woodRoom(gx, gh + 2, gz);
    }

    private static void woodRoom(int gx, int gh, int gz) {
        // Stone body the wooden room is set into
        fill(gx - 10, gh - 22, gz - 8, gx + 10, gh - 6, gz + 8, "stone");
        // Small ore cluster in the stone above the room
        sb(gx + 1, gh - 7, gz, "coal_ore");
        // The ore blocks sit in the stone above the room ceiling at gh−11, between gh−10 and gh−7.
        sb(gx - 1, gh - 9, gz, "iron_ore");
        sb(gx, gh - 8, gz + 1, "coal_ore");
        sb(gx, gh - 10, gz - 1, "copper_ore");
        // The plank shell runs gh−15..gh−11 and is hollowed to gh−14..gh−12. The spruce floor then
        // replaces the bottom plank layer. fy below is the first air layer.
        fill(gx - 8, gh - 15, gz - 6, gx + 8, gh - 11, gz + 6, "oak_planks");
        fill(gx - 7, gh - 14, gz - 5, gx + 7, gh - 12, gz + 5, "air");
        fill(gx - 7, gh - 15, gz - 5, gx + 7, gh - 15, gz + 5, "spruce_planks");
        for (int sx : new int[] {-7, 7})
            for (int sz : new int[] {-5, 5})
                fill(gx + sx, gh - 14, gz + sz, gx + sx, gh - 12, gz + sz, "stripped_oak_log[axis=y]");
        for (int bxx : new int[] {-6, -3, 3, 6})          // ceiling beams
            fill(gx + bxx, gh - 12, gz - 5, gx + bxx, gh - 12, gz + 5, "stripped_oak_log[axis=z]");
        // Chest gallery
        int fy = gh - 14;
        // loot seeds 94..97 at tier 0. The chest at i = −3 gets 13 slots and the others 9.
        for (int i = -6; i <= -3; i++) {
            sb(gx + i, fy, gz - 5, "chest[facing=south]" + loot(i + 100, i == -3 ? 13 : 9, 0));
            // Boxes sit on top of the chests at i = −6 and −4. Adding 12 keeps the colour index
            // non-negative.
            if (i % 2 == 0) sb(gx + i, fy + 1, gz - 5, COLORS[(i + 12) % COLORS.length] + "_shulker_box[facing=up]");
        }
        // Workbench row: barrel, crafting table, lit furnaces, chest
        sb(gx - 2, fy, gz - 5, "barrel[facing=up]");
        sb(gx + 2, fy, gz - 5, "crafting_table");
        sb(gx + 3, fy, gz - 5, "furnace[facing=south,lit=true]");
        sb(gx + 4, fy, gz - 5, "furnace[facing=south,lit=true]");
        sb(gx + 5, fy, gz - 5, "blast_furnace[facing=south,lit=true]");
        sb(gx + 6, fy, gz - 5, "chest[facing=south]" + chestItems(111));
        // Bed corner with chests
        sb(gx - 6, fy, gz + 3, "red_bed[facing=west,part=foot]");
        sb(gx - 7, fy, gz + 3, "red_bed[facing=west,part=head]");
        sb(gx - 7, fy, gz - 1, "chest[facing=east]" + chestItems(120));
        sb(gx - 7, fy, gz, "chest[facing=east]" + chestItems(121));
        sb(gx - 7, fy + 1, gz + 1, "wall_torch[facing=east]");
        sb(gx - 7, fy + 1, gz - 3, "wall_torch[facing=east]");
        // Chests, furnaces and smoker along the opposite wall
        for (int dz = -3; dz <= -1; dz++) sb(gx + 7, fy, gz + dz, "chest[facing=west]" + chestItems(130 + dz));
        sb(gx + 7, fy, gz + 1, "furnace[facing=west,lit=true]");
        sb(gx + 7, fy, gz + 2, "furnace[facing=west,lit=true]");
        sb(gx + 7, fy, gz + 3, "smoker[facing=west,lit=true]");
        // Bookshelves, anvil and smithing table
        for (int i = -5; i <= -3; i++) {
            sb(gx + i, fy, gz + 5, "bookshelf");
            sb(gx + i, fy + 1, gz + 5, "bookshelf");
        }
        sb(gx + 3, fy, gz + 5, "anvil[facing=east]");
        sb(gx + 5, fy, gz + 5, "smithing_table");
        // Lighting
        sb(gx, fy + 1, gz + 5, "wall_torch[facing=north]");
        sb(gx + 1, fy + 1, gz - 5, "wall_torch[facing=south]");
        sb(gx - 1, fy + 1, gz - 5, "wall_torch[facing=south]");
        sb(gx + 7, fy + 1, gz + 4, "wall_torch[facing=west]");
        sb(gx + 7, fy + 1, gz, "wall_torch[facing=west]");
        for (int lx : new int[] {-4, 4})
            for (int lz : new int[] {-2, 2}) sb(gx + lx, fy + 2, gz + lz, "lantern[hanging=true]");
        // Red carpet in the middle of the room
        fill(gx - 2, fy, gz - 1, gx + 2, fy, gz + 1, "red_carpet");
    }

    // Optional sites: each claims its plot only when it is selected.
    static final java.util.Map<String, int[]> SITES = new java.util.LinkedHashMap<>();
    /**
     * Names of optional h-sites to build. build checks it for h2 through h6.
     */
    static final java.util.Set<String> want = new java.util.HashSet<>();
    /**
     * Holds {x, z} for every plot that pick() returned, including the fallback. Later picks skip
     * any candidate within 130 blocks of these.
     */
    private static final java.util.List<int[]> taken = new java.util.ArrayList<>();

    /**
     * Never returns null. An unknown name gets a new zeroed array on each call.
     */
    static int[] site(String name) {
        int[] s = SITES.get(name);
        return s != null ? s : new int[3];
    }

    /**
     * Tests the biome at the given surface point against GREEN, the same names locate searched
     * for.
     */
    private static boolean green(class_3218 l, int x, int z, int h) {
        return l.method_23753(new class_2338(x, h, z)).method_40230()
                .map(k -> GREEN.contains(k.method_29177().method_12832())).orElse(false);
    }

    // Best flat, dry, green plot for a footprint, searched on rings around
    // the compound and kept away from plots already taken.
    private static int[] pick(class_3218 l, int xm, int xp, int zm, int zp) {
        // minWide 0 means the first candidate with variance 3 or less is accepted without the
        // wider check.
        return pick(l, xm, xp, zm, zp, 0.0);
    }

    /**
     * Checks 56 candidate centres on four rings and rejects any that are near a taken plot, wet or
     * not green. It keeps the lowest-variance survivor and stops early on a flat enough plot. The
     * result is {x, rounded mean height, z}, and its x and z are added to taken.
     */
    private static int[] pick(class_3218 l, int xm, int xp, int zm, int zp, double minWide) {
        int[] bestC = null; double best = 1e18;
        // The rings have 8, 12, 16 and 20 points, so spacing along each ring stays close to 80–90
        // blocks.
        int[] radii = {110, 230, 350, 470};
        int[] counts = {8, 12, 16, 20};
        scan:
        for (int ri = 0; ri < radii.length; ri++)
            for (int a = 0; a < counts[ri]; a++) {
                // Each ring is turned by 0.4 radian more than the one before. ri = 1, a = 0 gives
                // about ox+212, oz+90, while ri = 0, a = 0 gives ox+110, oz.
                double ang = 2 * Math.PI * a / counts[ri] + ri * 0.4;
                int cx = ox + (int) Math.round(radii[ri] * Math.cos(ang));
                int cz = oz + (int) Math.round(radii[ri] * Math.sin(ang));
                {
                    boolean near = false;
                    // The distance test uses the plot centres only, whatever the footprint size.
                    for (int[] t : taken) if (Math.hypot(t[0] - cx, t[1] - cz) < 130) near = true;
                    if (near) continue;
                }
                double sum = 0, sum2 = 0; int n = 0; boolean bad = false;
                // Samples fall every 16 blocks from cx−xm to cx+xp, and the same on z. A ±40
                // footprint gives 6×6 = 36 samples.
                for (int x = cx - xm; x <= cx + xp; x += 16)
                    for (int z = cz - zm; z <= cz + zp; z += 16) {
                        // method_8497 is called with the chunk coordinates of each sample before
                        // its height is read.
                        l.method_8497(x >> 4, z >> 4);
                        int h = height(l, x, z);
                        // A single wet or non-green sample rejects the whole candidate.
                        if (wet(l, x, z) || !green(l, x, z, h)) bad = true;
                        sum += h; sum2 += (double) h * h; n++;
                    }
                if (bad) continue;
                double var = sum2 / n - (sum / n) * (sum / n);
                // The lowest variance seen is kept as a fallback even when no candidate meets the
                // early-exit rule.
                if (var < best) {
                    best = var;
                    bestC = new int[] {cx, (int) Math.round(sum / n), cz};
                }
                // A variance of 3 or less counts as flat enough to end the search.
                if (var <= 3.0) {
                    // Without minWide the loop ends at the first such plot, even if a later ring
                    // would be flatter.
                    if (!(minWide > 0)) break scan;   // flat enough, take it
                    // With minWide set, also sample the wider surroundings
                    // (out to +-72) and take this plot once their height
                    // variance reaches minWide
                    double ws = 0, ws2 = 0; int wn = 0;
                    // The wide grid spans ±72 in steps of 24, giving 7×7 = 49 samples.
                    for (int x = cx - 72; x <= cx + 72; x += 24)
                        for (int z = cz - 72; z <= cz + 72; z += 24) {
                            l.method_8497(x >> 4, z >> 4);
                            int h = height(l, x, z);
                            ws += h; ws2 += (double) h * h; wn++;
                        }
                    // Takes this plot only if the wide variance is at least minWide. Otherwise
                    // scanning goes on, and bestC may still end up as this or another low-variance
                    // plot.
                    if (!(ws2 / wn - (ws / wn) * (ws / wn) < minWide)) {
                        bestC = new int[] {cx, (int) Math.round(sum / n), cz};
                        break scan;
                    }
                }
            }
        // Nothing suitable: fall back to a fixed offset from the compound
        if (bestC == null) bestC = new int[] {ox + 600, oy, oz};
        // The chosen centre is added to taken here, so any pick that follows stays 130 blocks away
        // from it.
        taken.add(new int[] {bestC[0], bestC[2]});
        return bestC;
    }

    // Force-load and load the chunks around the plot, then level it:
    // an "under" body, a "top" layer and cleared air above.
    private static void meadow(class_3218 l, int gx, int gh, int gz,
            int xm, int xp, int zm, int zp, String under, String top) {
        // The chunk range covers the footprint plus 8 blocks, and the right shift floors negative
        // coordinates. gx = 100 with xm = xp = 40 covers chunks 3..9.
        for (int cx = (gx - xm - 8) >> 4; cx <= (gx + xp + 8) >> 4; cx++)
            for (int cz = (gz - zm - 8) >> 4; cz <= (gz + zp + 8) >> 4; cz++) {
                l.method_17988(cx, cz, true);
                l.method_8497(cx, cz);
            }
        // under fills gh−10..gh−2 and top fills gh−1, so gh is the first open layer, as oy is for
        // the platform.
        fill(gx - xm, gh - 10, gz - zm, gx + xp, gh - 2, gz + zp, under);
        fill(gx - xm, gh - 1, gz - zm, gx + xp, gh - 1, gz + zp, top);
        // Clears 26 layers above the plot, from gh to gh+25.
        fill(gx - xm, gh, gz - zm, gx + xp, gh + 25, gz + zp, "air");
    }

    // A second hall deep under a meadow, with a tunnel leading east.
    private static void siteH2(class_3218 l) {
        // pick returns the rounded mean surface height, which meadow then levels the footprint to.
        int[] p = pick(l, 40, 40, 40, 40);
        int gx = p[0], gh = p[1], gz = p[2];
        SITES.put("h2", new int[] {gx, gh, gz});
        meadow(l, gx, gh, gz, 40, 40, 40, 40, "dirt", "grass_block");
        // The hall floor is 31 blocks under the meadow top.
        int fy = gh - 31;                                         // hall floor
        // This stone block surrounds the hall so it is set in solid stone whatever the terrain.
        fill(gx - 14, fy - 3, gz - 10, gx + 14, gh - 6, gz + 10, "stone");
        // The tunnel body runs from the hall's east wall (x = gx+11) out to gx+40.
        fill(gx + 12, fy - 1, gz - 3, gx + 40, fy + 4, gz + 3, "stone");  // tunnel body
        // The hall is placed at gx, gz and fy. The gh argument fills hall's oy parameter.
        hall(gx, gh, gz, fy);
        // Tunnel through the east wall
        fill(gx + 11, fy + 1, gz, gx + 40, fy + 2, gz, "air");
        // Rich double chest
        sb(gx + 1, fy + 1, gz - 2, "chest[facing=north,type=left]" + loot(201, 24, 1));
        // These two chests replace the hall's first table pair at gx+1/gx+2, gz−2 with tier-1 loot
        // of 24 and 22 slots.
        sb(gx + 2, fy + 1, gz - 2, "chest[facing=north,type=right]" + loot(202, 22, 1));
        // Torch in the tunnel
        sb(gx + 22, fy + 2, gz, "torch");
        sb(gx + 22, fy + 1, gz, "air");
    }

    // A wooden room under a long meadow, with a grass mound and trees.
    private static void siteH3(class_3218 l) {
        // This footprint reaches 130 blocks west but only 22 east. With ±40 on z, that is 10×6 =
        // 60 samples per candidate.
        int[] p = pick(l, 130, 22, 40, 40);
        int gx = p[0], gh = p[1], gz = p[2];
        SITES.put("h3", new int[] {gx, gh, gz});
        meadow(l, gx, gh, gz, 130, 22, 40, 40, "dirt", "grass_block");
        // The room is centred on the plot, and the mound and trees use the long western part.
        woodRoom(gx, gh + 2, gz);
        // Low grass mound west of the room
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                // The mound is 3 tall at the centre and shrinks with distance d. d = 2 or 3 gives
                // 2, d = 4 or 5 gives 1 (round(0.5) is 1), and d = 6 gives 0, which is skipped.
                int t = (int) Math.round(3.0 * (1.0 - Math.hypot(dx, dz) / 6.0));
                if (t <= 0) continue;
                // Dirt fills below the top only when t is 2 or more. Every column gets one grass
                // block at gh+t−1.
                if (t >= 2) fill(gx - 34 + dx, gh, gz + dz, gx - 34 + dx, gh + t - 2, gz + dz, "dirt");
                sb(gx - 34 + dx, gh + t - 1, gz + dz, "grass_block");
            }
        }
        // Oaks and birches on both sides, keeping the centre clear
        java.util.Random tr = new java.util.Random(33);
        // Makes 46 attempts from the fixed seed 33.
        for (int i = 0; i < 46; i++) {
            // x runs from gx−128 to gx+31, and z is 12..37 blocks north or south of the centre
            // line.
            int x = gx - 128 + tr.nextInt(160);
            int z = gz + (tr.nextBoolean() ? 1 : -1) * (12 + tr.nextInt(26));
            // Skips spots within 13 of the centre on both axes. Since |z−gz| is at least 12, only
            // rows 12 and 13 can be skipped.
            if (Math.abs(x - gx) < 14 && Math.abs(z - gz) < 14) continue;
            c("place feature minecraft:" + (tr.nextInt(4) == 0 ? "birch" : "oak")
                    + " " + x + " " + height(l, x, z) + " " + z);
        }
    }

    // A wheat field over an underground storeroom.
    private static void siteH4(class_3218 l) {
        int[] p = pick(l, 40, 40, 40, 40);
        int gx = p[0], gh = p[1], gz = p[2];
        SITES.put("h4", new int[] {gx, gh, gz});
        meadow(l, gx, gh, gz, 40, 40, 40, 40, "dirt", "grass_block");
        // Wheat rows span z ±13, 37 blocks wide.
        for (int z = gz - 13; z <= gz + 13; z++) {          // wheat rows with water every fifth row
            // Rows at z−gz = −12, −7, −2, 3, 8 and 13 are water. Java's % still gives 0 for −10
            // and −5.
            boolean water = (z - gz + 2) % 5 == 0;
            fill(gx - 18, gh - 1, z, gx + 18, gh - 1, z,
                    water ? "water" : "farmland[moisture=7]");
            if (!water) fill(gx - 18, gh, z, gx + 18, gh, z, "wheat[age=7]");
        }
        // Underground storeroom
        int fy = gh - 18;
        // Stone fills from below the room up to six under the surface, which keeps the storeroom
        // enclosed.
        fill(gx - 9, fy - 2, gz - 8, gx + 9, gh - 6, gz + 8, "stone");
        fill(gx - 6, fy, gz - 5, gx + 6, fy + 6, gz + 5, "stone");
        fill(gx - 5, fy + 1, gz - 4, gx + 5, fy + 5, gz + 4, "air");
        // Same layout as siteB, but with tier-1 loot. The middle row gets 24 slots and the others
        // 16.
        for (int i = -5; i <= 5; i++) {                     // same layout as site B
            for (int row = 0; row < 3; row++) {
                int zz = gz - 4 + row * 3;
                sb(gx + i, fy + 1, zz, "chest[facing=" + (row == 2 ? "north" : "south") + "]"
                        + loot(i + row * 11 + 40, row == 1 ? 24 : 16, 1));
                if (i % 2 == 0)
                    sb(gx + i, fy + 2, zz, COLORS[(i + 5 + row) % COLORS.length] + "_shulker_box");
            }
        }
        sb(gx, fy + 4, gz, "lantern[hanging=true]");
        sb(gx - 5, fy + 1, gz + 4, "barrel[facing=up]");
        sb(gx + 5, fy + 1, gz + 4, "barrel[facing=up]");
    }

    // A rough stone shelf over a hall of caged villagers and iron golems.
    private static void siteH5(class_3218 l) {
        // The footprint reaches 30 east but only 16 west, because the hall below extends east to
        // gx+24. minWide 8.0 applies the wider-terrain check.
        int[] p = pick(l, 16, 30, 14, 14, 8.0);
        int gx = p[0], gh = p[1], gz = p[2];
        SITES.put("h5", new int[] {gx, gh, gz});
        // Both layers are stone, so the shelf is solid from gh−10 up to the top layer.
        meadow(l, gx, gh, gz, 16, 30, 14, 14, "stone", "stone");
        // broken stone texture so the shelf reads as outcrop, not launch pad
        java.util.Random r = new java.util.Random(55);
        String[] mix = {"andesite", "cobblestone", "gravel", "coarse_dirt", "andesite"};
        // Makes 160 random replacements on the top layer over x gx−15..gx+29 and z gz−13..gz+13,
        // with the fixed seed 55. andesite appears twice in mix, so it comes up about twice as
        // often.
        for (int i = 0; i < 160; i++)
            sb(gx - 15 + r.nextInt(45), gh - 1, gz - 13 + r.nextInt(27), mix[r.nextInt(mix.length)]);
        // The hall
        int fy = gh - 9;
        // The hall floor is fy = gh−9, and its brick ceiling at fy+7 sits just below the shelf's
        // top layer.
        fill(gx - 3, fy - 2, gz - 8, gx + 26, gh - 6, gz + 8, "stone");
        fill(gx + 6, fy, gz - 6, gx + 24, fy + 7, gz + 6, "stone_bricks");
        fill(gx + 7, fy + 1, gz - 5, gx + 23, fy + 6, gz + 5, "air");
        // Glass cells: farmers on one side, toolsmiths on the other
        for (int i = 0; i < 5; i++) {
            // For each x there is one cell on each side of the centre line, at gz−3 and gz+3.
            for (int side = -1; side <= 1; side += 2) {
                int jx = gx + 9 + i * 3, jz = gz + side * 3;
                fill(jx - 1, fy + 1, jz - 1, jx + 1, fy + 3, jz + 1, "glass");
                fill(jx, fy + 1, jz, jx, fy + 2, jz, "air");
                // The workstation is set in the cell wall facing the centre line: gz−2 for the
                // farmers and gz+2 for the toolsmiths.
                sb(jx, fy + 1, jz - side, side < 0 ? "composter" : "smithing_table");
                // NoAI and PersistenceRequired keep these villagers in place, unlike siteF's
                // villagers, which have no NoAI.
                c("summon minecraft:villager %s %d %s {NoAI:1b,PersistenceRequired:1b,VillagerData:{profession:\"minecraft:%s\",level:2,type:\"minecraft:plains\"}}"
                        .formatted((jx + 0.5), fy + 1, (jz + 0.5), side < 0 ? "farmer" : "toolsmith"));
            }
        }
        // Iron golem pen
        fill(gx + 18, fy + 1, gz - 1, gx + 22, fy + 3, gz + 1, "iron_bars");
        // Clears a 3-wide, 2-high space inside the bar pen for the two golems.
        fill(gx + 19, fy + 1, gz, gx + 21, fy + 2, gz, "air");
        c("summon minecraft:iron_golem %s %d %s {NoAI:1b,PersistenceRequired:1b}"
                .formatted((gx + 19.5), fy + 1, (gz + 0.5)));
        c("summon minecraft:iron_golem %s %d %s {NoAI:1b,PersistenceRequired:1b}"
                .formatted((gx + 21.5), fy + 1, (gz + 0.5)));
        // Hopper-fed chests, lanterns, iron storage on the end wall
        for (int i = 0; i < 4; i++) {
            // Each hopper faces east into the chest just east of it. There are four pairs, four
            // blocks apart.
            sb(gx + 8 + i * 4, fy + 1, gz + 1, "hopper[facing=east]");
            sb(gx + 9 + i * 4, fy + 1, gz + 1, "chest[facing=north]" + chestItems(150 + i));
        }
        for (int i = 0; i < 4; i++) sb(gx + 9 + i * 4, fy + 5, gz, "lantern[hanging=true]");
        // Five chests along the inner east wall at z = gz−4 … gz+4, each with fixed iron contents.
        for (int z = gz - 4; z <= gz + 4; z += 2)
            sb(gx + 23, fy + 1, z,
                    "chest[facing=west]{Items:[{Slot:0b,id:\"minecraft:iron_ingot\",count:64},{Slot:1b,id:\"minecraft:iron_block\",count:24},{Slot:2b,id:\"minecraft:poppy\",count:12}]}");
    }

    // An obsidian vault with rich loot under a meadow.
    private static void siteH6(class_3218 l) {
        // This site is built like h2 and h4, with a ±40 plot and a dirt and grass meadow.
        int[] q = pick(l, 40, 40, 40, 40);
        int gx = q[0], gh = q[1], gz = q[2];
        SITES.put("h6", new int[] {gx, gh, gz});
        meadow(l, gx, gh, gz, 40, 40, 40, 40, "dirt", "grass_block");
        // The vault floor is 19 under the surface. The obsidian shell is 15×5×11 with a brick lid
        // at fy+5.
        int fy = gh - 19;
        fill(gx - 11, fy - 3, gz - 9, gx + 11, gh - 6, gz + 9, "stone");
        fill(gx - 7, fy, gz - 5, gx + 7, fy + 4, gz + 5, "obsidian");
        fill(gx - 7, fy + 5, gz - 5, gx + 7, fy + 5, gz + 5, "stone_bricks");
        fill(gx - 6, fy + 1, gz - 4, gx + 6, fy + 4, gz + 4, "air");
        // Crying obsidian replaces the shell floor at every other x along both long walls.
        for (int i = -6; i <= 6; i += 2) {
            sb(gx + i, fy, gz - 4, "crying_obsidian");
            sb(gx + i, fy, gz + 4, "crying_obsidian");
        }
        // Six chests per side with tier-2 loot of 27 slots. Each one holds 9 shulker boxes and 18
        // rich items, filling every slot. Seeds 155..165 and 165..175 overlap only at i = 5 and i
        // = −5.
        for (int i = -5; i <= 5; i += 2) {
            sb(gx + i, fy + 1, gz - 4, "chest[facing=south]" + loot(i + 160, 27, 2));
            sb(gx + i, fy + 1, gz + 4, "chest[facing=north]" + loot(i + 170, 27, 2));
        }
        // Boxes at i = −6, −2, 2, 6 all sit on gz−1, beside the centre line.
        for (int i = -6; i <= 6; i += 4)
            sb(gx + i, fy + 1, gz - 2 + (i % 8 == 0 ? 0 : 1), COLORS[(i + 6) % COLORS.length] + "_shulker_box");
        sb(gx - 6, fy + 1, gz, "ender_chest[facing=east]");
        // A two-high netherite pile at the east end, with diamond and gold blocks on either side
        // of it.
        sb(gx + 6, fy + 1, gz, "netherite_block");          // treasure pile
        sb(gx + 6, fy + 2, gz, "netherite_block");
        sb(gx + 5, fy + 1, gz + 1, "diamond_block");
        sb(gx + 5, fy + 1, gz - 1, "gold_block");
        for (int i = -4; i <= 4; i += 4)
            for (int dz : new int[] {-3, 3}) sb(gx + i, fy + 4, gz + dz, "sea_lantern");
        sb(gx - 3, fy + 3, gz - 4, "wall_torch[facing=south]");
        sb(gx + 3, fy + 3, gz + 4, "wall_torch[facing=north]");
    }

    /**
     * Returns a new, empty, mutable list on every call.
     */
    static List<String> notes() {
        return new ArrayList<>();
    }

}
