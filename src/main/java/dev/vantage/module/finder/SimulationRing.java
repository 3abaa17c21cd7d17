/*
 * Scores entity and block activity that arrives in packets for chunks in a ring beyond the
 * player's own simulation distance, and reports chunks whose spread score stands out as hits. The
 * packet listeners route each packet to an on* handler, which filters entities or blocks and
 * passes a Kind, position and source to add; add checks the ring, the chunk's settle time and a
 * per-source budget before folding the signal into a decaying per-kind sum in chunks. onTick
 * refreshes the own-area and spawn maps and clears the budget every 20 ticks, and calls evaluate
 * every 5 ticks. evaluate spreads chunk scores into a field, weakens it around frozen mobs, keeps
 * only local peaks and records them through spotted. reset and settleLoaded run together on
 * enable, joining or leaving a world and changing dimension, so that chunkAge starts out holding
 * the chunks already loaded.
 */
package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Module;
import dev.vantage.core.Toasts;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.event.PacketInEvent;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.core.notify.Sound;
import dev.vantage.core.util.Alone;
import dev.vantage.core.util.Cooldown;
import dev.vantage.core.util.Fmt;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10264;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1321;
import net.minecraft.class_1540;
import net.minecraft.class_1606;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2344;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2473;
import net.minecraft.class_2513;
import net.minecraft.class_2604;
import net.minecraft.class_2626;
import net.minecraft.class_2663;
import net.minecraft.class_2680;
import net.minecraft.class_2684;
import net.minecraft.class_2708;
import net.minecraft.class_2716;
import net.minecraft.class_2726;
import net.minecraft.class_2739;
import net.minecraft.class_2744;
import net.minecraft.class_2775;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3481;
import net.minecraft.class_5955;
import net.minecraft.class_8111;
import net.minecraft.class_8143;

/**
 * Finds chunks that are being kept simulated by another player.
 *
 * <p>Chunks between your own simulation distance and your view distance only change when
 * someone else's simulation covers them. Entity and block activity there is scored per chunk
 * with a half-life of 45 seconds.
 *
 * <p>Entity signals are charged against a per-source budget, and each scoring chunk spreads
 * its weight over the simulation distance around it. A cluster is reported only where that
 * weight peaks above everything within the effective simulation distance.
 *
 * <p>Treat hits as requests to look, not as proof.
 */
public class SimulationRing extends Module {
    /**
     * Used for the column outline, its fill and the label text in onRender3D.
     */
    private static final int COLOR = 0xFFFFD43B;
    /**
     * Read by decay: a sum counts half after 45 s and a quarter after 90 s.
     */
    private static final double HALF_LIFE_S = 45;
    /**
     * Chunks scoring under 0.05 are removed from chunks altogether in evaluate.
     */
    private static final double MIN_SCORE = 0.5;           // below this a chunk does not spread weight
    private static final double SHARE_PER_SOURCE = 10;     // total weight one source may add per budget period
    /**
     * add ignores a chunk until this long after its chunkAge entry, and a chunk with no entry
     * never counts.
     */
    private static final long CHUNK_SETTLE_MS = 3000;      // loading looks like activity
    /**
     * onTick pushes belowZeroUntil this far ahead on each tick where the player's method_23318
     * value is below 0, so quiet still holds for 3 s afterwards.
     */
    private static final long BELOW_ZERO_MS = 3000;
    /**
     * quiet holds this long after a teleport packet, after a position jump detected in onTick, and
     * after reset.
     */
    private static final long TELEPORT_QUIET_MS = 2000;
    /**
     * A ring mob whose position and both angles stay within tolerance this long marks its chunk as
     * frozen in frozenChunks.
     */
    private static final long FROZEN_MS = 40_000;
    /**
     * Entities seen inside the own simulation distance are ignored this long afterwards;
     * lastInsideOwn and spawnTime entries older than this are pruned.
     */
    private static final long OWN_AREA_MS = 60_000;
    /**
     * STATE and EQUIP signals arriving this soon after an entity's onAdd are skipped.
     */
    private static final long SPAWN_GRACE_MS = 2000;
    /**
     * onTick drops hits older than this, 900000 ms; the spacing check in evaluate also looks only
     * at hits still kept.
     */
    private static final long HIT_KEEP_MS = 15 * 60_000;

