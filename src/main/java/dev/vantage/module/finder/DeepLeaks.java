package dev.vantage.module.finder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import dev.vantage.core.Category;
import dev.vantage.core.Config;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Module;
import dev.vantage.core.Toasts;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.store.JsonStore;
import dev.vantage.core.util.Cooldown;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2488;
import net.minecraft.class_2620;
import net.minecraft.class_2673;
import net.minecraft.class_2680;
import net.minecraft.class_2767;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_4076;
import net.minecraft.class_7923;

/**
 * Reports what a server leaks from inside the rock it fills in: block changes
 * inside a section the server filled solid, sounds from inside solid rock, block
 * events (jukeboxes, anvils, crafters) firing inside rock, entities sitting inside
 * solid blocks, and blocks broken with nobody in sight.
 * <p/>
 * A filled section is one holding a single solid block state. Activity inside
 * one while it is still filled is a find.
 */
public class DeepLeaks extends Module {
    private static final int C_SOUND = -1729956, C_ACT = -10299728, C_ENTITY = -5123991, C_DIG = -1720228;
    // finds drop after this long without repeating
    private static final long HOLD_MS = 180000;
    // this many distinct block updates in one section within the window reveal it
    private static final long REVEAL_WINDOW_MS = 2000;
    private static final int REVEAL_HITS = 8;
    private static final String GRASS = class_7923.field_41175.method_10221(class_2246.field_10219).toString();

    // blocks that change on their own - never reported as activity
    private static final Set<class_2248> NATURAL_CHANGE = Set.of(
            class_2246.field_27164, class_2246.field_27163, class_2246.field_27162, class_2246.field_27161,
            class_2246.field_28675, class_2246.field_28676, class_2246.field_22123, class_2246.field_22124,
            class_2246.field_23078, class_2246.field_23079, class_2246.field_9993, class_2246.field_10463,
            class_2246.field_28411, class_2246.field_10036, class_2246.field_22089, class_2246.field_10080,
            class_2246.field_29030, class_2246.field_28048, class_2246.field_37568, class_2246.field_37569,
            class_2246.field_37570, class_2246.field_28108, class_2246.field_37571, class_2246.field_10382,
            class_2246.field_10164, class_2246.field_28681, class_2246.field_28677, class_2246.field_28686,
            class_2246.field_28682, class_2246.field_28684, class_2246.field_28678, class_2246.field_28679,
            class_2246.field_28049, class_2246.field_27160, class_2246.field_10219, class_2246.field_10566,
            class_2246.field_10402, class_2246.field_10520, class_2246.field_10477, class_2246.field_10295,
            class_2246.field_10110, class_2246.field_10362, class_2246.field_10251, class_2246.field_10559,
            class_2246.field_22120, class_2246.field_22113, class_2246.field_10515, class_2246.field_22121,
            class_2246.field_22114, class_2246.field_22117, class_2246.field_22090, class_2246.field_10092,
            class_2246.field_10479, class_2246.field_10214, class_2246.field_10112, class_2246.field_10428,
            class_2246.field_10597, class_2246.field_10588, class_2246.field_10376, class_2246.field_10238,
            class_2246.field_10476, class_2246.field_10302, class_2246.field_10424, class_2246.field_10029,
            class_2246.field_10211, class_2246.field_10108, class_2246.field_16999, class_2246.field_9974,
            class_2246.field_10528, class_2246.field_10021, class_2246.field_22125, class_2246.field_22116,
            class_2246.field_10541);
    // mob voices that are ordinary underground
    private static final Set<String> CAVE_VOICES = Set.of("zombie", "skeleton", "creeper", "spider",
            "cave_spider", "enderman", "ghast", "blaze", "magma_cube", "slime", "silverfish", "witch",
            "drowned", "husk", "stray", "piglin", "piglin_brute", "zombified_piglin", "hoglin", "zoglin",
            "wither_skeleton", "phantom", "bat", "warden", "guardian", "elder_guardian", "endermite",
            "bogged", "breeze", "vex", "squid", "glow_squid", "strider", "axolotl", "tropical_fish",
            "cod", "salmon", "pufferfish", "generic", "player", "item");

