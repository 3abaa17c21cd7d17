/*
 * Turns sound and block-event packets from the server into evidence of activity nearby. Each
 * packet is classified into a Raw kind, by its sound id or its event code. hear() then turns that
 * kind into a Cat by checking for players, mobs and copper golems near the sound. add() folds the
 * Cat into a per-chunk Cluster, whose decaying score, category counts and hint tags decide whether
 * the chunk becomes a find and what it is called; strong categories also raise short-lived Flags.
 * Finds drive the HUD panel, the top-screen arrow, 3D markers, chat, toasts, waypoints, the sound
 * log and a per-server memory of places, which marks returning places as recurring; enabling,
 * disabling, leaving the world or changing dimension clears all of this state.
 */
package dev.vantage.module.finder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.vantage.core.Callouts;
import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Config;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.log.DataLogs;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.ChunkMath;
import dev.vantage.core.util.Colors;
import dev.vantage.core.util.Compass;
import dev.vantage.core.util.Dims;
import dev.vantage.core.util.Dist;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2673;
import net.minecraft.class_2680;
import net.minecraft.class_2767;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.class_9779;

/**
 * Finds farms, storage and hidden players from the sounds the server sends you.
 * Sounds that no visible player explains are counted per chunk, with a score
 * that halves every two minutes.
 */
public class SoundDetector extends Module {
    /**
     * HALF_MS is the score half-life. HOLD_MS is how long a silent flagged cluster survives;
     * unflagged ones get three fifths of it, 360 s. FLAG_MS is how long a Flag is kept and counted
     * as evidence. WINDOW_MS is the length of each per-category gain window in add().
     */
    private static final long HALF_MS = 120_000, HOLD_MS = 600_000, FLAG_MS = 90_000, WINDOW_MS = 30_000;
    /**
     * Most score one category may add to a cluster within one 30 s window; strong categories and
     * dense death spots ignore this cap.
     */
    private static final double CAT_CAP = 6.0;
    /**
     * C_FIND is the middle colour of the gradient in colorOf(); C_FLAG colours Flags in the panel
     * and in the world.
     */
    private static final int C_FIND = -1534404, C_FLAG = -2069910;
    public static final BaseLogic.Kind HEARD = BaseLogic.HEARD;

    /**
     * Each Cat belongs to one Group, and groupSetting() maps each Group to one on/off toggle.
     */
    public enum Group {STEPS, BUILD, GATHER, CRAFT, STORAGE, FARM, PLAYER, BASE}

    /**
     * weight is the score a sound adds, subject to the window cap, and also its share in the
     * per-minute rate. Strong categories bypass the cap and raise a Flag every time they are
     * counted. Example: three TRADE sounds in a fresh window add 9, while twenty ANIMAL sounds add
     * 8 worth of weight but only 6 score because of the cap.
     */
    public enum Cat {
        PLAYER_STEPS("footsteps, nobody there", "footsteps", 3.0, true, Group.STEPS),
        UNSEEN_STEPS("unseen mob footsteps", "unseen steps", 0.4, false, Group.STEPS),
        PLAYER_NOISE("player noises, nobody there", "player noises", 8.0, true, Group.PLAYER),
        ITEMS("item pickup", "pickups", 1.5, false, Group.PLAYER),
        CONTAINER_HIDDEN("container opened, nobody there", "hidden container opens", 8.0, true, Group.STORAGE),
        GOLEM_SORT("copper golem sorting chests", "golem sorting", 6.0, true, Group.STORAGE),
        CONTAINER("container used", "container opens", 3.0, false, Group.STORAGE),
        VILLAGER("villager", "villager sounds", 0.8, false, Group.FARM),
        JOB("job site", "job sites", 2.0, false, Group.FARM),
        TRADE("trade", "trades", 3.0, false, Group.FARM),
        IRON_GOLEM("iron golem", "iron golem", 1.0, false, Group.FARM),
        ANIMAL("animal", "animal sounds", 0.4, false, Group.FARM),
        DEATH("mob death", "mob deaths", 1.5, false, Group.FARM),
        CROP("bone meal, planting, tilling", "crop work", 2.0, false, Group.FARM),
        MACHINE("piston / dispenser / dropper / hopper", "machine", 2.0, false, Group.BUILD),
        PLACED("block placed, nobody there", "blocks placed", 3.0, false, Group.BUILD),
        DOOR("door / gate / trapdoor", "doors", 2.5, false, Group.BUILD),
        ANVIL("anvil", "anvil", 4.0, false, Group.BUILD),
        BROKEN("block mined, nobody there", "blocks mined", 1.5, false, Group.GATHER),
        CHOP("wood chopped, nobody there", "wood chopped", 2.0, false, Group.GATHER),
        HARVEST("crop harvested, nobody there", "crops harvested", 2.0, false, Group.GATHER),
        STATION("furnace / brewing / crafter / grindstone / smithing / enchanting / loom / stonecutter / composter", "crafting", 3.0, false, Group.CRAFT),
        REDSTONE("lever / button / plate", "redstone clicks", 3.0, false, Group.BASE),
        UTILITY("beacon / anchor / lodestone / portal / lectern / wax", "utility", 4.0, false, Group.BASE),
        NOTE("note block / bell / jukebox", "music", 2.0, false, Group.BASE),
        DECOR("item frame / armor stand", "frames, stands", 2.0, false, Group.BASE);

        /**
         * flag labels chat lines, Flags and evidence lines; noun labels the counts in reasons(),
         * debug() and the sound log.
         */
        public final String flag, noun;
        public final double weight;
        public final boolean strong;
        public final Group group;

        Cat(String flag, String noun, double weight, boolean strong, Group group) {
            this.flag = flag;
            this.noun = noun;
            this.weight = weight;
            this.strong = strong;
            this.group = group;
        }
    }

    /** Sound categories as reported by the server, before any distance checks. */
    public enum Raw {STEP_PLAYER, STEP_MOB, STEP_VILLAGER, CONTAINER, COPPER_CHEST, PLAYER, GOLEM_SORT, VILLAGER,
        JOB, TRADE, IRON_GOLEM, ANIMAL, DEATH, MACHINE, CROP, REDSTONE, DOOR, ANVIL, UTILITY, STATION, NOTE,
        PLACE, BREAK, CHOP, HARVEST, DECOR, ITEMS}

    /**
     * One toggle per Group; hear() drops a sound after classification when its category's group
     * toggle is off.
     */
    public final BoolSetting steps = add(new BoolSetting("Footsteps", "Steps with nobody in sight: players, and mobs you can't see walking", true));
    public final BoolSetting build = add(new BoolSetting("Construction", "Blocks placed, pistons, dispensers, droppers, anvils, doors and trapdoors", true));
    public final BoolSetting gather = add(new BoolSetting("Resource gathering", "Stone and ore mined, wood chopped, crops harvested where no player is visible", true));
    public final BoolSetting craft = add(new BoolSetting("Crafting stations", "Furnaces, brewing stands, crafters, grindstones, smithing, enchanting, looms, stonecutters, composters", true));
    public final BoolSetting storage = add(new BoolSetting("Containers", "Chests, barrels and shulkers opening; red flag when nobody is there", true));
    public final BoolSetting farms = add(new BoolSetting("Villagers & animals", "Villagers, job sites, trades, golems, animals, mob deaths in one spot, bone meal", true));
    public final BoolSetting players = add(new BoolSetting("Hidden players", "Eating, armour, pearls, totems and item pickups with no player in sight", true));
    public final BoolSetting blocks = add(new BoolSetting("Base blocks", "Levers, buttons, beacons, anchors, note blocks, jukeboxes, frames", true));
    /**
     * Uses 3.5 blocks, tighter than the 5 blocks hear() uses to decide whether anybody is there.
     */
    public final BoolSetting ignoreVisible = add(new BoolSetting("Ignore visible players", "Sounds right next to a player you can see are theirs", true));
    /**
     * threshold() turns this into the score a cluster needs to become a find: 6 on High, 20 on
     * Low, 12 otherwise.
     */
    public final ModeSetting sensitivity = add(new ModeSetting("Sensitivity", "High finds quieter places (and more false ones)", "Medium", "Low", "Medium", "High"));
    /**
     * Blocks, compared squared in onSound() and hear(); at 0 only a sound exactly at the player's
     * position is skipped.
     */
    public final NumberSetting nearMe = add(new NumberSetting("Ignore near me", "Sounds this close to you are skipped", 3, 0, 12, 1));
    public final BoolSetting arrow = add(new BoolSetting("Arrow", "Arrow at the top of the screen to the strongest place right now, with distance", true));
    public final BoolSetting chat = add(new BoolSetting("Chat", "Chat line for each new find and red flag (plus the HUD ping sound if that is on)", true));
    public final BoolSetting toast = add(new BoolSetting("Toast", "Card for each new find", true));
    public final BoolSetting panel = add(new BoolSetting("Panel", "List of finds and red flags on the HUD", true));
    /**
     * Twice the threshold is 24 on Medium.
     */
    public final BoolSetting waypoint = add(new BoolSetting("Waypoint on find", "Adds a waypoint for strong places (twice the threshold, or recurring)", false));
    public final BoolSetting log = add(new BoolSetting("Sound log", "Writes every counted sound to config/vantage/sounds/<server>.log", true));
    /**
     * Compared squared against camera distance in onRender3D(), so 160 becomes 25600.
     */
    public final NumberSetting range = add(new NumberSetting("Range", "Draw finds this close", 160, 32, 512, 16));