    /**
     * Feeds the threshold in evaluate, 8 * 2^((5 - s) / 2.5): 5 gives 8, 10 gives 2 and 1 gives
     * about 24.3.
     */
    public final NumberSetting sensitivity = add(new NumberSetting("Sensitivity",
        "5 needs about four busy mobs or a growing farm; 10 fires on much less", 5, 1, 10, 1));
    public final BoolSetting toast = add(new BoolSetting("Toast", "Card for each new hit", true));
    public final BoolSetting draw = add(new BoolSetting("Columns",
        "Draw a column over each hit chunk (the hit also lands on Base Finder's ground square)", true));
    /**
     * Compared against the Chebyshev chunk distance from the player in onRender3D.
     */
    public final NumberSetting range = (NumberSetting) add(new NumberSetting("Range", "Draw hits this many chunks away", 16, 4, 32, 1)).visibleIf(draw::on);

    /**
     * weight is the most one signal adds, cap bounds the decayed per-kind sum, and spill raises
     * the inner ring edge for that kind, so with ringStart 7 a SPAWN must be at least 8 chunks
     * away.
     */
    public enum Kind {
        //            weight  cap  spill
        MOVE          (2.5,  10,  0),  // entity moved
        HEAD          (2.5,  10,  0),  // head rotation
        SPAWN         (2.0,   4,  1),  // entity added
        REMOVE        (1.5,   4,  1),  // entity removed
        STATE         (0.5,   4,  0),  // entity data changed
        EVENT         (5.0,  10,  0),  // entity event or item pickup
        BLOCK         (1.6,   4,  1),  // block changed
        TICK          (10.0, 10,  1),  // growth, decay, oxidation or fluid level change
        LIGHTNING     (10.0, 10,  0),  // lightning bolt removed shortly after spawning
        HURT          (5.0,  10,  0),  // entity damaged
        EQUIP         (5.0,  10,  0);  // equipment changed

        public final double weight;
        public final int cap;
        public final int spill;

        Kind(double weight, int cap, int spill) {
            this.weight = weight;
            this.cap = cap;
            this.spill = spill;
        }
    }

    /**
     * Decays lazily: value is exact at time last and is multiplied by decay of the elapsed time
     * whenever it is read or updated.
     */
    private static final class Sum {
        double value;
        long last;
    }

    /**
     * Holds one Sum per Kind; score adds their capped, decayed values.
     */
    private static final class ChunkSignal {
        final Map<Kind, Sum> perKind = new HashMap<>();
    }

    /**
     * score is the unweighted raw sum at detection; time drives the HIT_KEEP_MS expiry.
     */
    public record Hit(int cx, int cz, double score, long time) {}

    /**
     * Keyed by the packed chunk long from class_1923.method_8331; entries go on chunk unload or
     * when their score falls under 0.05.
     */
    private final Map<Long, ChunkSignal> chunks = new HashMap<>();
    /**
     * Source is an entity id for entity signals and a packed block position for block signals;
     * cleared every 20 ticks.
     */
    private final Map<Object, double[]> shares = new HashMap<>(); // source -> {remaining}
    /**
     * When each chunk was taken as loaded; settleLoaded backdates already loaded chunks so they
     * count at once.
     */
    private final Map<Long, Long> chunkAge = new HashMap<>();
    /**
     * Entity id to the time its onAdd arrived.
     */
    private final Map<Integer, Long> spawnTime = new HashMap<>();
    /**
     * Entity id to the last 20-tick pass that found it within the own simulation distance.
     */
    private final Map<Integer, Long> lastInsideOwn = new HashMap<>();
    /**
     * onRemove takes the entry out and counts the bolt only if it is removed within
     * CHUNK_SETTLE_MS of spawning.
     */
    private final Map<Integer, long[]> lightning = new HashMap<>();  // {spawn time}
    /**
     * Chunks the player has stood in; signals from them never count until reset.
     */
    private final Set<Long> passed = new HashSet<>();
    /**
     * Layout is x, y, z, two angles, then the time those values were last seen to change.
     */
    private final Map<Integer, double[]> still = new HashMap<>();    // last position, now
    /**
     * Oldest first, capped at 256 in evaluate.
     */
    private final ArrayDeque<Hit> hits = new ArrayDeque<>();

    /**
     * Millisecond deadlines; quiet holds while either lies in the future.
     */
    private long belowZeroUntil, quietUntil;
    /**
     * Limits toasts to one per 3 s; the log entry and notification are posted regardless.
     */
    private final Cooldown toastGate = Cooldown.wall(3000L);
    private class_243 lastPos;
    /**
     * Packed position last passed to blockChanged, so onBlockUpdate skips the matching update
     * once; Long.MIN_VALUE means none pending.
     */
    private long handledPos = Long.MIN_VALUE;
    /**
     * Counts ticks with a world and player; drives the 20-tick and 5-tick schedules.
     */
    private int tick;