    public final BoolSetting sounds = add(new BoolSetting("Sounds", "Blocks and mobs heard inside solid rock", true));
    public final BoolSetting events = add(new BoolSetting("Events", "Jukeboxes, anvils, crafters, dispensers and more firing inside rock", true));
    public final BoolSetting entities = add(new BoolSetting("Entities", "Mobs, frames and items the client holds inside solid blocks", true));
    public final BoolSetting updates = add(new BoolSetting("Block changes", "Single blocks changing inside a section the server filled solid", true));
    public final BoolSetting digging = add(new BoolSetting("Digging", "Blocks broken or being mined with nobody in sight", true));
    public final BoolSetting toast = add(new BoolSetting("Toast", "Card for each new find", true));
    public final NumberSetting range = add(new NumberSetting("Range", "Draw finds this close", 128.0, 32.0, 512.0, 16.0));

    private final Map<String, Find> finds = new HashMap<>();
    private final Map<UUID, Find> living = new HashMap<>();
    private final Map<Long, class_2680> fill = new HashMap<>();
    private static DeepLeaks instance;
    // chunk columns that arrived with two or more filled sections below y=0
    private static final Set<Long> fillChunks = new HashSet<>();
    private final Map<Long, Integer> fillPerChunk = new HashMap<>();
    private static final Set<String> NATURAL_DROPS = Set.of("rotten_flesh", "bone", "arrow", "string",
            "spider_eye", "gunpowder", "ender_pearl", "phantom_membrane", "kelp", "seagrass", "ink_sac",
            "glow_ink_sac", "slime_ball", "magma_cream", "ghast_tear", "feather", "leather", "beef",
            "porkchop", "chicken", "mutton", "rabbit", "rabbit_hide", "cod", "salmon", "tropical_fish",
            "pufferfish", "egg", "bamboo", "sugar_cane", "cactus", "stick", "sapling", "glow_berries",
            "sweet_berries", "wheat_seeds", "copper_ingot", "iron_ingot", "gold_nugget", "snowball",
            "clay_ball", "nautilus_shell", "scute", "turtle_scute", "armadillo_scute", "wool", "white_wool",
            "frog_spawn", "slime_block");
    private final Map<Long, Hits> sectionHits = new HashMap<>();
    private static final long WAIT_MS = 3000, JOIN_WAIT_MS = 6000, JOIN_MS = 15000;
    // anyone within this many blocks explains a broken block
    private static final int NEAR = 8;
    private final Map<String, Pending> pending = new HashMap<>();
    private long worldStart;

    // natural rock and soil a buried find may sit in
    private static final Set<class_2248> ROCK = Set.of(class_2246.field_10340, class_2246.field_28888,
            class_2246.field_10515, class_2246.field_10471, class_2246.field_27165, class_2246.field_10474,
            class_2246.field_10508, class_2246.field_10115, class_2246.field_27114, class_2246.field_23869,
            class_2246.field_22091, class_2246.field_10566, class_2246.field_10255, class_2246.field_10102,
            class_2246.field_9979, class_2246.field_10344, class_2246.field_10415, class_2246.field_9987,
            class_2246.field_29031, class_2246.field_10445);
    private final Cooldown toastGate = Cooldown.wall(3000);
    private int timer;

    public DeepLeaks() {
        super("Deep Leaks", "Sounds, events, block changes and entities inside the rock a server fills in", Category.FINDER);
        listen(PacketHandledEvent.class, e -> {
            if (e.packet instanceof class_2767 s) onSound(s);
            else if (e.packet instanceof class_2673 le) onLevelEvent(le);
            else if (e.packet instanceof class_2620 bd) onDestroy(bd);
        });
        instance = this;
    }

    /**
     * True once 32 or more chunk columns arrived with at least two filled
     * sections below y=0.
     */
    public static boolean fillServer() {
        return fillChunks.size() >= 32;
    }

    /**
     * Count and section Ys of the filled sections in a chunk column, or "n/a"
     * while the module is off.
     */
    public static String fillSectionsOf(int cx, int cz) {
        DeepLeaks d = instance;
        if (d == null || !d.on()) return "n/a";
        int n = 0;
        StringBuilder ys = new StringBuilder();
        for (long k : d.fill.keySet())
            if (class_4076.method_18686(k) == cx && class_4076.method_18690(k) == cz) {
                n++;
                if (!ys.isEmpty()) ys.append(',');
                ys.append(class_4076.method_18689(k));
            }
        return n + "[" + ys + "]";
    }

