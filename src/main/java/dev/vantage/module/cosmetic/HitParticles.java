/*
 * Spawns a burst of particles at an entity the player hits, filtered by the kind of target and
 * optionally by a jump-crit check. Callers get the module through active(), which hands it back
 * only while it is on, and then call burst() with the target. burst() takes its start point from
 * the Origin setting, its particle from particle() and its count from Amount, and adds that count
 * to the shared spawned counter.
 */
package dev.vantage.module.cosmetic;

import dev.vantage.core.Category;
import dev.vantage.core.Module;
import dev.vantage.core.Modules;
import dev.vantage.core.Theme;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3966;
import net.minecraft.class_5819;
import net.minecraft.class_746;

/** Burst of particles where you hit something. */
public class HitParticles extends Module {

    public final ModeSetting type = add(new ModeSetting("Particle", "Which particle bursts out", "Crit", "Crit",
        "Magic crit", "Spark", "Flame", "Soul flame", "End rod", "Totem", "Heart", "Dust"));
    public final NumberSetting amount = add(new NumberSetting("Amount", "Particles per hit", 10, 1, 40, 1));
    public final ModeSetting origin = add(new ModeSetting("Origin", "Where they start: the point you hit, or the target's middle",
        "Impact", "Impact", "Body"));
    public final BoolSetting onlyCrits = add(new BoolSetting("Only crits", "Only on a jump crit (falling, charged, not sprinting, not in water)", false));
    public final ModeSetting targets = add(new ModeSetting("Targets", "Which hits count", "Living", "Living", "Players", "All"));

    /**
     * Running count of particles requested; burst() only ever adds n to it.
     */
    public static int spawned;

    public HitParticles() {
        super("Hit Particles", "Particles burst out where you hit", Category.COSMETIC);
    }

    /**
     * Null means unregistered or switched off, so callers need only one null check before burst().
     */
    public static HitParticles active() {
        HitParticles h = Modules.get(HitParticles.class);
        return h != null && h.on() ? h : null;
    }

    public void burst(class_1297 target) {
        // Without a world or local player there is nowhere to spawn, and crit() would read a null
        // player.
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return;
        if (targets.is("Living") && !(target instanceof class_1309)) return;
        if (targets.is("Players") && !(target instanceof class_1657)) return;
        if (onlyCrits.on() && !crit()) return;

        // With Origin on Impact and the current hit result naming this same entity, particles
        // start at the exact hit point. Otherwise, as in Body mode, they start half the target's
        // height above its position.
        class_243 at = origin.is("Impact") && mc.field_1765 instanceof class_3966 hit
            && hit.method_17782() == target
            ? hit.method_17784()
            : target.method_73189().method_1031(0, target.method_17682() / 2f, 0);

        class_2394 p = particle();
        class_5819 rnd = mc.field_1687.field_9229;
        int n = amount.i();
        // Each particle drifts with x and z velocity in -0.2..0.2 and y in 0.05..0.35, and starts
        // up to 0.15 blocks from the origin on each axis.
        for (int i = 0; i < n; i++) {
            // scatter outward and a little upward
            double vx = (rnd.method_43058() - 0.5) * 0.4;
            double vy = rnd.method_43058() * 0.3 + 0.05;
            double vz = (rnd.method_43058() - 0.5) * 0.4;
            mc.field_1687.method_8466(p, true, true,
                at.field_1352 + (rnd.method_43058() - 0.5) * 0.3,
                at.field_1351 + (rnd.method_43058() - 0.5) * 0.3,
                at.field_1350 + (rnd.method_43058() - 0.5) * 0.3, vx, vy, vz);
        }
        spawned += n;
    }

    /** A jump crit: charged, falling, airborne, not climbing, in water, blind, riding or sprinting. */
    private boolean crit() {
        class_746 p = mc.field_1724;
        return p.method_7261(0.5f) > 0.9f
            && p.field_6017 > 0.0
            && !p.method_24828()
            && !p.method_6101()
            && !p.method_5799()
            && !p.method_6059(class_1294.field_5919)
            && !p.method_5765()
            && !p.method_5624();
    }

    /**
     * "Crit" and any unrecognised mode fall to default. Dust is built fresh on each call from the
     * theme accent with its alpha bits cleared.
     */
    private class_2394 particle() {
        return switch (type.get()) {
            case "Magic crit" -> class_2398.field_11208;
            case "Spark"      -> class_2398.field_29644;
            case "Flame"      -> class_2398.field_11240;
            case "Soul flame" -> class_2398.field_22246;
            case "End rod"    -> class_2398.field_11207;
            case "Totem"      -> class_2398.field_11220;
            case "Heart"      -> class_2398.field_11201;
            case "Dust"       -> new class_2390(Theme.accent() & 0xFFFFFF, 1f);
            default           -> class_2398.field_11205;
        };
    }
}