    public SimulationRing() {
        super("Simulation Ring", "Mobs and blocks ticking outside your own simulation range: another player keeps them running", Category.FINDER);

        // The first matching instanceof wins, so each packet reaches at most one handler.
        listen(PacketHandledEvent.class, e -> {
            if (e.packet instanceof class_2684 m) onMove(m);
            else if (e.packet instanceof class_10264 p) onPositionSync(p);
            else if (e.packet instanceof class_2726 r) onRotate(r);
            else if (e.packet instanceof class_2739 d) onEntityData(d);
            else if (e.packet instanceof class_2663 x) onEntityEvent(x);
            else if (e.packet instanceof class_2604 s) onAdd(s);
            else if (e.packet instanceof class_2744 q) onEquipment(q);
            else if (e.packet instanceof class_8143 d) onDamage(d);
            else if (e.packet instanceof class_2708) onTeleport();
        });
        // Read on arrival, while the removed entity and the old block state are still in the world.
        listen(PacketInEvent.class, e -> {
            // The state still in the world is passed as the old state and the packet's state as
            // the new one.
            if (e.packet instanceof class_2716 r) onRemove(r);
            else if (e.packet instanceof class_2775 p) onTake(p);
            else if (e.packet instanceof class_2626 b && mc.field_1687 != null)
                blockChanged(b.method_11309(), mc.field_1687.method_8320(b.method_11309()), b.method_11308());
        });
    }

    /**
     * With sim 5 and view 12 and three hits this reads "3 · ring 7..12".
     */
    @Override public String info() { return hits.size() + " · ring " + ringStart() + ".." + view(); }

    /**
     * Returns a new list, so callers cannot change the kept hits.
     */
    public List<Hit> hits() { return new ArrayList<>(hits); }

    /** Current score of a chunk. For tuning and diagnostics. */
    public double scoreAt(int cx, int cz) {
        // Computes the score at the current time without pruning or updating the stored sums.
        ChunkSignal cs = chunks.get(class_1923.method_8331(cx, cz));
        return cs == null ? 0 : score(cs, System.currentTimeMillis());
    }

    private int view() { return mc.field_1690.method_38521(); }

    private int sim() {
        // Falls back to 5 with no world, and again when the world reports 0 or less.
        int raw = mc.field_1687 == null ? 5 : mc.field_1687.method_39024();
        if (raw <= 0) raw = 5;
        // Clamped to 1..view-3: raw 10 with view 12 gives 9, and view 3 gives 1.
        return Math.max(1, Math.min(raw, view() - 3));
    }

    /**
     * Leaves a gap of one chunk past sim: sim 5 makes the ring start at 7.
     */
    private int ringStart() { return sim() + 2; }
    private boolean overworld() { return mc.field_1687 != null && mc.field_1687.method_27983() == class_1937.field_25179; }

    private static int chebyshev(int ax, int az, int bx, int bz) {
        // Square distance, so (3, -2) against (0, 0) gives 3.
        return Math.max(Math.abs(ax - bx), Math.abs(az - bz));
    }

    private boolean inRing(int cx, int cz, int spill) {
        class_1923 me = mc.field_1724.method_31476();
        int d = chebyshev(cx, cz, me.field_9181, me.field_9180);
        // Both bounds are inclusive; the chunk must also pass method_12123 on the world's chunk
        // source.
        return d >= ringStart() + spill && d <= view()
            && mc.field_1687.method_2935().method_12123(cx, cz);
    }

