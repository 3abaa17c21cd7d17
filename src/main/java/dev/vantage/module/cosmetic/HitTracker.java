package dev.vantage.module.cosmetic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Watches the entities you hit and turns health they lost since the last
 * world tick into damage drops and kills.
 */
public final class HitTracker {
    private HitTracker() {}

    /** Health one tracked entity lost in the last tick, and where. */
    public record Drop(double x, double y, double z, float amount, boolean crit) {}

    /** A mob that just fell over, and where it was standing when it did. */
    public record Kill(double x, double y, double z, double height, boolean player) {}

    // most entities tracked at once
    private static final int MAX = 8;
    // how long an entity stays tracked after your last hit on it
    private static final long KEEP_MS = 8000;

    private static final class Tracked {
        int id; float health; long lastHit; boolean dead; long critAt;
    }
    private static final List<Tracked> TRACKED = new ArrayList<>();

    public static final List<Drop> DROPS = new ArrayList<>();
    public static final List<Kill> KILLS = new ArrayList<>();

    private static long lastTick = Long.MIN_VALUE;
    private static Object lastLevel;

    /** You just hit this. Only living entities are tracked. */
    public static void hit(class_1297 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || !(target instanceof class_1309 living)) return;
        // nobody turned the feature on, so do not bother keeping a list either
        if (DamageNumbers.active() == null && KillEffect.active() == null) return;

        long now = System.currentTimeMillis();

        // A known entity keeps its stored health, so the next update measures the loss against the
        // last reading and not against the moment of this hit.
        for (Tracked t : TRACKED) if (t.id == living.method_5628()) {
            t.lastHit = now;
            // critAt is not reset by a non-crit hit, so a drop within 700 ms of the last crit
            // still counts as a crit.
            if (crit()) t.critAt = now; // only the real jump crit is credited
            return;
        }

        // When the list is full, the entry added first is dropped, not the one hit least recently.
        if (TRACKED.size() >= MAX) TRACKED.removeFirst();
        Tracked t = new Tracked();
        t.id = living.method_5628();
        // health plus absorption
        t.health = living.method_6032() + living.method_6067();
        t.lastHit = now;
        if (crit()) t.critAt = now;
        TRACKED.add(t);
    }

    /** Whether the current hit counts as a jump crit. */
    private static boolean crit() {
        class_746 p = class_310.method_1551().field_1724;
        return p != null
            && p.method_7261(0.5f) > 0.9f
            && p.field_6017 > 0
            && !p.method_24828()
            && !p.method_6101()
            && !p.method_5799()
            && !p.method_5624()
            && !p.method_5765();
    }

    /** Read the mobs, at most once per world tick however often this is called. */
    public static void update() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) { clear(); return; }
        // Clears on a world change, so entity ids from the old world are never matched in the new
        // one.
        if (mc.field_1687 != lastLevel) { clear(); lastLevel = mc.field_1687; }

        long gt = mc.field_1687.method_75260();
        // DROPS and KILLS stay filled until the next world tick, so every caller in the same tick
        // sees the same lists.
        if (gt == lastTick) return;
        lastTick = gt;
        DROPS.clear();
        KILLS.clear();

        long now = System.currentTimeMillis();
        // Walks backwards so remove(i) does not skip the next entry.
        for (int i = TRACKED.size() - 1; i >= 0; i--) {
            Tracked t = TRACKED.get(i);
            class_1297 e = mc.field_1687.method_8469(t.id);
            // forget entities that are gone, not hit for a while, or dead for over 1.5 s
            if (!(e instanceof class_1309 living) || now - t.lastHit > KEEP_MS || t.dead && now - t.lastHit > 1500) {
                TRACKED.remove(i);
                continue;
            }

            float cur = living.method_6032() + living.method_6067();
            // A loss of 0.05 or less is ignored; healing raises the stored health without
            // producing a Drop.
            if (cur < t.health - 0.05f) {
                DROPS.add(new Drop(
                    living.method_23317(), living.method_23318() + living.method_17682(), living.method_23321(),
                    t.health - cur, now - t.critAt < 700));
            }
            t.health = cur;

            // The dead flag limits each entity to one Kill.
            if (!t.dead && living.method_29504()) {
                t.dead = true;
                KILLS.add(new Kill(
                    living.method_23317(), living.method_23318(), living.method_23321(),
                    living.method_17682(), living instanceof class_1657));
            }
        }
    }

    public static void clear() {
        TRACKED.clear(); DROPS.clear(); KILLS.clear();
        // Resetting lastTick lets the next update run even when the game time matches the previous
        // one.
        lastTick = Long.MIN_VALUE;
    }
}