    /**
     * The switch names every Group, so no default branch is needed.
     */
    BoolSetting groupSetting(Group g) {
        return switch (g) {
            case STEPS -> steps; case BUILD -> build; case GATHER -> gather; case CRAFT -> craft;
            case STORAGE -> storage; case FARM -> farms; case PLAYER -> players; case BASE -> blocks;
        };
    }

    /**
     * Evidence for one chunk column, stored in clusters under the packed chunk key. counts totals
     * every sound added, while window holds, per Cat, the start time and gain used in the current
     * 30 s window. deaths keeps up to 40 recent death positions with their times, and recent holds
     * (time, weight) pairs from the last minute. sx, sy, sz and sw form a weight-summed centroid;
     * first, last and flaggedAt are epoch milliseconds, with 0 meaning not yet.
     */
    public static final class Cluster {
        public final int cx, cz;
        public final EnumMap<Cat, Integer> counts = new EnumMap<>(Cat.class);
        private final EnumMap<Cat, double[]> window = new EnumMap<>(Cat.class);
        final ArrayDeque<double[]> deaths = new ArrayDeque<>();
        final ArrayDeque<double[]> recent = new ArrayDeque<>();
        public double score;
        public long first, last, flaggedAt;
        public boolean recurring, waypointed, alerted;
        double sx, sy, sz, sw;
        public String title = "";

        Cluster(int cx, int cz) {
            this.cx = cx;
            this.cz = cz;
        }

        public class_243 pos() {
            // Weighted mean of the heard positions, or the chunk centre at height 64 while sw is
            // still 0; for cx = 2, cz = -1 that is (40, 64, -8).
            return sw == 0 ? new class_243((cx << 4) + 8, 64, (cz << 4) + 8) : new class_243(sx / sw, sy / sw, sz / sw);
        }

        /**
         * add() stamps flaggedAt once and nothing here clears it, so a cluster stays a find until
         * onTick() drops it.
         */
        public boolean flagged() {
            return flaggedAt > 0;
        }

        public int count(Cat c) {
            return counts.getOrDefault(c, 0);
        }

        /**
         * Hint counts such as kelp or stone, filled by hint() and by pending tags merged in on the
         * cluster's first add().
         */
        public final Map<String, Integer> tags = new HashMap<>();

        public int tag(String t) {
            return tags.getOrDefault(t, 0);
        }

        /**
         * Sums weights, not counts, for entries from the last minute: five trades give 15.0, five
         * animal sounds 2.0.
         */
        public double perMinute(long now) {
            double t = 0;
            for (double[] r : recent) if (now - r[0] <= 60_000) t += r[1];
            return t;
        }