    /** Someone is near enough that their simulation covers this chunk. */
    private boolean nearVisiblePlayer(int cx, int cz) {
        // A radius of sim + 1 around every other player in method_18456; with sim 5 any chunk
        // within 6 of one is skipped.
        int r = sim() + 1;
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724) continue;
            class_1923 c = p.method_31476();
            if (chebyshev(cx, cz, c.field_9181, c.field_9180) <= r) return true;
        }
        return false;
    }

    private boolean insideOwn(class_1297 e) {
        class_1923 me = mc.field_1724.method_31476();
        class_1923 c = e.method_31476();
        // Uses the plain sim, not ringStart, so entities in the gap between sim and the ring are
        // not marked as own.
        return chebyshev(c.field_9181, c.field_9180, me.field_9181, me.field_9180) <= sim();
    }

    private boolean quiet(long now) {
        // Any one of these stops add: no world or player, not the world keyed field_25179, a
        // pending deadline, or Alone.now().
        return mc.field_1687 == null || mc.field_1724 == null || !overworld()
            || belowZeroUntil > now || quietUntil > now || Alone.now();
    }

    private boolean ignoredEntity(class_1297 e) {
        // Null, player and method_31481 entities are rejected, as are those linked to a player
        // through method_5854 or method_5703.
        if (e == null || e instanceof class_1657 || e.method_31481()) return true;
        if (e.method_5854() instanceof class_1657 || e.method_5703(p -> p instanceof class_1657)) return true;
        if (e instanceof class_1321 t && t.method_6181() && t.method_6171(mc.field_1724)) return true; // our own pets
        if (e instanceof class_1540 f && f.method_6962().method_27852(class_2246.field_28048)) return true;
        return false;
    }

    /** Diagnostics: why a signal was or was not counted. Enabled by the vantage.ui system property. */
    private static final boolean TRACE = Boolean.getBoolean("vantage.ui");
    public static final ArrayDeque<String> trace = new ArrayDeque<>();
    /**
     * Keeps only the newest 40 lines.
     */
    private void why(String s) { trace.add(s); if (trace.size() > 40) trace.removeFirst(); }

    // ===== Ingest =====

    private void add(Kind kind, class_2338 where, Object source, long now) {
        // Rejects positions whose method_10264 value is below 0 and every signal while quiet
        // holds.
        if (where.method_10264() < 0 || quiet(now)) { if (TRACE) why(kind + " quiet/belowzero at " + where.method_23854()); return; }
        // Shifting by 4 floors division by 16: x 31 gives chunk 1 and x -1 gives chunk -1.
        int cx = where.method_10263() >> 4, cz = where.method_10260() >> 4;
        long ck = class_1923.method_8331(cx, cz);
        // spill narrows the ring per Kind; passed chunks and chunks near another visible player
        // are left out.
        if (!inRing(cx, cz, kind.spill) || passed.contains(ck)
            || nearVisiblePlayer(cx, cz)) {
            if (TRACE) why(kind + " not in ring " + cx + "," + cz + " passed " + passed.contains(ck));
            return;
        }
        // A chunk never seen by onChunkData or settleLoaded has no age and never counts.
        Long age = chunkAge.get(ck);
        if (age == null || now - age < CHUNK_SETTLE_MS) { if (TRACE) why(kind + " young chunk " + cx + "," + cz + " age " + age); return; }

        if (TRACE) why(kind + " counted " + cx + "," + cz);
        // What one source may contribute in total until the budget resets, not only per kind.
        double[] share = shares.computeIfAbsent(source, k -> new double[]{SHARE_PER_SOURCE});
        // A MOVE takes 2.5: four moves use up the 10, a fifth takes 0; an EVENT after three moves
        // gets only the 2.5 left.
        double take = Math.min(kind.weight, share[0]);
        if (take <= 0) return;
        share[0] -= take;
        ChunkSignal cs = chunks.computeIfAbsent(ck, k -> new ChunkSignal());
        Sum s = cs.perKind.computeIfAbsent(kind, k -> new Sum());
        // Decays the old sum, adds the take and caps it: MOVE at 8 from 45 s ago becomes 4 + 2.5 =
        // 6.5.
        s.value = Math.min(kind.cap, s.value * decay(now - s.last) + take);
        s.last = now;
    }

    /**
     * Passes the entity id as source, so the budget is per entity across all kinds.
     */
    private void entitySignal(Kind kind, class_1297 e, long now) {
        if (ignoredEntity(e)) { if (TRACE) why(kind + " ignored entity " + (e == null ? "null" : e.method_5864().method_35050())); return; }
        Long own = lastInsideOwn.get(e.method_5628());
        if (own != null && now - own < OWN_AREA_MS) return; // was ours, not leftovers
        if (kind == Kind.STATE || kind == Kind.EQUIP) {
            Long spawned = spawnTime.get(e.method_5628());
            if (spawned != null && now - spawned < SPAWN_GRACE_MS) return; // initial metadata snapshot
        }
        // Counts at the entity's current method_24515 position, not at a position taken from the
        // packet.
        add(kind, e.method_24515(), e.method_5628(), now);
    }

    public void onMove(class_2684 p) {
        // Packets whose method_22826 is false are skipped.
        if (mc.field_1687 == null || !p.method_22826()) return;
        entitySignal(Kind.MOVE, p.method_11645(mc.field_1687), System.currentTimeMillis());
    }

    public void onPositionSync(class_10264 p) {
        if (mc.field_1687 == null) return;
        entitySignal(Kind.MOVE, mc.field_1687.method_8469(p.comp_3223()), System.currentTimeMillis());
    }

    public void onRotate(class_2726 p) {
        if (mc.field_1687 == null) return;
        entitySignal(Kind.HEAD, p.method_11786(mc.field_1687), System.currentTimeMillis());
    }

    public void onEntityData(class_2739 p) {
        if (mc.field_1687 == null) return;
        entitySignal(Kind.STATE, mc.field_1687.method_8469(p.comp_1127()), System.currentTimeMillis());
    }

    public void onEntityEvent(class_2663 p) {
        if (mc.field_1687 == null) return;
        entitySignal(Kind.EVENT, p.method_11469(mc.field_1687), System.currentTimeMillis());
    }

    public void onEquipment(class_2744 p) {
        if (mc.field_1687 == null) return;
        entitySignal(Kind.EQUIP, mc.field_1687.method_8469(p.method_11820()), System.currentTimeMillis());
    }

    public void onAdd(class_2604 p) {
        if (mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // Recorded for every added entity, bolts included, so the grace in entitySignal applies to
        // them too.
        spawnTime.put(p.method_11167(), now);
        // Bolts are only remembered here; they count in onRemove.
        if (p.method_11169() == class_1299.field_6112) { lightning.put(p.method_11167(), new long[]{now}); return; }
        // This type is never counted as a spawn.
        if (p.method_11169() == class_1299.field_6097) return;
        class_1297 existing = mc.field_1687.method_8469(p.method_11167());
        // An entity not yet in the world is null here and still counts.
        if (existing != null && ignoredEntity(existing)) return;
        // Uses the position carried in the packet, since the entity may not exist yet.
        add(Kind.SPAWN, class_2338.method_49637(p.method_11175(), p.method_11174(), p.method_11176()), p.method_11167(), now);
    }

    public void onRemove(class_2716 p) {
        if (mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        for (int id : p.method_36548()) {
            // Removed from lightning whether or not the bolt counts, so each bolt is judged once.
            long[] bolt = lightning.remove(id);
            class_1297 e = mc.field_1687.method_8469(id);
            if (bolt != null) {
                // A bolt counts on removal, at its own position, if it was only just spawned.
                if (e != null && now - bolt[0] < CHUNK_SETTLE_MS)
                    add(Kind.LIGHTNING, e.method_24515(), id, now);
                continue;
            }
            // An unknown id cannot give a position, so it is skipped.
            if (e == null || ignoredEntity(e)) continue;
            Long own = lastInsideOwn.get(id);
            if (own != null && now - own < OWN_AREA_MS) continue;
            add(Kind.REMOVE, e.method_24515(), id, now);
            // Only counted removals clear these here; other entries age out in onTick or
            // frozenChunks.
            spawnTime.remove(id);
            still.remove(id);
        }
    }

    public void onDamage(class_8143 p) {
        if (mc.field_1687 == null) return;
        var src = p.method_49071(mc.field_1687);
        // Three damage types are excluded from HURT.
        if (src.method_49708(class_8111.field_42353)
            || src.method_49708(class_8111.field_42355)
            || src.method_49708(class_8111.field_42358)) return;
        entitySignal(Kind.HURT, mc.field_1687.method_8469(p.comp_1267()), System.currentTimeMillis());
    }

    public void onTake(class_2775 p) {
        if (mc.field_1687 == null) return;
        class_1297 collector = mc.field_1687.method_8469(p.method_11912());
        if (collector == null || collector instanceof class_1657) return; // we already know
        entitySignal(Kind.EVENT, collector, System.currentTimeMillis());
    }

    /**
     * Holds quiet for TELEPORT_QUIET_MS from now.
     */
    public void onTeleport() { quietUntil = System.currentTimeMillis() + TELEPORT_QUIET_MS; }

    /** Blocks whose changes never count. */
    private static boolean ignoredBlock(class_2680 s) {
        // Checked against both the old and new state in blockChanged and the new state in
        // onBlockUpdate.
        return s.method_27852(class_2246.field_28048) || s.method_27852(class_2246.field_28675)
            || s.method_27852(class_2246.field_28676) || s.method_27852(class_2246.field_16999)
            || s.method_27852(class_2246.field_20421) || s.method_27852(class_2246.field_10597);
    }

    private static boolean growsFromAir(class_2248 b) {
        // A change from air to any of these blocks counts as TICK in tickChange.
        return b == class_2246.field_10424 || b == class_2246.field_10029 || b == class_2246.field_10211
            || b == class_2246.field_46283 || b == class_2246.field_46282 || b == class_2246.field_10477
            || b == class_2246.field_10036 || b == class_2246.field_10251 || b == class_2246.field_10559
            || b == class_2246.field_10021 || b == class_2246.field_10528;
    }

    /** Whether a block change looks like growth, decay, oxidation or fluid flow rather than a player's doing. */
    static boolean tickChange(class_2680 old, class_2680 now) {
        // Cases are tried in order and the first match returns true; anything unmatched is a plain
        // BLOCK.
        class_2248 ob = old.method_26204(), nb = now.method_26204();
        // The same crop block must move to a higher method_9829 value, and only when method_9827
        // is above 0.
        if (ob instanceof class_2302 crop && nb == ob && crop.method_9827() > 0
            && crop.method_9829(now) > crop.method_9829(old)) return true;
        if (ob instanceof class_2513 && nb == ob
            && now.method_11654(class_2513.field_11584) > old.method_11654(class_2513.field_11584)) return true;
        if (ob instanceof class_2473
            && (nb instanceof class_2397 || nb.method_9564().method_26164(class_3481.field_15475))) return true;
        if (ob instanceof class_2397 && !old.method_11654(class_2397.field_11200) && now.method_26215()) return true;
        if (ob == class_2246.field_10566 && (nb == class_2246.field_10219 || nb == class_2246.field_10402)) return true;
        if (ob == class_2246.field_10362 && nb == class_2246.field_10362
            && !now.method_11654(class_2344.field_11009).equals(old.method_11654(class_2344.field_11009))) return true;
        // Any swap between two different class_5955 blocks counts.
        if (ob != nb && ob instanceof class_5955 && nb instanceof class_5955) return true;
        // Both states must hold a non-empty fluid whose method_15761 value differs.
        if (!old.method_26227().method_15769() && !now.method_26227().method_15769()
            && old.method_26227().method_15761() != now.method_26227().method_15761()) return true;
        if (old.method_26215() && growsFromAir(nb)) return true;
        return false;
    }

    public void blockChanged(class_2338 pos, class_2680 old, class_2680 now) {
        if (mc.field_1687 == null) return;
        // Set before the ignore check, so even an ignored block suppresses the next onBlockUpdate
        // at that position.
        handledPos = pos.method_10063();
        if (ignoredBlock(now) || ignoredBlock(old)) return;
        // Source is the packed position, so each block position has its own budget.
        add(tickChange(old, now) ? Kind.TICK : Kind.BLOCK, pos, pos.method_10063(), System.currentTimeMillis());
    }

    @Override
    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        // Clears handledPos so only the one following update is skipped.
        if (pos.method_10063() == handledPos) { handledPos = Long.MIN_VALUE; return; }
        // A change seen only here cannot be compared with an old state, so it is always BLOCK.
        if (mc.field_1687 == null || ignoredBlock(state)) return;
        add(Kind.BLOCK, pos, pos.method_10063(), System.currentTimeMillis());
    }

    @Override
    public void onChunkData(class_2818 chunk) {
        // Fresh chunk data restarts the settle clock, including for chunks already known.
        chunkAge.put(chunk.method_12004().method_8324(), System.currentTimeMillis());
    }

    @Override
    public void onChunkUnload(int cx, int cz) {
        long k = class_1923.method_8331(cx, cz);
        chunkAge.remove(k);
        // Drops the score too, so an unloaded chunk cannot peak from stale signals.
        chunks.remove(k);
    }

    // ===== Analysis =====

    private static double decay(long ms) {
        // Equals 2^(-t/45) for t in seconds: 0 ms gives 1 and 45000 ms gives 0.5.
        return Math.exp(-(ms / 1000.0) / HALF_LIFE_S * Math.log(2));
    }

    private static double score(ChunkSignal cs, long now) {
        double total = 0;
        for (var e : cs.perKind.entrySet())
            total += Math.min(e.getKey().cap, e.getValue().value) * decay(now - e.getValue().last);
        return total;
    }

    /** Ring chunks holding a mob that has neither moved nor turned for FROZEN_MS. */
    private Set<Long> frozenChunks(long now) {
        Set<Long> out = new HashSet<>();
        Set<Integer> alive = new HashSet<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            // Only class_1314 mobs count, minus class_1606 and those failing the method_5987,
            // method_6113, method_5765 or method_5782 checks.
            if (!(e instanceof class_1314 m) || e instanceof class_1606 || m.method_5987()
                || m.method_6113() || e.method_5765() || e.method_5782()) continue;
            class_1923 pos = e.method_31476();
            if (!inRing(pos.field_9181, pos.field_9180, 0)) continue;
            alive.add(e.method_5628());
            double[] was = still.get(e.method_5628());
            double[] cur = {e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_5791(), now};
            // Positions must stay within 1e-4 and angles within 1e-3; any larger change restarts
            // the timer by storing cur.
            if (was == null || Math.abs(was[0]-cur[0])>1e-4 || Math.abs(was[1]-cur[1])>1e-4
                || Math.abs(was[2]-cur[2])>1e-4 || Math.abs(was[3]-cur[3])>1e-3 || Math.abs(was[4]-cur[4])>1e-3)
                still.put(e.method_5628(), cur);
            else if (now - was[5] >= FROZEN_MS) out.add(pos.method_8324());
        }
        // Forgets mobs not found in the ring on this pass, so a mob that leaves and returns starts
        // over.
        still.keySet().retainAll(alive);
        return out;
    }

    private void evaluate(long now) {
        if (Alone.now()) { chunks.clear(); hits.clear(); return; } // nobody else to be simulated
        // Read once so the spread and the peak search use the same radius.
        int sim = sim();
        Map<Long, Double> raw = new HashMap<>();
        Map<Long, Double> field = new HashMap<>();
        // An explicit iterator allows removal during the pass.
        for (var it = chunks.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            double s = score(e.getValue(), now);
            // Chunks this faint are dropped; those under MIN_SCORE stay stored but spread nothing.
            if (s < 0.05) { it.remove(); continue; }
            if (s < MIN_SCORE) continue;
            int cx = class_1923.method_8325(e.getKey()), cz = class_1923.method_8332(e.getKey());
            // Weight falls off with distance instead of ending at a hard edge.
            for (int dx = -sim; dx <= sim; dx++) for (int dz = -sim; dz <= sim; dz++) {
                long k = class_1923.method_8331(cx + dx, cz + dz);
                double dist = Math.sqrt(dx * dx + dz * dz);
                // raw sums full scores over the square; field weights them down with distance.
                raw.merge(k, s, Double::sum);
                // The factor falls from 1 at the centre; with sim 5 a corner at distance 7.07
                // gives 1 - 0.3 * 7.07 / 8.07, about 0.74.
                field.merge(k, s * (1 - 0.3 * dist / (sim * 1.4143 + 1)), Double::sum);
            }
        }
        // Empty when no chunk reached MIN_SCORE; frozen mobs are then not tracked.
        if (raw.isEmpty()) return;

        for (long frozen : frozenChunks(now)) {
            // A chunk with frozen mobs leaves the field and halves the weight of its neighbours.
            field.remove(frozen);
            int cx = class_1923.method_8325(frozen), cz = class_1923.method_8332(frozen);
            // Removed before the halving, so only the 3x3 neighbours are halved; a chunk next to
            // two frozen chunks is halved twice.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                field.computeIfPresent(class_1923.method_8331(cx + dx, cz + dz), (k, v) -> v * 0.5);
        }

        // With sensitivity 5 raw must reach 8; with 10, 2.
        double threshold = 8 * Math.pow(2, (5 - sensitivity.get().doubleValue()) / 2.5);
        for (var e : raw.entrySet()) {
            long k = e.getKey();
            // raw decides the threshold; field decides the peak.
            if (e.getValue() < threshold) continue;
            Double mine = field.get(k);
            // A frozen chunk has no field value and is never reported.
            if (mine == null) continue;
            int cx = class_1923.method_8325(k), cz = class_1923.method_8332(k);

            // Report only where the field is not exceeded anywhere within the simulation distance.
            boolean peak = true;
            for (int dx = -sim; dx <= sim && peak; dx++)
                for (int dz = -sim; dz <= sim; dz++) {
                    Double other = field.get(class_1923.method_8331(cx + dx, cz + dz));
                    // Only a strictly larger value blocks, so equal peaks both pass and the
                    // spacing check picks the first.
                    if (other != null && other > mine) { peak = false; break; }
                }
            if (!peak) continue;

            // Any kept hit within this distance suppresses a new one: sim 5 gives 10, sim 1 gives
            // 4.
            int spacing = Math.max(4, 2 * sim);
            if (hits.stream().anyMatch(h -> chebyshev(h.cx(), h.cz(), cx, cz) <= spacing)) continue;
            hits.addLast(new Hit(cx, cz, e.getValue(), now));
            // Beyond 256 the oldest hit is dropped.
            if (hits.size() > 256) hits.removeFirst();
            spotted(cx, cz, e.getValue());
        }
    }

    private void spotted(int cx, int cz, double score) {
        // The block at the chunk centre; 64 is a fixed height for the log entry.
        int x = cx * 16 + 8, z = cz * 16 + 8;
        LeakLog.add("RING", x, 64, z, "simulated chunk, score " + Fmt.fixed(score, 1));
        Notify.post(this, Level.WARNING, "ring:" + cx + "," + cz, 30_000,
            "Simulation Ring: someone keeps chunk " + cx + " " + cz + " ticking (" + x + " " + z + ")",
            new Sound(1.3f));
        // The toast needs the setting and a free gate; the log entry and notification do not.
        if (toast.on() && toastGate.tryUse())
            Toasts.warn("Simulation Ring", "Someone near " + x + " " + z);
    }

    // ===== Tick =====

    @Override
    public void onTick() {
        // Neither tick counter nor deadlines advance without a world and player.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        long now = System.currentTimeMillis();

        class_243 pos = mc.field_1724.method_73189();
        // A method_1025 value over 64 between ticks is treated like a teleport.
        if (lastPos != null && pos.method_1025(lastPos) > 64) quietUntil = now + TELEPORT_QUIET_MS;
        lastPos = pos;
        if (mc.field_1724.method_23318() < 0) belowZeroUntil = now + BELOW_ZERO_MS;

        // Marks the current chunk each tick, so places the player has been never score.
        passed.add(mc.field_1724.method_31476().method_8324());

        if (++tick % 20 == 0) {
            // Every 20 ticks, entities within sim get a fresh own-area time.
            for (class_1297 e : mc.field_1687.method_18112()) if (insideOwn(e)) lastInsideOwn.put(e.method_5628(), now);
            lastInsideOwn.values().removeIf(t -> now - t > OWN_AREA_MS);
            spawnTime.values().removeIf(t -> now - t > OWN_AREA_MS);
            // SHARE_PER_SOURCE therefore applies per 20 ticks.
            shares.clear(); // the budget is per second
        }
        // Uses the tick count after the increment above, so evaluate runs on every fifth tick.
        if (tick % 5 == 0) evaluate(now);

        // Runs each tick regardless of evaluate.
        hits.removeIf(h -> now - h.time() > HIT_KEEP_MS);
    }

    private void reset() {
        chunks.clear(); shares.clear();
        chunkAge.clear(); spawnTime.clear(); lastInsideOwn.clear(); lightning.clear(); passed.clear(); still.clear();
        hits.clear(); lastPos = null; handledPos = Long.MIN_VALUE;
        // Sets quietUntil rather than clearing it, so signals are held off for TELEPORT_QUIET_MS.
        quietUntil = System.currentTimeMillis() + TELEPORT_QUIET_MS; // everything fresh is loading, not activity
    }

    /** Chunks that were already loaded never send a data event, so they are marked as settled
     *  now; otherwise their signals would never count. */
    private void settleLoaded() {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // Backdated by CHUNK_SETTLE_MS, so these chunks count immediately.
        long then = System.currentTimeMillis() - CHUNK_SETTLE_MS;
        // One chunk past view distance so the whole ring is covered.
        int r = view() + 1;
        class_1923 me = mc.field_1724.method_31476();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (mc.field_1687.method_2935().method_12123(me.field_9181 + dx, me.field_9180 + dz))
                chunkAge.putIfAbsent(class_1923.method_8331(me.field_9181 + dx, me.field_9180 + dz), then);
        }
    }

    /**
     * reset clears chunkAge, so settleLoaded must run after it.
     */
    @Override protected void onEnable() { reset(); settleLoaded(); }
    @Override public void onDisable() { reset(); }
    @Override public void onJoinWorld() { startWorld(); }
    /**
     * Without a world settleLoaded returns early, leaving everything empty.
     */
    @Override public void onLeaveWorld() { startWorld(); }
    @Override public void onDimensionChange() { startWorld(); }
    private void startWorld() { reset(); settleLoaded(); }

    @Override
    public void onRender3D(R3 render) {
        if (!draw.on() || mc.field_1687 == null) return;
        int pcx = mc.field_1724.method_31476().field_9181, pcz = mc.field_1724.method_31476().field_9180;
        int rng = range.i();
        // The column spans from method_31607 to one above method_31600.
        double minY = mc.field_1687.method_31607(), maxY = mc.field_1687.method_31600() + 1;
        for (Hit h : hits) {
            // Hits further than range in either axis are not drawn.
            if (chebyshev(h.cx(), h.cz(), pcx, pcz) > rng) continue;
            double x0 = h.cx() * 16, z0 = h.cz() * 16;
            class_238 col = new class_238(x0, minY, z0, x0 + 16, maxY, z0 + 16);
            render.column(col, COLOR, 1.4f, EspStyle.fill(COLOR, true, 1), x0 + 8, z0 + 8);
            // The label sits 3 blocks above the method_8624 height at the chunk centre.
            int y = mc.field_1687.method_8624(class_2902.class_2903.field_13197, (int) x0 + 8, (int) z0 + 8);
            render.label(new class_243(x0 + 8, y + 3, z0 + 8),
                String.format("Someone simulates this  %.0f", h.score()), COLOR);
        }
    }

    @Override public int labelClass() { return 1; }
}