    /**
     * True if this column holds any filled section.
     */
    public static boolean anyFill(int cx, int cz) {
        return instance != null && instance.fillPerChunk.getOrDefault(class_1923.method_8331(cx, cz), 0) > 0;
    }

    @Override
    public String info() {
        int n = finds.size() + living.size();
        if (reveals.isEmpty()) return String.valueOf(n);
        List<Integer> s = new ArrayList<>(reveals);
        s.sort(null);
        return n + " · reveal ~" + s.get(s.size() / 2) + " · front " + frontChunks() + "c " + frontSections()
                + "s · real Y " + slabLow() + ".." + (slabLow() + 15);
    }

    /**
     * Lowest block Y of the player's section.
     */
    public int slabLow() {
        return mc.field_1724 == null ? 0 : (mc.field_1724.method_31478() >> 4) << 4;
    }

    /**
     * Test hook: inject a find without a running client.
     */
    public void putForTest(Find f) {
        finds.put(f.kind + f.pos.method_10063(), f);
    }

    public record Find(String kind, class_2338 pos, String text, long time, int count) {
    }

    /**
     * Snapshot of all current finds, block and entity.
     */
    public List<Find> finds() {
        List<Find> out = new ArrayList<>(finds.values());
        out.addAll(living.values());
        return out;
    }

    /**
     * Measured reveal distances in blocks, oldest dropped.
     */
    private final List<Integer> reveals = new ArrayList<>();

    /**
     * Chunk distance (index 0) and section distance (index 1) from the player of
     * each trusted reveal within FRONT_MAX of the player.
     */
    private final List<int[]> front = new ArrayList<>();
    private String frontServer = "";
    /**
     * Front samples persisted per server.
     */
    private final JsonStore frontStore = new JsonStore("leak front",
            () -> frontServer.isEmpty() ? null : frontFile(frontServer), 1,
            () -> {
                JsonArray arr = new JsonArray();
                for (int[] r : front) {
                    JsonArray pair = new JsonArray();
                    pair.add(r[0]);
                    pair.add(r[1]);
                    arr.add(pair);
                }
                return arr;
            },
            (root, v) -> {
                front.clear();
                for (JsonElement e : root.getAsJsonArray())
                    if (e.isJsonArray() && e.getAsJsonArray().size() == 2)
                        front.add(new int[]{e.getAsJsonArray().get(0).getAsInt(),
                                e.getAsJsonArray().get(1).getAsInt()});
            }).unversioned();
    public static final int FRONT_MAX = 2;
    private int frontSaved;
    // fill guesses are rate-limited per section - repeated sends of a server's own
    // blocks must never turn into a per-tick scan of the chunk
    private final Map<Long, Long> guessChecked = new HashMap<>();
    private final Set<Long> guessedFill = new HashSet<>();
    private static final long GUESS_EVERY_MS = 1000;
    // after a reveal, no fill guess for that section for this long
    private static final long GUESS_AFTER_REVEAL_MS = 3000;
    // positions this client just broke, so their break events aren't reported as digging
    private static final ConcurrentHashMap<Long, Long> OWN_BREAKS = new ConcurrentHashMap<>();

    /**
     * Record a position this client just broke so its break event isn't
     * reported as someone else's digging.
     */
    public static void noteOwnBreak(class_2338 pos) {
        long now = System.currentTimeMillis();
        if (OWN_BREAKS.size() > 64) OWN_BREAKS.values().removeIf(t -> now - t > 3000);
        OWN_BREAKS.put(pos.method_10063(), now);
    }

    private static boolean isOwnBreak(class_2338 pos) {
        Long t = OWN_BREAKS.get(pos.method_10063());
        return t != null && System.currentTimeMillis() - t < 3000;
    }

    private record Pending(String kind, class_2338 pos, String text, long at, boolean needFill) {
    }

    private Path frontFile(String server) {
        return Config.dir().resolve("leaks").resolve(server + "-front.json");
    }