        /**
         * Top three categories by count times weight; 4 trades (12) rank above 10 animal sounds
         * (4), giving "4 trades, 10 animal sounds".
         */
        public String reasons() {
            List<Map.Entry<Cat, Integer>> l = new ArrayList<>(counts.entrySet());
            l.sort((a, b) -> Double.compare(b.getValue() * b.getKey().weight, a.getValue() * a.getKey().weight));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < Math.min(3, l.size()); i++)
                s.append(i > 0 ? ", " : "").append(l.get(i).getValue()).append(' ').append(l.get(i).getKey().noun);
            return s.toString();
        }
    }

    /**
     * One strong sound, kept for FLAG_MS; flag() keeps at most 60 and drops the oldest first.
     */
    public record Flag(Cat cat, class_243 pos, long time) {
    }

    /**
     * clusters and flagPinged are keyed by packed chunk position; flags is in arrival order, with
     * the newest last.
     */
    private final Map<Long, Cluster> clusters = new HashMap<>();
    private final List<Flag> flags = new ArrayList<>();
    private final Map<Long, Long> flagPinged = new HashMap<>();
    /**
     * find alerts (4 s gap) and flag pings (2 s gap) share lastAlert; lastContainerScreen is the
     * last time hear() ran while a container screen was open.
     */
    private long lastAlert, lastContainerScreen;
    /**
     * Static counters, shared by every instance and not reset by reset().
     */
    public static int heard, flagsRaised, findsRaised;

    public SoundDetector() {
        super("Sound Detector", "Finds farms, storage and hidden players from the sounds the server sends you, surface or underground", Category.FINDER);
        // The two packet kinds have separate classifiers but both end in hear().
        listen(PacketHandledEvent.class, e -> {
            if (e.packet instanceof class_2767 s) onSound(s);
            else if (e.packet instanceof class_2673 w) onLevelEvent(w);
        });
        // Shown while the panel setting is on, a player exists and there is a flag or a find. The
        // size callback rebuilds the rows, so the draw callback uses the same list: 34 px of
        // header plus 15 px per row.
        hudPanel("sound-detector", "Sound Detector panel", "Bottom Left").overScreens().when(() -> panel.on() && mc.field_1724 != null && (!flags.isEmpty() || anyFind())).size(dims -> {
            buildRows();
            dims[0] = 340;
            dims[1] = 34 + panelList.size() * 15;
        }).draw((g, x, y, w, h) -> {
            Ui.rr(g, x, y, w, h, 7, Ui.GLASS, Ui.BORDER);
            Ui.text(g, "SOUND DETECTOR", x + 10, y + 8, -1512204, 1.05f, false);
            Ui.hline(g, x + 10, y + 26, w - 20, 620756991);
            float ly = y + 31;
            for (Object[] row : panelList) {
                Ui.text(g, (String) row[0], x + 10, ly, (int) row[1], 0.85f, false);
                ly += 15;
                // Counted per frame; onRender2D() sets it back to 0 at the start of each frame.
                panelRows++;
            }
        });
    }

    private final List<Object[]> panelList = new ArrayList<>();
    public int fed;

    /**
     * Rows pair a text with a colour: up to four finds nearest the player, coloured by their
     * current rate and showing distance, compass direction, rate and reasons, then up to three of
     * the newest flags with distance and age in seconds.
     */
    private void buildRows() {
        panelList.clear();
        List<Cluster> f = finds();
        class_243 me = mc.field_1724.method_73189();
        long now = System.currentTimeMillis();
        // Squared distance sorts in the same order as true distance without a square root.
        f.sort((a, b) -> Double.compare(a.pos().method_1025(me), b.pos().method_1025(me)));
        for (int i = 0; i < Math.min(4, f.size()); i++) {
            Cluster c = f.get(i);
            class_243 p = c.pos();
            double pm = c.perMinute(now);
            panelList.add(new Object[]{cap(c.title) + "  " + (int) Math.sqrt(p.method_1025(me)) + "m "
                    + Compass.name(p.field_1352 - me.field_1352, p.field_1350 - me.field_1350) + String.format(Locale.ROOT, "  %.0f/min  ", pm) + c.reasons(), colorOf(pm)});
        }
        // Flags are appended, so walking from the end lists the newest first.
        for (int i = flags.size() - 1, n = 0; i >= 0 && n < 3; i--, n++) {
            Flag fl = flags.get(i);
            panelList.add(new Object[]{cap(fl.cat().flag) + "  " + (int) Math.sqrt(fl.pos().method_1025(me)) + "m  "
                    + (now - fl.time()) / 1000 + "s ago", C_FLAG});
        }
    }

    @Override
    public String info() {
        // Counts finds; the result reads like "2 · 5 flags · 3 fed to Base Finder", with empty
        // parts left out.
        long n = clusters.values().stream().filter(Cluster::flagged).count();
        return n + (flags.isEmpty() ? "" : " · " + flags.size() + " flags") + (fed > 0 ? " · " + fed + " fed to Base Finder" : "");
    }

    private boolean anyFind() {
        for (Cluster c : clusters.values()) if (c.flagged()) return true;
        return false;
    }

    /** Found places, for other modules. */
    public List<Cluster> finds() {
        List<Cluster> out = new ArrayList<>();
        for (Cluster c : clusters.values()) if (c.flagged()) out.add(c);
        return out;
    }

    /**
     * A copy, so callers can keep it while onTick() and flag() change the original.
     */
    public List<Flag> flags() {
        return new ArrayList<>(flags);
    }

    /** Every cluster with counts and tags, as one line. */
    public String debug() {
        StringBuilder sb = new StringBuilder();
        for (Cluster c : clusters.values()) {
            // Each cluster gives a part such as " [3,-7 FIND iron farm score 14.2 villager
            // sounds=9 iron golem=1 tags {kelp=1}]".
            sb.append(String.format(Locale.ROOT, " [%d,%d %s%s score %.1f", c.cx, c.cz, c.flagged() ? "FIND " : "", c.title, c.score));
            c.counts.forEach((k, v) -> sb.append(' ').append(k.noun).append('=').append(v));
            if (!c.tags.isEmpty()) sb.append(" tags ").append(c.tags);
            sb.append(']');
        }
        return sb.toString();
    }

    /** Per-chunk evidence: location, score breakdown, flagged or not. */
    public static final class Evidence {
        public int points, x, y, z;
        public String title = "";
        public boolean flagged;
        public final List<Object[]> lines = new ArrayList<>();
    }

    /**
     * Builds points per chunk from two sources. Each find gives 16 plus 0.6 per unit of rate,
     * capped at 34, plus 8 more if it is recurring. Then each chunk's Flags from the last 90 s add
     * 6 each, or 8 for golem sorting, or 12 plus 4 per extra hidden container open up to 24.
     * Example: a find at 30/min gives 34, three hidden opens add 20, and the 54 is cut to 48.
     */
    public Map<Long, Evidence> evidence(long now) {
        Map<Long, Evidence> out = new HashMap<>();
        for (Cluster c : clusters.values()) {
            if (!c.flagged()) continue;
            Evidence e = out.computeIfAbsent(class_1923.method_8331(c.cx, c.cz), key -> new Evidence());
            class_243 p = c.pos();
            e.x = (int) p.field_1352;
            e.y = (int) p.field_1351;
            e.z = (int) p.field_1350;
            e.title = c.title;
            e.flagged = true;
            double pm = c.perMinute(now);
            int pts = (int) Math.min(34, Math.round(16 + pm * 0.6));
            e.lines.add(new Object[]{String.format(Locale.ROOT, "heard: %s %.0f/min", c.title, pm), pts});
            e.points += pts;
            if (c.recurring) {
                e.lines.add(new Object[]{"heard: this place keeps coming back", 8});
                e.points += 8;
            }
        }
        // Flags are grouped by the chunk of their own position, so they may join a find's chunk or
        // make a chunk of their own.
        Map<Long, EnumMap<Cat, Integer>> byChunk = new HashMap<>();
        Map<Long, class_243> where = new HashMap<>();
        for (Flag f : flags) {
            if (now - f.time() > FLAG_MS) continue;
            long k = class_1923.method_8331(ChunkMath.chunk(f.pos().field_1352), ChunkMath.chunk(f.pos().field_1350));
            byChunk.computeIfAbsent(k, kk -> new EnumMap<>(Cat.class)).merge(f.cat(), 1, Integer::sum);
            where.put(k, f.pos());
        }
        byChunk.forEach((chunkKey, m) -> {
            Evidence ev = out.computeIfAbsent(chunkKey, kk -> new Evidence());
            class_243 w = where.get(chunkKey);
            // A chunk that already has points got them from a find, so its centroid is kept; only
            // chunks made by flags alone take the flag position.
            if (ev.points == 0) {
                ev.x = (int) w.field_1352;
                ev.y = (int) w.field_1351;
                ev.z = (int) w.field_1350;
            }
            m.forEach((cat, n) -> {
                int points = switch (cat) {
                    case CONTAINER_HIDDEN -> Math.min(24, 12 + 4 * (n - 1));
                    case GOLEM_SORT -> 8;
                    default -> 6;
                };
                ev.lines.add(new Object[]{"heard: " + cat.flag + (n > 1 ? " x" + n : ""), points});
                ev.points += points;
            });
        });
        out.values().removeIf(ev -> ev.points <= 0);
        for (Evidence e : out.values()) e.points = Math.min(48, e.points);
        return out;
    }

    /**
     * Mob names, taken from the second dot-separated part of an entity sound id, that classify()
     * counts as ANIMAL.
     */
    private static final Set<String> ANIMALS = Set.of("cow", "sheep", "pig", "chicken", "horse",
            "donkey", "mule", "llama", "goat", "rabbit", "cat", "wolf", "fox", "bee", "turtle", "frog", "camel",
            "sniffer", "armadillo", "parrot", "panda", "mooshroom", "ocelot", "polar_bear", "happy_ghast");
    /**
     * Id prefixes treated as world or wildlife noise; classify() returns null for any id starting
     * with one, after checking slime and magma cube deaths.
     */
    private static final String[] NATURAL = {"weather.", "ambient.", "music", "block.water.", "block.lava.", "block.fire.",
            "block.bubble_column.", "block.amethyst", "block.pointed_dripstone.", "block.sculk", "block.big_dripleaf.",
            "block.small_amethyst", "block.medium_amethyst", "block.large_amethyst", "block.sand.idle", "block.dry_grass",
            "block.leaf_litter", "block.cactus_flower", "block.firefly_bush", "entity.lightning_bolt.", "entity.bat.",
            "entity.cod.", "entity.salmon.", "entity.tropical_fish.", "entity.pufferfish.", "entity.squid.", "entity.glow_squid.",
            "entity.dolphin.", "entity.generic.splash", "entity.generic.swim", "entity.fishing_bobber.", "entity.tadpole.",
            "entity.axolotl.", "entity.slime.", "entity.magma_cube.", "entity.phantom.", "entity.ender_dragon.",
            "entity.wither.", "entity.warden.", "entity.allay.", "entity.parrot.imitate", "entity.experience_orb.",
            "entity.item.break", "entity.falling_block"};

    /** Maps a sound id to a raw kind; natural and ambient sounds give null. */
    public static Raw classify(String path, class_3419 src) {
        if (path.startsWith("entity.slime.death") || path.startsWith("entity.magma_cube.death")) return Raw.DEATH;
        for (String n : NATURAL) if (path.startsWith(n)) return null;
        if (path.startsWith("entity.iron_golem."))
            return path.endsWith(".death") ? Raw.DEATH
                    : path.endsWith(".step") || path.contains("repair") ? null : Raw.IRON_GOLEM;
        // Steps are split by the packet's sound source: one source counts as player steps, any
        // other as mob steps.
        if (path.endsWith(".step")) return src == class_3419.field_15248 ? Raw.STEP_PLAYER : Raw.STEP_MOB;
        if (path.startsWith("entity.player."))
            return path.contains("splash") || path.contains("swim") || path.contains("small_fall") || path.contains("big_fall") ? null : Raw.PLAYER;
        if (path.startsWith("entity.copper_golem."))
            return path.contains("item") ? Raw.GOLEM_SORT : null;
        if (path.startsWith("block.copper_chest"))
            return path.endsWith(".open") ? Raw.COPPER_CHEST : null;
        if (path.startsWith("block.anvil."))
            return path.endsWith(".break") || path.endsWith(".step") || path.endsWith(".fall") || path.endsWith(".hit") ? null : Raw.ANVIL;
        // Opens count and closes are dropped, so one use of a container scores once.
        if (path.contains("chest.open") || path.contains("barrel.open") || path.contains("shulker_box.open")) return Raw.CONTAINER;
        if (path.contains("chest.close") || path.contains("barrel.close") || path.contains("shulker_box.close")
                || path.equals("block.chest.locked")) return null;
        if (path.startsWith("entity.villager.work_")) return Raw.JOB;
        if (path.equals("entity.villager.trade") || path.equals("entity.wandering_trader.trade")) return Raw.TRADE;
        if (path.startsWith("entity.villager.")) return path.endsWith(".death") ? Raw.DEATH : Raw.VILLAGER;
        if (path.startsWith("entity.item_frame.") || path.startsWith("entity.glow_item_frame.")
                || path.startsWith("entity.armor_stand.") || path.startsWith("entity.painting.")) return Raw.DECOR;
        if (path.equals("entity.item.pickup")) return Raw.ITEMS;
        if (path.startsWith("entity.chicken.egg")) return Raw.ANIMAL;
        if (path.startsWith("entity.firework_rocket.") || path.startsWith("item.armor.equip")
                || path.startsWith("entity.generic.eat") || path.startsWith("entity.generic.drink")
                || path.startsWith("item.totem.") || path.startsWith("entity.ender_pearl.")
                || path.startsWith("item.shield.") || path.startsWith("item.crossbow.")
                || path.startsWith("item.trident.") || path.startsWith("entity.arrow.shoot")
                || path.startsWith("entity.splash_potion.") || path.startsWith("entity.experience_bottle.")
                || path.startsWith("item.elytra.") || path.startsWith("item.mace.")
                || path.startsWith("entity.wind_charge.")) return Raw.PLAYER;
        // Entity sounds not matched above: "entity.zombie.death" gives DEATH, "entity.cow.ambient"
        // gives ANIMAL because cow is in ANIMALS, and "entity.zombie.ambient" gives null.
        if (path.startsWith("entity.")) {
            String[] p = path.split("\\.");
            if (p.length < 3) return null;
            if (p[2].equals("death")) return Raw.DEATH;
            return ANIMALS.contains(p[1]) ? Raw.ANIMAL : null;
        }
        if (path.startsWith("block.piston.") || path.startsWith("block.dispenser.") || path.startsWith("block.hopper."))
            return Raw.MACHINE;
        if (path.startsWith("block.crafter.") || path.startsWith("block.furnace.") || path.startsWith("block.blastfurnace.")
                || path.startsWith("block.smoker.") || path.startsWith("block.brewing_stand.")
                || path.startsWith("block.grindstone.") || path.startsWith("block.smithing_table.")
                || path.startsWith("block.enchantment_table.") || path.startsWith("block.loom.") || path.startsWith("block.cartography_table.")
                || path.startsWith("ui.stonecutter.") || path.startsWith("ui.loom.") || path.startsWith("ui.cartography_table.")
                || path.startsWith("block.composter.")) return Raw.STATION;
        if (path.startsWith("block.crop.break") || path.startsWith("block.sweet_berry_bush.pick")
                || path.startsWith("block.cave_vines.pick") || path.startsWith("block.nether_wart.break")
                || path.startsWith("block.sweet_berry_bush.break")) return Raw.HARVEST;
        if (path.startsWith("item.bone_meal.") || path.startsWith("item.crop.plant") || path.startsWith("item.nether_wart.plant")
                || path.startsWith("item.hoe.till") || path.startsWith("block.beehive.")
                || path.startsWith("item.bucket.fill") || path.startsWith("item.bucket.empty")) return Raw.CROP;
        if (path.startsWith("item.axe.strip")) return Raw.CHOP;
        if (path.contains("button.click") || path.contains("pressure_plate.click") || path.startsWith("block.lever.")
                || path.startsWith("block.tripwire.") || path.startsWith("block.comparator.")
                || path.startsWith("block.redstone_torch")) return Raw.REDSTONE;
        if (path.contains("door.") || path.contains("trapdoor.") || path.contains("fence_gate.")) return Raw.DOOR;
        if (path.startsWith("block.beacon.") || path.startsWith("block.respawn_anchor.") || path.startsWith("block.end_portal_frame.fill")
                || path.startsWith("block.portal.trigger") || path.startsWith("block.lodestone.")
                || path.startsWith("block.chiseled_bookshelf.")) return Raw.UTILITY;
        if (path.startsWith("block.note_block.") || path.startsWith("block.bell.") || path.startsWith("music_disc.")) return Raw.NOTE;
        // Any id still unmatched that ends in ".place" counts as placing, whatever its prefix.
        if (path.endsWith(".place")) return Raw.PLACE;
        // Example: "block.wood.break" gives CHOP and "block.stone.break" gives BREAK.
        if (path.startsWith("block.") && path.endsWith(".break")) return breakOf(path);
        return null;
    }

    /** Block events decoded to sounds: levelevent packets report these instead. */
    public static Raw classifyEvent(int type) {
        return switch (type) {
            case 1000, 1001, 1002, 1004, 2000, 2010 -> Raw.MACHINE;
            case 1010 -> Raw.NOTE;
            case 1027, 1043, 1503, 3003, 3004, 3005 -> Raw.UTILITY;
            case 1049, 1050, 1044, 1035, 1042, 1500 -> Raw.STATION;
            case 1029, 1030, 1031 -> Raw.ANVIL;
            case 2001 -> Raw.BREAK;
            case 1505 -> Raw.CROP;
            default -> null;
        };
    }

    /**
     * Works from words in the id, and wood words are tested first, so an id containing both "log"
     * and "crop" gives CHOP.
     */
    static Raw breakOf(String path) {
        return path.contains("wood") || path.contains("stem") || path.contains("bamboo") || path.contains("log") ? Raw.CHOP
                : path.contains("crop") || path.contains("wart") || path.contains("berry") || path.contains("sweet")
                ? Raw.HARVEST : Raw.BREAK;
    }

    /**
     * States in either of the first two tags give CHOP, and crop blocks, the third tag or the
     * listed blocks give HARVEST. States in the last tag, or for which method_45474() is true,
     * give null, so onLevelEvent() counts nothing for them.
     */
    static Raw breakOf(class_2680 st) {
        if (st.method_26164(class_3481.field_15475) || st.method_26164(class_3481.field_15471)) return Raw.CHOP;
        if (st.method_26204() instanceof class_2302 || st.method_26164(class_3481.field_20341)
                || st.method_27852(class_2246.field_9974) || st.method_27852(class_2246.field_16999)
                || st.method_27852(class_2246.field_46283) || st.method_27852(class_2246.field_46282)
                || st.method_27852(class_2246.field_10424) || st.method_27852(class_2246.field_9993)
                || st.method_27852(class_2246.field_10463) || st.method_27852(class_2246.field_10211)) return Raw.HARVEST;
        return st.method_26164(class_3481.field_15503) || st.method_45474() ? null : Raw.BREAK;
    }

    /** Hint tag a sound gives about what is built nearby, or null. */
    public static String tagOfSound(String path) {
        if (path.startsWith("event.raid.horn")) return "raid";
        if (path.startsWith("entity.tnt.primed") || path.equals("entity.generic.explode")) return "tnt";
        if (path.startsWith("block.crafter.")) return "crafter";
        if (path.startsWith("block.cherry_wood") || path.startsWith("block.cherry_leaves")
                || path.startsWith("block.cherry_sapling")) return "cherry";
        if (path.startsWith("block.bamboo")) return "bamboo";
        if (path.startsWith("block.wet_grass.")) return "kelp";
        if (!path.startsWith("entity.")) return null;
        // The second dot-separated part is the mob name, as in classify().
        String m = path.split("\\.")[1];
        return switch (m) {
            case "skeleton", "stray", "bogged", "wither_skeleton" -> "skeleton";
            case "zombified_piglin", "piglin", "piglin_brute" -> "piglin";
            case "pillager", "vindicator", "evoker", "ravager", "witch", "illusioner" -> "raid";
            case "slime", "magma_cube" -> "slime";
            case "cow", "mooshroom" -> "cow";
            default -> null;
        };
    }

    /** Hint tag a block state gives about what is built there, or null. */
    public static String tagOfState(class_2680 st) {
        class_2248 b = st.method_26204();
        if (b == class_2246.field_9993 || b == class_2246.field_10463) return "kelp";
        if (b == class_2246.field_10424) return "cane";
        if (b == class_2246.field_10211 || b == class_2246.field_10108) return "bamboo";
        if (b == class_2246.field_42729 || b == class_2246.field_42733
                || b == class_2246.field_42731 || b == class_2246.field_42727) return "cherry";
        if (st.method_26164(class_3481.field_15475)) return "log";
        if (st.method_26164(class_3481.field_15462)) return "sapling";
        if (b == class_2246.field_10340 || b == class_2246.field_10445 || b == class_2246.field_28888 || b == class_2246.field_29031)
            return "stone";
        return null;
    }

    /** Adds a hint tag to the cluster at this spot, or keeps it until that cluster exists. */
    void hint(String tag, class_243 at) {
        if (tag == null) return;
        Cluster c = clusters.get(class_1923.method_8331(ChunkMath.chunk(at.field_1352), ChunkMath.chunk(at.field_1350)));
        if (c == null) {
            pendingTags.computeIfAbsent(class_1923.method_8331(ChunkMath.chunk(at.field_1352), ChunkMath.chunk(at.field_1350)), k -> new HashMap<>()).merge(tag, 1, Integer::sum);
            return;
        }
        c.tags.merge(tag, 1, Integer::sum);
    }

    /**
     * Last scan time per packed block position; cleared all at once when it grows past 500
     * entries.
     */
    private final Map<Long, Long> pistonLooked = new HashMap<>();

    /** Looks around a piston for kelp, cane or bamboo, at most once every two seconds per spot. */
    private String plantBeside(class_243 at) {
        if (mc.field_1687 == null) return null;
        class_2338 o = class_2338.method_49638(at);
        long now = System.currentTimeMillis();
        Long was = pistonLooked.get(o.method_10063());
        if (was != null && now - was < 2000) return null;
        // Clearing everything at once keeps the map bounded, at the cost of letting a spot be
        // rescanned sooner than two seconds.
        if (pistonLooked.size() > 500) pistonLooked.clear();
        pistonLooked.put(o.method_10063(), now);
        class_2338.class_2339 m = new class_2338.class_2339();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = -3; dy <= 2; dy++) {
                    m.method_10103(o.method_10263() + dx, o.method_10264() + dy, o.method_10260() + dz);
                    String t = tagOfState(mc.field_1687.method_8320(m));
                    if (t != null && (t.equals("kelp") || t.equals("cane") || t.equals("bamboo"))) return t;
                }
        return null;
    }

    /** Hint tags for chunks that have no cluster yet. */
    private final Map<Long, Map<String, Integer>> pendingTags = new HashMap<>();
    /**
     * Ten minutes: a remembered sighting must be at least this old for a place to count as
     * recurring.
     */
    private static final long RECUR_GAP_MS = 600_000;
    /**
     * Remembered places for the current server, seenKey to last flagged time; seen() loads it on
     * first use.
     */
    private Map<String, Long> seenMap;

    /**
     * Reads the id path and position from the packet. Beyond the near-me radius, the id and, for
     * pistons, the plants around it become hints even when classify() ignores the sound. This lets
     * natural ids such as slime noises still tag the chunk.
     */
    public void onSound(class_2767 sound) {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        String path = sound.method_11894().comp_349().comp_3319().method_12832();
        class_243 at = new class_243(sound.method_11890(), sound.method_11889(), sound.method_11893());
        // Squared comparison against the near-me radius; hear() repeats the check before counting.
        if (at.method_1025(mc.field_1724.method_73189()) > nearMe.get().doubleValue() * nearMe.get().doubleValue()) {
            hint(tagOfSound(path), at);
            if (path.startsWith("block.piston.")) hint(plantBeside(at), at);
        }
        Raw raw = classify(path, sound.method_11888());
        if (raw == null) return;
        hear(raw, at);
    }

    /**
     * Handles block events that carry a position, ignoring packets whose method_11533() flag is
     * true. Hints are added before hear(), so for a chunk with no cluster yet they go to
     * pendingTags and are merged in when add() creates it.
     */
    public void onLevelEvent(class_2673 p) {
        if (mc.field_1687 == null || mc.field_1724 == null || p.method_11533()) return;
        Raw raw = classifyEvent(p.method_11532());
        if (raw == null) return;
        class_243 at = p.method_11531().method_46558();
        if (p.method_11532() == 1049 || p.method_11532() == 1050) hint("crafter", at);
        if (p.method_11532() == 1505) hint(tagOfState(mc.field_1687.method_8320(p.method_11531())), at);
        if (p.method_11532() == 2001) {
            class_2680 st = class_2248.method_9531(p.method_11534());
            hint(tagOfState(st), at);
            if (st.method_27852(class_2246.field_42731)) hint("cherry", at);
            // Replaces the generic BREAK with CHOP, HARVEST, BREAK or null, depending on the
            // broken block.
            raw = breakOf(st);
        }
        if (raw == null) return;
        hear(raw, p.method_11531().method_46558());
    }

    /**
     * Filters first, then attributes. Sounds inside the near-me radius are ignored. Container
     * sounds within 6 blocks (36 squared) less than 1.5 s after a container screen was seen open
     * count as the player's own. With ignoreVisible on, anything within 3.5 blocks of another
     * player is dropped as theirs. After that, whether a player is within 5 blocks chooses between
     * the hidden and visible categories.
     */
    void hear(Raw raw, class_243 at) {
        class_243 me = mc.field_1724.method_73189();
        double near = nearMe.get().doubleValue();
        if (at.method_1025(me) <= near * near) return;
        boolean containerish = raw == Raw.CONTAINER || raw == Raw.COPPER_CHEST;
        // Refreshed whenever a sound arrives while a container screen is open, so the 1.5 s grace
        // runs from the last sound heard with it open.
        if (mc.field_1755 instanceof class_465<?>)
            lastContainerScreen = System.currentTimeMillis();
        if (containerish && at.method_1025(me) < 36 && System.currentTimeMillis() - lastContainerScreen < 1500) return;
        boolean playerNear = playerNear(at, 5), nobody = !playerNear;
        if (ignoreVisible.on() && playerNear(at, 3.5)) return;
        Cat cat = switch (raw) {
            case STEP_PLAYER -> nobody ? Cat.PLAYER_STEPS : null;
            // Mob steps count only when no living entity is within 2.5 blocks, meaning the walker
            // itself is not loaded nearby.
            case STEP_MOB -> mobNear(at, 2.5) ? null : Cat.UNSEEN_STEPS;
            case STEP_VILLAGER, VILLAGER -> Cat.VILLAGER;
            case CONTAINER -> playerNear ? Cat.CONTAINER : Cat.CONTAINER_HIDDEN;
            // A copper chest opened with no player near counts as sorting if a copper golem is
            // within 3 blocks, otherwise as a hidden open.
            case COPPER_CHEST -> playerNear ? Cat.CONTAINER : golemNear(at) ? Cat.GOLEM_SORT : Cat.CONTAINER_HIDDEN;
            case PLAYER -> nobody ? Cat.PLAYER_NOISE : null;
            case GOLEM_SORT -> Cat.GOLEM_SORT;
            case JOB -> Cat.JOB;
            case TRADE -> Cat.TRADE;
            case IRON_GOLEM -> Cat.IRON_GOLEM;
            case ANIMAL -> Cat.ANIMAL;
            case DEATH -> Cat.DEATH;
            case MACHINE -> Cat.MACHINE;
            case CROP -> Cat.CROP;
            case REDSTONE -> Cat.REDSTONE;
            case DOOR -> mobNear(at, 2.5) ? null : Cat.DOOR;
            case ANVIL -> Cat.ANVIL;
            case UTILITY -> Cat.UTILITY;
            case STATION -> Cat.STATION;
            case NOTE -> Cat.NOTE;
            // Placing, breaking and harvesting also need no living entity within 3 (or 2) blocks
            // besides the absence of players.
            case PLACE -> nobody && !mobNear(at, 3) ? Cat.PLACED : null;
            case BREAK -> nobody && !mobNear(at, 3) ? Cat.BROKEN : null;
            case CHOP -> nobody ? Cat.CHOP : null;
            case HARVEST -> nobody && !mobNear(at, 2) ? Cat.HARVEST : null;
            case DECOR -> Cat.DECOR;
            case ITEMS -> nobody ? Cat.ITEMS : null;
        };
        // Dropped after classification when its group toggle is off.
        if (cat == null || !groupSetting(cat.group).on()) return;
        add(cat, at, System.currentTimeMillis());
    }

    /** Counts a sound at a position. */
    public void add(Cat cat, class_243 at, long now) {
        heard++;
        long key = class_1923.method_8331(ChunkMath.chunk(at.field_1352), ChunkMath.chunk(at.field_1350));
        // The cluster's cx and cz are unpacked from the same key it is stored under, so they
        // always match its map entry.
        Cluster c = clusters.computeIfAbsent(key, k -> new Cluster(class_1923.method_8325(k), class_1923.method_8332(k)));
        // First sound for this cluster: stamp it and move in any hint tags heard before it
        // existed.
        if (c.first == 0) {
            c.first = now;
            Map<String, Integer> pend = pendingTags.remove(key);
            if (pend != null) pend.forEach((k, v) -> c.tags.merge(k, v, Integer::sum));
        }
        // Exponential decay by elapsed time: a score of 10 last touched 240 s ago becomes 10 ×
        // 0.5² = 2.5 before this sound adds to it.
        if (c.last > 0) c.score *= Math.pow(0.5, (now - c.last) / (double) HALF_MS);
        c.last = now;
        c.counts.merge(cat, 1, Integer::sum);
        double[] w = c.window.computeIfAbsent(cat, k -> new double[]{now, 0});
        // Each category's window restarts once it is more than 30 s old, measured from its own
        // start rather than sliding.
        if (now - w[0] > WINDOW_MS) {
            w[0] = now;
            w[1] = 0;
        }
        // Gain is the weight, limited to what is left of CAT_CAP in this window: with 5.0 used, a
        // MACHINE sound (2.0) adds 1.0 and the next one adds 0.
        double gain = Math.min(cat.weight, Math.max(0, CAT_CAP - w[1]));
        if (cat.strong) gain = cat.weight;
        // Five or more recent deaths in one 7-block box mark a farm, so each death then scores in
        // full.
        if (cat == Cat.DEATH && deathSpot(c, now) >= 5) gain = cat.weight;
        w[1] += gain;
        c.score += gain;
        // Trimmed right after adding, so the deque only ever holds the last minute.
        c.recent.add(new double[]{now, cat.weight});
        while (!c.recent.isEmpty() && now - c.recent.peek()[0] > 60_000) c.recent.poll();
        // Light sounds still pull the centroid, with at least 0.2 weight; an ANIMAL sound counts
        // as 0.4.
        double wt = Math.max(0.2, cat.weight);
        c.sx += at.field_1352 * wt;
        c.sy += at.field_1351 * wt;
        c.sz += at.field_1350 * wt;
        c.sw += wt;
        if (cat == Cat.DEATH) {
            c.deaths.add(new double[]{at.field_1352, at.field_1351, at.field_1350, now});
            while (c.deaths.size() > 40) c.deaths.poll();
        }
        logHit(cat, at, c, now);
        if (cat.strong) flag(cat, at, now, key);
        // Checked once a cluster reaches half the threshold. It counts only if this place was
        // remembered more than ten minutes ago and before this cluster started; it then adds
        // another half threshold, 6 on Medium.
        if (!c.recurring && c.score >= threshold() * 0.5) {
            Long seen = seen().get(seenKey(c));
            if (seen != null && now - seen > RECUR_GAP_MS && seen < c.first) {
                c.recurring = true;
                c.score += threshold() * 0.5;
            }
        }
        // Recomputed on every sound, so a title can change as counts grow, for example from crop
        // farm to villager crop farm.
        c.title = (c.recurring ? "recurring " : "") + titleOf(c, now);
        // villager places only count once they are busy
        boolean busy = !c.title.contains("villager") || c.perMinute(now) >= 12;
        // Besides the threshold, a first flag needs a strong category, recurrence, two or more
        // categories, an animal pen, a death spot or a plant farm, so one repeated sound type
        // cannot make a find by itself.
        boolean firstFlag = !c.flagged() && busy && c.score >= threshold()
                && (cat.strong || c.recurring || c.counts.size() >= 2 || c.title.endsWith("animal pen")
                || deathSpot(c, now) >= 5 || plantFarm(c) != null);
        if (firstFlag) {
            c.flaggedAt = now;
            findsRaised++;
            class_243 p = c.pos();
            String text = c.title + " (" + c.reasons() + ")";
            LeakLog.add(c.recurring ? "SOUND-RECURRING" : "SOUND", (int) p.field_1352, (int) p.field_1351, (int) p.field_1350,
                    text + String.format(Locale.ROOT, " score %.1f", c.score));
        }
        // while it feeds Base Finder, each flagged area pings once
        if (firstFlag || (BaseFinder.soundDetectorFeeds() && c.flagged() && !c.alerted)) {
            class_243 p = c.pos();
            // Base Finder decides per type whether this find may ping; when it refuses, nothing is
            // sent and the cluster stays unalerted.
            boolean askOk = BaseFinder.soundPingOk(BaseFinder.typeOfSound(c.title));
            if (askOk && now - lastAlert > 4000) {
                lastAlert = now;
                c.alerted = true;
                if (chat.on() && askOk)
                    Chat.alert(class_2561.method_43470("Sound Detector: " + c.title + " at "
                                    + Chat.coords((int) p.field_1352, (int) p.field_1351, (int) p.field_1350) + "  ").method_27692(class_124.field_1065)
                            .method_10852(class_2561.method_43470(c.reasons()).method_27692(class_124.field_1080)), 1.4f);
                if (toast.on() && askOk)
                    Toasts.warn("Sound Detector", c.title + " · " + c.reasons());
            }
        }
        if (c.flagged()) {
            // remember the place, refreshed at most once a minute
            Long was = seen().get(seenKey(c));
            if (was == null || now - was > 60_000) {
                seen().put(seenKey(c), now);
                // Only marks the memory as changed; onTick() passes it to the store at most every
                // 2 s.
                seenDirty = true;
            }
            // waypoint only for strong or recurring places
            if (waypoint.on() && !c.waypointed && (!BaseFinder.soundDetectorFeeds() || c.alerted)
                    && (c.recurring || c.score >= threshold() * 2)) {
                c.waypointed = true;
                class_243 p = c.pos();
                Waypoints wp = Waypoints.get();
                if (wp != null)
                    wp.add("Sound: " + c.title, (int) Math.floor(p.field_1352), (int) Math.floor(p.field_1351), (int) Math.floor(p.field_1350), C_FIND);
            }
        }
    }

    // remembering places across restarts and sessions (config/vantage/sounds/<server>-seen.json)

    private String seenFor = "";

    /**
     * True when seenMap has changed since the last hand-off to the store.
     */
    private boolean seenDirty;

    /**
     * Time of the last saveSeen() call from onTick().
     */
    private long lastFlush;

    private String dim() {
        return mc.field_1687 == null ? "?" : Dims.id(mc.field_1687);
    }

    /**
     * Dimension id plus chunk coordinates, so the same chunk coordinates in two dimensions are
     * remembered apart.
     */
    private String seenKey(Cluster c) {
        return dim() + " " + c.cx + " " + c.cz;
    }

    private Path soundDir() {
        return Config.dir().resolve("sounds");
    }

    /**
     * The file path is null while no server key has been set. The writer turns seenMap into a flat
     * JSON object of key to time, and the reader replaces seenMap with the loaded values.
     */
    private final JsonStore seenStore =
            new JsonStore("sound memory", () ->
                    seenFor.isEmpty() ? null : soundDir().resolve(seenFor + "-seen.json"), 1,
                    () -> {
                        JsonObject o = new JsonObject();
                        for (Map.Entry<String, Long> e : seenMap.entrySet())
                            o.addProperty(e.getKey(), e.getValue());
                        return o;
                    },
                    (root, v) -> {
                        Map<String, Long> m = new HashMap<>();
                        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet())
                            m.put(e.getKey(), e.getValue().getAsLong());
                        seenMap = m;
                    });

    public static int panelRows;
    public static boolean arrowDrawn;

    /**
     * A server change first saves the old map, then loads the new server's file, starting empty if
     * loading fails; the first call in a session may therefore read from disk.
     */
    public Map<String, Long> seen() {
        String k = Config.serverKey();
        if (seenMap == null || !k.equals(seenFor)) {
            saveSeen();
            seenFor = k;
            if (!seenStore.load()) seenMap = new HashMap<>();
        }
        return seenMap;
    }

    /**
     * Clears the mark before asking the store to save; nothing happens when no change is pending.
     */
    private void saveSeen() {
        if (!seenDirty || seenMap == null) return;
        seenDirty = false;
        seenStore.markDirty();
    }

    /** Appends one line per counted sound to the server's sound log. */
    private void logHit(Cat cat, class_243 at, Cluster c, long now) {
        if (!log.on()) return;
        // A line holds the date, time, dimension, chunk, block position, category noun, score and
        // rate, with RECURRING appended for recurring places.
        DataLogs.appendServer("sounds", ".log",
                String.format(Locale.ROOT,
                        "%tF %<tT %s chunk %d,%d  %d %d %d  %s  score %.1f  %.1f/min%s",
                        now, dim(), c.cx, c.cz, (int) Math.floor(at.field_1352), (int) Math.floor(at.field_1351),
                        (int) Math.floor(at.field_1350), cat.noun, c.score, c.perMinute(now),
                        c.recurring ? "  RECURRING" : ""));
    }

    public long lastAlertAt() {
        return lastAlert;
    }

    /**
     * Records and logs a Flag, then pings chat only if Base Finder allows this group, the chunk
     * has not pinged in 30 s and no alert went out in the last 2 s. The 30 s mark is stored before
     * the 2 s check, so a ping skipped for the shared gap still blocks that chunk.
     */
    private void flag(Cat cat, class_243 at, long now, long key) {
        flags.add(new Flag(cat, at, now));
        flagsRaised++;
        if (flags.size() > 60) flags.remove(0);
        LeakLog.add("SOUND-FLAG", (int) at.field_1352, (int) at.field_1351, (int) at.field_1350, cat.flag);
        if (!BaseFinder.soundPingOk(BaseFinder.typeOfGroup(cat.group))) return;
        Long was = flagPinged.get(key);
        if (was != null && now - was < 30_000) return;
        flagPinged.put(key, now);
        if (now - lastAlert < 2000) return;
        lastAlert = now;
        if (chat.on())
            Chat.alert(class_2561.method_43470("Sound Detector: " + cat.flag + " at "
                            + Chat.coords((int) at.field_1352, (int) at.field_1351, (int) at.field_1350))
                    .method_27692(class_124.field_1061), 0.8f);
    }

    /** Name a cluster by what its sounds say is happening there. */
    static String titleOf(Cluster c, long now) {
        int villager = c.count(Cat.VILLAGER) + c.count(Cat.JOB) + c.count(Cat.TRADE);
        if (c.count(Cat.PLAYER_NOISE) + c.count(Cat.PLAYER_STEPS) >= 3) return "hidden player";
        if (c.count(Cat.GOLEM_SORT) > 0) return "sorting system";
        if (deathSpot(c, now) >= 5) return mobFarm(c);
        if (villager >= 8 && c.count(Cat.IRON_GOLEM) > 0) return "iron farm";
        if (villager >= 4 && c.count(Cat.CROP) >= 4) return "villager crop farm";
        if (villager >= 8) return "villager hall";
        String plant = plantFarm(c);
        if (plant != null) return plant;
        if (c.count(Cat.CONTAINER_HIDDEN) + c.count(Cat.CONTAINER) >= 2) return "storage in use";
        int machines = c.count(Cat.MACHINE) + c.count(Cat.STATION);
        // A cobble farm needs six machine or station sounds plus tnt, stone or crafter hints above
        // their minimums.
        if (machines >= 6 && (c.tag("tnt") >= 2 || c.tag("stone") >= 3 || c.tag("crafter") >= 10))
            return "cobble farm";
        if (c.count(Cat.MACHINE) >= 6) return "redstone farm";
        if (c.count(Cat.ANIMAL) >= 40) return "animal pen";
        if (c.count(Cat.CROP) >= 4) return "crop farm";
        if (c.count(Cat.PLACED) + c.count(Cat.BROKEN) >= 4) return "someone building";
        return "base noise";
    }

    /**
     * Picks the tag with the highest count above 1, and ties keep the earlier kind; with no tag
     * above 1 the result is "mob farm". Example: skeleton 3 and piglin 3 give the bone/skeleton
     * farm.
     */
    static String mobFarm(Cluster c) {
        String[][] kinds = {{"skeleton", "bone/skeleton farm"}, {"piglin", "gold farm"}, {"raid", "raid farm"},
                {"slime", "slime farm"}, {"cow", "cow farm"}};
        String best = "mob farm";
        int bn = 1;
        for (String[] k : kinds) if (c.tag(k[0]) > bn) {
            bn = c.tag(k[0]);
            best = k[1];
        }
        return best;
    }

    /**
     * Needs four work sounds, then a plant tag of at least 3, tried in the order kelp, bamboo,
     * cane, cherry; logs or saplings at 3 give a plain tree farm.
     */
    static String plantFarm(Cluster c) {
        int work = c.count(Cat.MACHINE) + c.count(Cat.HARVEST) + c.count(Cat.CHOP)
                + c.count(Cat.BROKEN) + c.count(Cat.CROP);
        if (work < 4) return null;
        if (c.tag("kelp") >= 3) return "kelp farm";
        if (c.tag("bamboo") >= 3) return "bamboo farm";
        if (c.tag("cane") >= 3) return "sugar cane farm";
        if (c.tag("cherry") >= 3) return "tree farm (cherry)";
        if (c.tag("log") < 3 && c.tag("sapling") < 3) return null;
        return "tree farm";
    }

    /** The most death sounds packed within a 7-block box inside the last two minutes. */
    static int deathSpot(Cluster c, long now) {
        int best = 0;
        for (double[] a : c.deaths) {
            if (now - a[3] > 120_000) continue;
            int n = 0;
            for (double[] b : c.deaths)
                if (now - b[3] <= 120_000 && Math.abs(a[0] - b[0]) <= 3 && Math.abs(a[1] - b[1]) <= 3
                        && Math.abs(a[2] - b[2]) <= 3) n++;
            best = Math.max(best, n);
        }
        return best;
    }

    public double threshold() {
        return sensitivity.is("High") ? 6 : sensitivity.is("Low") ? 20 : 12;
    }

    /**
     * Any player other than the local one within r blocks, compared squared.
     */
    private boolean playerNear(class_243 at, double r) {
        for (class_1657 p : mc.field_1687.method_18456())
            if (p != mc.field_1724 && p.method_73189().method_1025(at) <= r * r) return true;
        return false;
    }

    /**
     * Any living entity other than the local player inside the box grown by r around the point, so
     * the test area is a cube, not a sphere.
     */
    private boolean mobNear(class_243 at, double r) {
        for (class_1297 e : mc.field_1687.method_8335(null, new class_238(at, at).method_1014(r)))
            if (e instanceof class_1309 && e != mc.field_1724) return true;
        return false;
    }

    /**
     * Matches entities by the path of their registry id within a 3-block box.
     */
    private boolean golemNear(class_243 at) {
        for (class_1297 e : mc.field_1687.method_8335(null, new class_238(at, at).method_1014(3)))
            if (class_7923.field_41177.method_10221(e.method_5864()).method_12832().equals("copper_golem")) return true;
        return false;
    }

    @Override
    public void onTick() {
        long now = System.currentTimeMillis();
        clusters.values().removeIf(c -> now - c.last > (c.flagged() ? HOLD_MS : HOLD_MS * 3 / 5));
        flags.removeIf(f -> now - f.time() > FLAG_MS);
        flagPinged.values().removeIf(t -> now - t > 60_000);
        if (pendingTags.size() > 400) pendingTags.clear();
        if (now - lastFlush > 2000) {
            lastFlush = now;
            saveSeen();
        }
    }

    /**
     * Saves remembered places before dropping the session state; seenMap itself is kept for the
     * next session on the same server.
     */
    private void reset() {
        saveSeen();
        clusters.clear();
        pendingTags.clear();
        flags.clear();
        flagPinged.clear();
    }

    @Override
    protected void onEnable() {
        reset();
    }

    @Override
    protected void onDisable() {
        reset();
    }

    @Override
    public void onLeaveWorld() {
        reset();
    }

    @Override
    public void onDimensionChange() {
        reset();
    }

    /**
     * Maps rate to colour: 0 to 15/min blends from the low colour to C_FIND, 15 to 30/min from
     * C_FIND to the high colour, and anything above 30 stays at the high colour. Example: 7.5/min
     * gives t = 0.25, halfway along the first blend.
     */
    public static int colorOf(double perMin) {
        float t = (float) Math.min(1.0, perMin / 30.0);
        return t < 0.5f ? Colors.mix(-1519014, C_FIND, t * 2) : Colors.mix(C_FIND, -2079428, (t - 0.5f) * 2);
    }

    /**
     * Rate times 1000 plus score, so rate dominates and score only separates clusters with equal
     * rates; 2.0/min beats 1.0/min whenever the scores differ by under 1000.
     */
    public Cluster strongest() {
        long now = System.currentTimeMillis();
        Cluster best = null;
        double bv = -1;
        for (Cluster c : clusters.values()) {
            if (!c.flagged()) continue;
            double v = c.perMinute(now) * 1000 + c.score;
            if (v > bv) {
                bv = v;
                best = c;
            }
        }
        return best;
    }

    @Override
    public void onRender3D(R3 r) {
        double max = range.get().doubleValue() * range.get().doubleValue();
        long now = System.currentTimeMillis();
        for (Cluster c : clusters.values()) {
            if (!c.flagged()) continue;
            class_243 p = c.pos();
            if (p.method_1025(r.cam) > max) continue;
            double pm = c.perMinute(now);
            int col = colorOf(pm);
            double x0 = c.cx << 4, z0 = c.cz << 4;
            r.column(new class_238(x0, mc.field_1687.method_31607(), z0, x0 + 16, mc.field_1687.method_31600(), z0 + 16),
                    col, 1.8f, (col & 0xFFFFFF) | 0x22000000, x0 + 8, z0 + 8);
            r.box(new class_238(class_2338.method_49638(p)).method_1014(0.15), col, 1.6f, true);
            r.label(p.method_1031(0, 1.4, 0), cap(c.title) + String.format(Locale.ROOT, "  \u00B7  %.0f/min  \u00B7  ", pm) + c.reasons(), col);
        }
        List<class_243> drawn = new ArrayList<>();
        for (int i = flags.size() - 1; i >= 0; i--) {
            Flag f = flags.get(i);
            if (f.pos().method_1025(r.cam) > max) continue;
            class_243 p = f.pos();
            boolean dup = false;
            for (class_243 d : drawn) if (d.method_1025(p) < 6.25) {
                dup = true;
                break;
            }
            if (dup) continue;
            drawn.add(p);
            r.box(new class_238(p.field_1352 - 0.35, p.field_1351 - 0.35, p.field_1350 - 0.35, p.field_1352 + 0.35, p.field_1351 + 0.35, p.field_1350 + 0.35), C_FLAG, 1.8f, true);
            r.label(p.method_1031(0, 0.9, 0), cap(f.cat().flag) + "  " + (now - f.time()) / 1000 + "s", C_FLAG);
        }
    }

    /**
     * Capitalises the first letter and returns an empty string unchanged.
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    public void onRender2D(class_332 g, class_9779 delta) {
        panelRows = 0;
        arrowDrawn = false;
        if (mc.field_1724 == null) return;
        if (arrow.on()) drawArrow(g, delta);
    }

    /**
     * Points at strongest() using the target's bearing minus the player's yaw, with distance
     * measured in 3D. Each enabled ArrowFinder that shows an arrow and has a target pushes this
     * box 54 px lower, so the arrows stack instead of overlapping.
     */
    private void drawArrow(class_332 g, class_9779 delta) {
        Cluster c = strongest();
        if (c == null) return;
        long now = System.currentTimeMillis();
        float partial = delta.method_60637(true);
        class_243 me = mc.field_1724.method_30950(partial);
        class_243 t = c.pos();
        double dx = t.field_1352 - me.field_1352, dz = t.field_1350 - me.field_1350, dy = t.field_1351 - mc.field_1724.method_23320();
        float rel = (float) (Dist.bearing(dx, dz) - mc.field_1724.method_5705(partial));
        int slot = 0;
        for (Module m : Modules.all())
            if (m instanceof ArrowFinder af && af.on() && af.arrow.on() && af.closest() != null) slot++;
        int col = colorOf(c.perMinute(now));
        Ui.begin(g);
        float cx = Ui.W() / 2f, cy = 40 + slot * 54;
        int dist = (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
        String s = cap(c.title) + "  " + dist + "m"
                + String.format(Locale.ROOT, "  %.0f/min", c.perMinute(now));
        String sub = Chat.coords((int) t.field_1352, (int) t.field_1351, (int) t.field_1350) + "  " + Compass.name(dx, dz);
        float w = Math.max(Ui.width(s, 0.95f, true), Ui.width(sub, 0.85f, false)) + 24;
        Ui.rr(g, cx - w / 2, cy - 16, w, 46, 7, Ui.GLASS, Ui.BORDER);
        Callouts.reserve(cx - w / 2, cy - 16, w, 46);
        g.method_51448().pushMatrix();
        g.method_51448().translate(cx, cy - 4);
        g.method_51448().rotate((float) Math.toRadians(rel));
        // Six one-pixel rows, each wider than the last, form the head, and the rectangle below is
        // the shaft; both are drawn in the rotated frame.
        for (int i = 0; i <= 5; i++) g.method_25294(-i, -9 + i, i + 1, -8 + i, col);
        g.method_25294(-1, -4, 2, 6, col);
        g.method_51448().popMatrix();
        Ui.center(g, s, cx, cy + 7, col, 0.95f, true);
        Ui.center(g, sub, cx, cy + 19, -6050626, 0.85f, false);
        Ui.end(g);
        arrowDrawn = true;
    }
}
