/*
 * Looks for trails, meaning connected runs of old chunks lying in mostly new terrain, and shows
 * them as ground outlines, a label and a HUD hint. onTick works every 40 ticks, and only when the
 * ChunkTracker version has moved. It flood-fills old chunks near the player into components and
 * keeps those that pass the size test, the test on the share of new chunks around them, and the
 * elongation test in shape; the result then replaces the trails list. The render methods only read
 * that list. Chunks of alerted trails go into reported, so a trail alerts once until the world or
 * dimension changes.
 */
package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.ChunkTracker;
import dev.vantage.core.Hud;
import dev.vantage.core.Ui;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.util.Alone;
import dev.vantage.core.util.Compass;
import dev.vantage.core.util.Dist;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public class TrailFinder extends dev.vantage.core.Module {

    /**
     * chunks holds the component's keys and angleDeg is the bearing of its main axis. near and far
     * are block coordinates of chunk centres: near is the chunk closest to the player at scan
     * time, far the one reaching farthest along the axis.
     */
    public record Trail(List<Long> chunks, double angleDeg, int nearX, int nearZ, int farX, int farZ) {
    }

    /**
     * Compared with the chunk count of the whole component, not with the chunks in a straight row.
     */
    public final NumberSetting minLength = add(new NumberSetting("Min chunks",
            "Old chunks in a row before it counts as a trail", 5, 3, 40, 1));
    public final NumberSetting newRatio = add(new NumberSetting("New around",
            "How much of the area around it must be new (%)", 50, 10, 100, 5));
    public final BoolSetting notify = add(new BoolSetting("Chat alert",
            "Message + sound when a trail shows up", true));
    public final BoolSetting hud = add(new BoolSetting("HUD hint",
            "Show direction of the nearest trail on screen", true));
    public final NumberSetting hintSize = (NumberSetting) add(new NumberSetting("Hint size",
            "Size of the HUD hint (1 = as before)", 1, 0.8, 2.5, 0.1)).visibleIf(hud::on);
    /**
     * hintW and hintH are written on every HUD frame, before the slot lookup, with the last hint's
     * size.
     */
    public static float hintW;
    public static float hintH;
    public final ModeSetting corner = (ModeSetting) add(
            new ModeSetting("HUD corner", "Where the hint goes", "Top Left", Hud.CORNERS)).visibleIf(hud::on);
    public final ColorSetting color = add(new ColorSetting("Color", "Trail colour", 0xff78a8a8));

    static {
        // Registers the "trail" key that onRender2D later passes to Hud.slot.
        HudElements.declare("trail", "Trail", "Top Left", TrailFinder.class);
    }

    private List<Trail> trails = List.of();
    /**
     * Holds every chunk of each trail already alerted. It is cleared on leaving the world or changing
     * dimension, so the same trail alerts again afterwards.
     */
    private final Set<Long> reported = new HashSet<>();
    /**
     * timer starts at 0, so the first tick scans at once, and a lastVersion of -1 lets that scan
     * past the version check.
     */
    private int timer;
    private int lastVersion = -1;

    public TrailFinder() {
        super("Trail Finder", "Finds paths of old chunks through new terrain", Category.FINDER);
    }

    @Override
    public void onLeaveWorld() {
        forgetWorld();
    }

    @Override
    public void onDimensionChange() {
        forgetWorld();
    }

    private void forgetWorld() {
        trails = List.of();
        reported.clear();
    }

    @Override
    public String info() {
        return trails.isEmpty() ? null : String.valueOf(trails.size());
    }

    private boolean pinned;

    /**
     * A non-null list replaces trails and stops onTick from recomputing them; null clears the
     * trails and resumes scanning.
     */
    public void pinForTest(List<Trail> t) {
        trails = t == null ? List.of() : t;
        pinned = t != null;
    }

    @Override
    public void onTick() {
        if (pinned) {
            return;
        }
        if (--timer > 0) {
            return;
        }
        timer = 40;
        // timer has already been reset, so when nothing changed the next check still waits another
        // 40 ticks.
        if (ChunkTracker.version() == lastVersion) {
            return;
        }
        lastVersion = ChunkTracker.version();

        Set<Long> old = ChunkTracker.oldChunks();
        Set<Long> nw = ChunkTracker.newChunks();
        int pcx = mc.field_1724.method_31476().field_9181;
        int pcz = mc.field_1724.method_31476().field_9180;
        int range = mc.field_1690.method_38521() + 8;

        Set<Long> seen = new HashSet<>();
        List<Trail> out = new ArrayList<>();
        for (long start : old) {
            if (seen.contains(start)) {
                continue;
            }

            // Only start chunks are limited by range. The flood fill below may still follow old
            // chunks beyond it, and those chunks join the component.
            if (Math.abs(class_1923.method_8325(start) - pcx) > range
                    || Math.abs(class_1923.method_8332(start) - pcz) > range) {
                continue;
            }

            List<Long> comp = new ArrayList<>();
            ArrayDeque<Long> q = new ArrayDeque<>();
            q.add(start);
            seen.add(start);
            // Breadth-first fill over the eight neighbours; the centre offset is rejected by
            // seen.add. The 2000 cap stops very large components, and chunks still queued at that
            // point stay in seen, so they neither join comp nor start another component.
            while (!q.isEmpty() && comp.size() < 2000) {
                long k = q.poll();
                comp.add(k);
                int x = class_1923.method_8325(k);
                int z = class_1923.method_8332(k);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        long n = class_1923.method_8331(x + dx, z + dz);
                        if (old.contains(n) && seen.add(n)) {
                            q.add(n);
                        }
                    }
                }
            }
            if (comp.size() < minLength.i()) {
                continue;
            }

            // For each component chunk, every non-component chunk in its 5x5 square is tallied.
            // New chunks count in both newN and known, old ones only in known, and untracked ones
            // in neither. Overlapping squares count a neighbour once per component chunk near it.
            Set<Long> compSet = new HashSet<>(comp);
            int newN = 0;
            int known = 0;
            for (long k : comp) {
                int x = class_1923.method_8325(k);
                int z = class_1923.method_8332(k);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        long n = class_1923.method_8331(x + dx, z + dz);
                        if (compSet.contains(n)) {
                            continue;
                        }
                        if (nw.contains(n)) {
                            newN++;
                            known++;
                        } else if (old.contains(n)) {
                            known++;
                        }
                    }
                }
            }
            // Example: 24 new out of 40 known is 60%, which passes the default 50. With no known
            // neighbours the component is dropped.
            if (known == 0 || newN * 100.0 / known < newRatio.get()) {
                continue;
            }

            Trail t = shape(comp, pcx, pcz);
            if (t != null) {
                out.add(t);
            }
        }
        // Replaced as a whole, so trails from the last scan that no longer qualify disappear.
        trails = out;

        for (Trail t : out) {
            // Every chunk of the trail is remembered, so the same trail is recognised whichever
            // chunk started the flood fill.
            boolean again = false;
            for (long k : t.chunks()) {
                if (!reported.add(k)) {
                    again = true;
                }
            }
            // The loop above adds every chunk before this check. A trail grown from an alerted one
            // therefore stays silent, and its new chunks become reported as well.
            if (again) {
                continue;
            }
            if (notify.on() && !Alone.now()) {
                Chat.alert(class_2561.method_43470("TRAIL ").method_54663(color.argb())
                        .method_10852(class_2561.method_43470(t.chunks().size() + " chunks running "
                                + Compass.name(t.angleDeg()) + "-" + Compass.name(t.angleDeg() + 180)
                                + ", nearest " + t.nearX() + " " + t.nearZ()).method_54663(0xffe8ecf4)),
                        1.2f);
            }
        }
    }

    /**
     * Fits a main axis to the chunk coordinates and returns null when the component is too round.
     * The means and scatter sums form the matrix [[sxx, sxz], [sxz, szz]], and l1 and l2 are its
     * larger and smaller eigenvalues, found from trace and determinant. Example: the row (0,0),
     * (1,0), (2,0) gives sxx 2 and szz 0, so l1 2 and l2 0 and it is kept. A 2x2 square gives l1 =
     * l2 = 1, ratio 1, and is rejected.
     */
    private Trail shape(List<Long> comp, int pcx, int pcz) {
        double mx = 0;
        double mz = 0;
        for (long k : comp) {
            mx += class_1923.method_8325(k);
            mz += class_1923.method_8332(k);
        }
        mx /= comp.size();
        mz /= comp.size();

        double sxx = 0;
        double szz = 0;
        double sxz = 0;
        for (long k : comp) {
            double dx = class_1923.method_8325(k) - mx;
            double dz = class_1923.method_8332(k) - mz;
            sxx += dx * dx;
            szz += dz * dz;
            sxz += dx * dz;
        }

        double tr = sxx + szz;
        double det = sxx * szz - sxz * sxz;
        // Math.max(0, …) clamps a slightly negative discriminant caused by rounding.
        double l1 = tr / 2 + Math.sqrt(Math.max(0, tr * tr / 4 - det));
        double l2 = tr / 2 - Math.sqrt(Math.max(0, tr * tr / 4 - det));
        // An l2 of 0 means a perfectly straight set, which skips the ratio test and is kept.
        if (l2 > 0 && l1 / l2 < 3) {
            return null;
        }

        // The half-angle formula gives the direction of the main axis. For the row example
        // atan2(0, 2) is 0, so ux is 1 and uz is 0.
        double ang = 0.5 * Math.atan2(2 * sxz, sxx - szz);
        double ux = Math.cos(ang);
        double uz = Math.sin(ang);

        // near minimises squared distance to the player's chunk. far maximises the absolute
        // projection of its offset from the player onto the axis, so it reaches farthest along the
        // line in either direction.
        long near = comp.get(0);
        long far = comp.get(0);
        double best = Double.MAX_VALUE;
        double proj = -Double.MAX_VALUE;
        for (long k : comp) {
            double dx = class_1923.method_8325(k) - pcx;
            double dz = class_1923.method_8332(k) - pcz;
            double d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                near = k;
            }

            double p = dx * ux + dz * uz;
            if (Math.abs(p) > proj) {
                proj = Math.abs(p);
                far = k;
            }
        }
        double deg = Dist.bearing(ux, uz);
        // Chunk coordinate times 16 plus 8 gives the block at the chunk's centre.
        return new Trail(comp, deg, class_1923.method_8325(near) * 16 + 8, class_1923.method_8332(near) * 16 + 8,
                class_1923.method_8325(far) * 16 + 8, class_1923.method_8332(far) * 16 + 8);
    }

    @Override
    public void onRender3D(R3 r) {
        // Outlines sit just above the floor of the player's current height, not at terrain height,
        // so they move up and down with the player.
        double y = Math.floor(mc.field_1724.method_23318()) + 0.05;
        int c = color.argb();
        for (Trail t : trails) {
            for (long k : t.chunks()) {
                double x0 = class_1923.method_8325(k) * 16.0;
                double z0 = class_1923.method_8332(k) * 16.0;
                EspStyle.zone(r, x0, z0, x0 + 16, z0 + 16, y, c | 0xff000000, false, true, true);
            }

            // The axis has no direction, so both the bearing and its opposite are named.
            r.label(new class_243(t.farX(), y + 3, t.farZ()),
                    "TRAIL " + Compass.name(t.angleDeg()) + "/" + Compass.name(t.angleDeg() + 180), c);
        }
    }

    @Override
    public void onRender2D(class_332 g, class_9779 delta) {
        if (!hud.on() || trails.isEmpty()) {
            return;
        }
        // Measured at the player's own height, so only the horizontal offset counts; bd is taken
        // as a squared distance, hence the sqrt below.
        Trail best = null;
        double bd = Double.MAX_VALUE;
        for (Trail t : trails) {
            double d = mc.field_1724.method_5649(t.nearX(), mc.field_1724.method_23318(), t.nearZ());
            if (d < bd) {
                bd = d;
                best = t;
            }
        }
        double dx = best.nearX() - mc.field_1724.method_23317();
        double dz = best.nearZ() - mc.field_1724.method_23321();
        // Direction from the player to that nearest point, shown next to the trail's own axis.
        double bearing = Dist.bearing(dx, dz);
        String s = "trail " + Compass.name(best.angleDeg()) + "/" + Compass.name(best.angleDeg() + 180)
                + "  " + (int) Math.sqrt(bd) + "m " + Compass.name(bearing);

        Ui.scale();
        float z = hintSize.f();
        // Size scales with hintSize: at 1 the box is the text width plus 20, by 20 high.
        float w = Ui.width(s, 0.9f * z, false) + 20 * z;
        float h = 20 * z;
        hintW = w;
        hintH = h;
        float[] at = Hud.slot("trail", corner.get(), w, h);
        // A null slot leaves no place for the hint, so nothing is drawn.
        if (at == null) {
            return;
        }
        Ui.begin(g);
        float x = at[0];
        float y = at[1];
        Ui.rr(g, x, y, w, h, 7 * z, Ui.GLASS, Ui.BORDER);
        Ui.text(g, s, x + 10 * z, y + 6 * z, color.argb(), 0.9f * z, false);
        Ui.end(g);
    }
}