    private void loadFront() {
        String key = Config.serverKey();
        if (key.equals(frontServer)) return;
        saveFront(); // flush the previous server
        frontServer = key;
        if (!frontStore.load()) front.clear();
        frontSaved = front.size();
    }

    private void saveFront() {
        if (frontServer.isEmpty() || front.isEmpty() || front.size() == frontSaved) return;
        frontSaved = front.size();
        frontStore.markDirty();
    }

    @Override
    public void onChunkData(class_2818 chunk) {
        if (mc.field_1687 == null) return;
        int cx = chunk.method_12004().field_9181, cz = chunk.method_12004().field_9180;
        class_2826[] secs = chunk.method_12006();
        int inChunk = 0, deepOneBlock = 0;
        for (int i = 0; i < secs.length; i++) {
            int sy = mc.field_1687.method_31604(i);
            long key = class_4076.method_18685(cx, sy, cz);
            class_2680 now = fillOf(secs[i]);
            class_2680 was = fill.get(key);
            // a filled section arriving unfilled is a reveal
            if (was != null && now == null) reveal(cx, sy, cz, "chunk packet", was);
            if (now != null) {
                fill.put(key, now);
                inChunk++;
                if (sy < 0) deepOneBlock++;
            } else {
                // a chunk re-sent with real sections clears the old fill
                fill.remove(key);
            }
            // chunk data replaces any guessed fill
            guessedFill.remove(key);
        }
        fillPerChunk.put(class_1923.method_8331(cx, cz), inChunk);
        // a column with two or more filled sections below y=0
        if (deepOneBlock >= 2) fillChunks.add(class_1923.method_8331(cx, cz));
    }

    private record Hits(Set<Long> positions, long start) {
    }

    private static class_2680 fillOf(class_2826 section) {
        if (section.method_38292()) return null;
        // exactly ONE state in the palette count - anything else is a real section
        class_2680[] only = new class_2680[1];
        int[] kinds = new int[1];
        section.method_12265().method_21732((state, count) -> {
            kinds[0]++;
            only[0] = state;
        });
        if (kinds[0] != 1) return null;
        class_2680 st = only[0];
        return st.method_26215() || !st.method_26225() ? null : st;
    }

    @Override
    public void onSectionBurst(class_4076 sp, int count, class_2338 anchor, class_2680 state) {
        if (!updates.on() || mc.field_1687 == null) return;
        long key = class_4076.method_18685(sp.method_18674(), sp.method_18683(), sp.method_18687());
        class_2680 f = fill.get(key);
        if (f == null) {
            f = fillBeside(anchor, state);
            if (f == null) return; // ordinary deco inside a real section
            fill.put(key, f);
            guessedFill.add(key);
            // no early return: the burst that gave the fill away may already be a reveal
        }
        if (count >= REVEAL_HITS) reveal(sp.method_18674(), sp.method_18683(), sp.method_18687(), "block updates", f);
    }

    @Override
    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        if (!updates.on() || mc.field_1687 == null) return;
        long key = class_4076.method_18685(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
        class_2680 f = fill.get(key);
        if (f == null) {
            // no known fill: guess one from the section's dominant block
            f = fillBeside(pos, state);
            if (f == null) return;
            fill.put(key, f);
            guessedFill.add(key); // guessed, not seen in chunk data
        }
        long now = System.currentTimeMillis();
        Hits h = sectionHits.get(key);
        if (h == null || now - h.start > REVEAL_WINDOW_MS) sectionHits.put(key, h = new Hits(new HashSet<>(), now));
        h.positions.add(pos.method_10063());
        if (h.positions.size() >= REVEAL_HITS) {
            reveal(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4, "block updates", f);
            return;
        }
        // a lone change: report it unless it is the fill itself, a natural change,
        // or inside the front around the player
        if (state == f || mc.field_1724 == null) return;
        if (NATURAL_CHANGE.contains(state.method_26204())) return;
        if (insideFront(pos)) return;
        defer("activity", pos, "Block changed inside solid rock ("
                + class_7923.field_41175.method_10221(state.method_26204()).method_12832() + ")", true);
    }

