/*
 * Respawn-anchor finder that keeps only anchors belonging to chained groups before the ArrowFinder
 * arrow, alerts and tracers see them. The filter hook sends the found positions through groups,
 * and what passes becomes the nearest list that info counts.
 */
package dev.vantage.module.finder;

import dev.vantage.setting.NumberSetting;

import net.minecraft.class_2338;

/**
 * Respawn anchors with tracers, optionally only those standing in groups.
 */
public class AnchorFinder extends ArrowFinder {

    public final NumberSetting minGroup = add(new NumberSetting("Min group",
            "Only flag anchors in a group of at least this many. 1 = every anchor", 2, 1, 16, 1));
    public final NumberSetting groupRange = add(new NumberSetting("Group range",
            "Anchors this many blocks apart (chained) count as one group. 1 = touching", 3, 1, 16, 1));

    public AnchorFinder() {
        super("Anchor Finder", "Highlights respawn anchors with tracers",
                java.util.List.of("respawn_anchor"),
                "Respawn anchor", "ANCHOR", "anchor", "anchors", 8, 0xFFB05CFF);
        // Tracers are switched on here, after the superclass has set its own defaults.
        tracers.set(true);
    }

    @Override public String info() {
        // When grouping is active, the count is the filtered list, not whatever the superclass
        // reports.
        return minGroup.i() > 1 ? String.valueOf(nearest.size()) : super.info();
    }

    @Override protected java.util.List<class_2338> filter(java.util.List<class_2338> all) {
        return groups(all, minGroup.i(), groupRange.i());
    }

    /** Chains positions within {@code range} of each other; keeps only chains of at least {@code need}. */
    public static java.util.List<class_2338> groups(java.util.List<class_2338> all, int need, int range) {
        // A need of 1 or less returns the input list itself, unfiltered; fewer positions than need
        // can never form a group, so the result is empty.
        if (need <= 1 || all.size() < need) return need <= 1 ? all : java.util.List.of();
        // A set removes duplicate positions and lets each position join only one group.
        java.util.Set<class_2338> left = new java.util.HashSet<>(all);
        java.util.List<class_2338> out = new java.util.ArrayList<>();
        // Breadth-first flood fill: each pass grows one group from an arbitrary seed until no
        // remaining position is in reach of any member.
        while (!left.isEmpty()) {
            class_2338 seed = left.iterator().next();
            java.util.List<class_2338> group = new java.util.ArrayList<>();
            java.util.ArrayDeque<class_2338> todo = new java.util.ArrayDeque<>();
            todo.add(seed); left.remove(seed);
            while (!todo.isEmpty()) {
                class_2338 p = todo.poll(); group.add(p);
                for (java.util.Iterator<class_2338> it = left.iterator(); it.hasNext();) {
                    class_2338 q = it.next();
                    // Reach is per axis (each of x, y and z within range), so diagonals count.
                    // With range 3, anchors at x 0, 3 and 6 chain into one group of 3 even though
                    // the ends are 6 apart.
                    if (Math.abs(q.method_10263() - p.method_10263()) <= range
                            && Math.abs(q.method_10264() - p.method_10264()) <= range
                            && Math.abs(q.method_10260() - p.method_10260()) <= range) { it.remove(); todo.add(q); }
                }
            }
            // Groups that are too small are dropped but their members stay removed, so they are
            // never tested again. The output follows set iteration order, not input order.
            if (group.size() >= need) out.addAll(group);
        }
        return out;
    }
}