    // a section turned real (by chunk data or block updates) at this position
    private void reveal(int cx, int sy, int cz, String how, class_2680 was) {
        long key = class_4076.method_18685(cx, sy, cz);
        boolean guessed = guessedFill.remove(key);
        // settled - drop all tracking state for this section, and hold off new
        // fill guesses for it for GUESS_AFTER_REVEAL_MS
        guessChecked.put(key, System.currentTimeMillis() + GUESS_AFTER_REVEAL_MS - GUESS_EVERY_MS);
        if (fill.remove(key) != null && !guessed) fillPerChunk.merge(class_1923.method_8331(cx, cz), -1, Integer::sum);
        sectionHits.remove(key);
        finds.values().removeIf(f -> class_4076.method_18685(f.pos.method_10263() >> 4, f.pos.method_10264() >> 4, f.pos.method_10260() >> 4) == key
                && (f.kind.equals("activity") || !solidAt(f.pos)));
        living.values().removeIf(f -> class_4076.method_18685(f.pos.method_10263() >> 4, f.pos.method_10264() >> 4, f.pos.method_10260() >> 4) == key
                && !solidAt(f.pos));
        // due activity never out-waits its own reveal
        pending.values().removeIf(pend -> class_4076.method_18685(pend.pos.method_10263() >> 4, pend.pos.method_10264() >> 4, pend.pos.method_10260() >> 4) == key);

        if (mc.field_1724 == null) return;
        double mx = (cx << 4) + 8, my = (sy << 4) + 8, mz = (cz << 4) + 8;
        var me = mc.field_1724.method_73189();
        int dist = (int) Math.sqrt(Math.pow(mx - me.field_1352, 2) + Math.pow(my - me.field_1351, 2) + Math.pow(mz - me.field_1350, 2));
        int flat = (int) Math.max(Math.abs(mx - me.field_1352), Math.abs(mz - me.field_1350));
        // reveals of guessed fills don't count toward distances or the front
        if (guessed) return;
        reveals.add(dist);
        if (reveals.size() > 200) reveals.remove(0);
        int fc = Math.max(Math.abs(cx - mc.field_1724.method_31476().field_9181), Math.abs(cz - mc.field_1724.method_31476().field_9180));
        int fs = Math.abs(sy - (mc.field_1724.method_31478() >> 4));
        // only reveals close to the player count toward the front
        if (fc <= FRONT_MAX && fs <= FRONT_MAX) {
            front.add(new int[]{fc, fs});
            if (front.size() > 200) {
                front.remove(0);
                frontSaved = Math.max(0, frontSaved - 1);
            }
            if (front.size() - frontSaved >= 10) saveFront();
        }
        // one log line carries how it turned real AND how far off it was
        LeakLog.add("REVEAL", (int) mx, (int) my, (int) mz,
                "filled " + class_7923.field_41175.method_10221(was.method_26204()).method_12832()
                        + " section turned real by " + how + " at " + dist
                        + " blocks (flat " + flat + ", dy " + (int) (my - me.field_1351) + ")");
    }

    /**
     * Guesses the fill of a section with no known fill: the solid, occluding state
     * making up at least 4090 of its blocks, other than the state that just
     * changed, else null. Rate-limited to once a second per section.
     */
    private class_2680 fillBeside(class_2338 pos, class_2680 changed) {
        long sk = class_4076.method_18685(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
        long now = System.currentTimeMillis();
        Long last = guessChecked.get(sk);
        if (last != null && now - last < GUESS_EVERY_MS) return null;
        guessChecked.put(sk, now);
        if (!(mc.field_1687.method_2935().method_2857(pos.method_10263() >> 4, pos.method_10260() >> 4, class_2806.field_12803, false)
                instanceof class_2818 chunk)) return null;
        int idx = chunk.method_31602(pos.method_10264());
        if (idx < 0 || idx >= chunk.method_12006().length) return null;
        class_2680[] big = new class_2680[1];
        int[] most = new int[1];
        chunk.method_12006()[idx].method_12265().method_21732((state, count) -> {
            if (count > most[0]) {
                most[0] = count;
                big[0] = state;
            }
        });
        return most[0] >= 4090 && big[0] != null && big[0] != changed
                && !big[0].method_26215() && big[0].method_26225() ? big[0] : null;
    }

    private void mark(String kind, class_2338 pos, String text) {
        // activity dedupes per section, everything else per block
        String key = kind.equals("activity")
                ? kind + ":" + class_4076.method_18685(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4)
                : kind + ":" + pos.method_10063();
        Find old = finds.get(key);
        long now = System.currentTimeMillis();
        finds.put(key, new Find(kind, old == null ? pos : old.pos, old == null ? text : old.text, now,
                old == null ? 1 : old.count + 1));
        if (old == null) {
            LeakLog.add("DEEP-" + kind.toUpperCase(Locale.ROOT), pos.method_10263(), pos.method_10264(), pos.method_10260(), text);
            // activity is never toasted; the shared gate limits the rest
            if (toast.on() && !kind.equals("activity") && toastGate.tryUse())
                Toasts.warn("Deep Leaks", text + " at " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260());
        }
    }

    private boolean solidAt(class_2338 p) {
        if (mc.field_1687 == null || !mc.field_1687.method_8393(p.method_10263() >> 4, p.method_10260() >> 4)) return false;
        class_2680 st = mc.field_1687.method_8320(p);
        return !st.method_26215() && st.method_26225() && st.method_26216();
    }

    /**
     * Solid here, and either inside a filled section or a natural rock block.
     */
    private boolean hiddenAt(class_2338 p) {
        if (!solidAt(p)) return false;
        if (fill.containsKey(class_4076.method_18685(p.method_10263() >> 4, p.method_10264() >> 4, p.method_10260() >> 4))) return true;
        return ROCK.contains(mc.field_1687.method_8320(p).method_26204());
    }

    private void defer(String kind, class_2338 pos, String text, boolean needFill) {
        String k = kind + ":" + pos.method_10063();
        Pending old = pending.get(k);
        pending.put(k, new Pending(kind, pos.method_10062(), text, old == null ? System.currentTimeMillis() : old.at,
                needFill));
    }

    /**
     * How long a pending find waits before it is checked again: 6s during the
     * first 15s in a world, 3s afterwards.
     */
    private long waitMs() {
        return System.currentTimeMillis() - worldStart < JOIN_MS ? JOIN_WAIT_MS : WAIT_MS;
    }

    private void startWorld() {
        reset();
        worldStart = System.currentTimeMillis();
    }

    private void reset() {
        finds.clear();
        living.clear();
        fill.clear();
        fillPerChunk.clear();
        guessChecked.clear();
        guessedFill.clear();
        sectionHits.clear();
        pending.clear();
        reveals.clear();
        saveFront();
    }

    /**
     * Recent reveal distances in blocks.
     */
    public List<Integer> reveals() {
        return new ArrayList<>(reveals);
    }


    /**
     * 90th-percentile chunk distance of the front samples, at least 1.
     */
    public int frontChunks() {
        return frontOf(front, 0);
    }

    /**
     * 90th-percentile section distance of the front samples from the player's
     * section, at least 1.
     */
    public int frontSections() {
        return frontOf(front, 1);
    }

    public static int frontOf(List<int[]> reveals, int i) {
        List<Integer> s = new ArrayList<>();
        for (int[] r : reveals)
            if (r[0] <= FRONT_MAX && r[1] <= FRONT_MAX) s.add(r[i]);
        if (s.isEmpty()) return 1;
        s.sort(null);
        return Math.max(1, s.get(Math.max(0, (int) Math.ceil(s.size() * 0.9) - 1)));
    }

    public static boolean insideFront(int dcx, int dcz, int dsy, int frontChunks, int frontSections) {
        return Math.max(dcx, dcz) <= frontChunks && dsy <= frontSections;
    }

    private boolean insideFront(class_2338 pos) {
        if (mc.field_1724 == null) return false;
        int dcx = Math.abs((pos.method_10263() >> 4) - mc.field_1724.method_31476().field_9181);
        int dcz = Math.abs((pos.method_10260() >> 4) - mc.field_1724.method_31476().field_9180);
        int dsy = Math.abs((pos.method_10264() >> 4) - (mc.field_1724.method_31478() >> 4));
        return insideFront(dcx, dcz, dsy, frontChunks(), frontSections());
    }

    // whether an entity inside rock points to a player: named entities, item drops
    // that aren't natural loot, and entities outside the listed spawn groups other
    // than minecarts, boats and striders
    public static boolean tellsOfPlayers(class_1297 e) {
        if (e.method_16914()) return true; // named by someone
        if (e instanceof class_1542 item)
            return !NATURAL_DROPS.contains(class_7923.field_41178.method_10221(item.method_6983().method_7909()).method_12832());
        switch (e.method_5864().method_5891()) {
            case field_6302, field_6303, field_6300, field_24460, field_30092, field_34447 -> {
                return false;
            }
            default -> {
            }
        }
        String id = class_7923.field_41177.method_10221(e.method_5864()).method_12832();
        return !id.contains("minecart") && !id.contains("boat") && !id.equals("strider");
    }

    private boolean someoneNear(class_243 pos, double r) {
        for (class_1657 p : mc.field_1687.method_18456())
            if (p.method_73189().method_1025(pos) <= r * r) return true;
        return false;
    }

    public void onSound(class_2767 p) {
        if (!sounds.on() || mc.field_1687 == null) return;
        class_2338 at = class_2338.method_49637(p.method_11890(), p.method_11889(), p.method_11893());
        if (!hiddenAt(at)) return;
        String path = p.method_11894().comp_349().comp_3319().method_12832();
        // placing, breaking, hitting, steps and falls are ignored
        if (path.endsWith(".place") || path.endsWith(".break") || path.endsWith(".hit")
                || path.endsWith(".step") || path.endsWith(".fall")) return;
        if (path.startsWith("entity.") && !path.startsWith("entity.player.")
                && CAVE_VOICES.contains(path.split("\\.")[1])) return;
        String what = path.startsWith("entity.player.") ? "Player heard"
                : path.startsWith("entity.") ? "Mob heard (" + path.split("\\.")[1] + ")"
                : path.startsWith("block.") ? "Block heard (" + path.substring(6) + ")" : path;
        defer("sound", at, what + " inside solid rock", false);
    }

    // level event ids that point to a block being used, null for the rest
    private static String eventName(int type) {
        return switch (type) {
            case 1000, 1001, 1002, 2000 -> "dispenser";
            case 1010, 1011 -> "jukebox";
            case 1020, 1021, 1022, 1029, 1030, 1031 -> "anvil";
            case 1035 -> "brewing stand";
            case 1036, 1037 -> "iron trapdoor";
            case 1042 -> "grindstone";
            case 1043 -> "book";
            case 1044 -> "smithing table";
            case 1049, 1050, 2010 -> "crafter";
            case 1500 -> "composter";
            case 1502 -> "redstone torch burnout";
            case 1505, 2005 -> "bone meal";
            case 2001 -> "block broken";
            default -> null;
        };
    }

    public void onLevelEvent(class_2673 p) {
        if (mc.field_1687 == null || p.method_11533()) return;
        String name = eventName(p.method_11532());
        if (name == null) return;
        class_2338 at = p.method_11531();
        if (p.method_11532() == 2001) {
            if (!digging.on()) return;
            class_2680 broken = class_2248.method_9531(p.method_11534());
            class_2248 b = broken.method_26204();
            if (class_7923.field_41175.method_10221(b).toString().equals(GRASS)) return;
            if (!broken.method_26225()) return;
            if (someoneNear(at.method_46558(), NEAR)) return;
            if (isOwnBreak(at)) return;
            if (b instanceof class_2397 || b instanceof class_2488) return;
            mark("dig", at, "Block broken (" + class_7923.field_41175.method_10221(b).method_12832() + "), nobody in sight");
            return;
        }
        if (events.on() && hiddenAt(at)) defer("activity", at, name + " used inside solid rock", false);
    }

    public void onDestroy(class_2620 p) {
        if (!digging.on() || mc.field_1687 == null || p.method_11278() < 0 || p.method_11278() > 9) return;
        class_1297 e = mc.field_1687.method_8469(p.method_11280());
        if (e == mc.field_1724) return;
        // a known miner counts only with both feet and eyes buried
        if (e != null && (!hiddenAt(e.method_24515()) || !hiddenAt(class_2338.method_49638(e.method_33571())))) return;
        mark("dig", p.method_11277(), e == null ? "Unseen player mining"
                : e instanceof class_1657 ? "A player mining inside solid rock"
                : "A mob breaking a block inside solid rock");
    }

    @Override
    public void onTick() {
        if (mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        if (worldStart == 0) worldStart = now;
        loadFront();
        long wait = waitMs();
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
            Pending p = it.next();
            if (now - p.at < wait) continue;
            it.remove();
            if (insideFront(p.pos)) continue;
            long sk = class_4076.method_18685(p.pos.method_10263() >> 4, p.pos.method_10264() >> 4, p.pos.method_10260() >> 4);
            if (p.needFill ? fill.containsKey(sk) : hiddenAt(p.pos)) mark(p.kind, p.pos, p.text);
        }
        if (--timer > 0) return;
        timer = 10;
        if (entities.on()) {
            for (class_1297 e : mc.field_1687.method_18112()) {
                if (e instanceof class_1657 || e.method_31481() || !tellsOfPlayers(e)) continue;
                class_2338 at = class_2338.method_49637(e.method_23317(), e.method_23318() + e.method_17682() / 2.0F, e.method_23321());
                if (!solidAt(at) || insideFront(at)) continue;
                Find old = living.get(e.method_5667());
                String what = e.method_5864().method_5897().getString() + " inside solid rock";
                if (e instanceof class_1542 item)
                    what = "Item (" + class_7923.field_41178.method_10221(item.method_6983().method_7909()).method_12832()
                            + ") inside solid rock";
                if (e.method_16914())
                    what = e.method_5864().method_5897().getString() + " \"" + e.method_5797().getString()
                            + "\" inside solid rock";
                living.put(e.method_5667(), new Find("entity", at, what, now, old == null ? 1 : old.count + 1));
                if (old == null) {
                    LeakLog.add("DEEP-ENTITY", at.method_10263(), at.method_10264(), at.method_10260(), what);
                    if (toast.on() && toastGate.tryUse())
                        Toasts.warn("Deep Leaks", what + " at " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
                }
            }
        }
        living.values().removeIf(f -> now - f.time > 30000 || insideFront(f.pos));
        finds.values().removeIf(f -> now - f.time > HOLD_MS);
    }

    @Override
    public void onChunkUnload(int cx, int cz) {
        fillPerChunk.remove(class_1923.method_8331(cx, cz));
        guessChecked.keySet().removeIf(k -> class_4076.method_18686(k) == cx && class_4076.method_18690(k) == cz);
        fill.keySet().removeIf(k -> class_4076.method_18686(k) == cx && class_4076.method_18690(k) == cz);
        guessedFill.removeIf(k -> class_4076.method_18686(k) == cx && class_4076.method_18690(k) == cz);
        sectionHits.keySet().removeIf(k -> class_4076.method_18686(k) == cx && class_4076.method_18690(k) == cz);
    }

    @Override
    public void onDisable() {
        reset();
    }

    @Override
    public void onJoinWorld() {
        startWorld();
    }

    @Override
    public void onLeaveWorld() {
        startWorld();
        fillChunks.clear();
    }

    @Override
    public void onDimensionChange() {
        startWorld();
    }

    @Override
    public void onRender3D(R3 r) {
        double max = range.get().doubleValue() * range.get().doubleValue();
        for (Find f : finds()) {
            class_243 mid = f.pos.method_46558();
            double d2 = mid.method_1025(r.cam);
            if (d2 > max) continue;
            int c = switch (f.kind) {
                case "sound" -> C_SOUND;
                case "activity" -> C_ACT;
                case "entity" -> C_ENTITY;
                default -> C_DIG;
            };
            EspStyle.box(r, new class_238(f.pos), c, true);
            // activity labels only within 48 blocks
            if (f.kind.equals("activity") && d2 > 2304.0) continue;
            r.label(mid.method_1031(0.0, 0.8, 0.0), f.text + (f.count > 1 ? " x" + f.count : ""), c);
        }
    }

    @Override
    public int labelClass() {
        return 2;
    }

    @Override
    public boolean groupsBoxes() {
        return true;
    }

}
