// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** Orders the placed features of biomes into generation steps. */
public final class class_7510 {
    /**
     * One entry a step: the step's features of all the biomes in one order that keeps each biome's own order, and
     * each feature's index in it (-1 for one not in the step).
     */
    public static List<class_6827> method_44210(List<class_6880<class_1959>> biomes, Function<class_6880<class_1959>, List<class_6885<class_6796>>> features, boolean listInvolved) {
        // listInvolved is ignored here; on a cycle the game narrows down and names the biomes
        // involved.
        int steps = biomes.stream().mapToInt(b -> features.apply(b).size()).max().orElse(0);
        List<class_6827> out = new ArrayList<>();
        for (int step = 0; step < steps; step++) {
            List<List<class_6796>> orders = new ArrayList<>();
            Set<class_6796> left = new LinkedHashSet<>();
            for (var b : biomes) {
                List<class_6885<class_6796>> f = features.apply(b);
                List<class_6796> order = step < f.size() ? f.get(step).method_40239().map(class_6880::comp_349).toList() : List.of();
                orders.add(new ArrayList<>(order));
                left.addAll(order);
            }
            List<class_6796> sorted = new ArrayList<>();
            while (!left.isEmpty()) {
                // The next feature is the first that no biome places after a feature still left.
                class_6796 next = left.stream().filter(x -> orders.stream().allMatch(o -> o.indexOf(x) <= 0)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Feature order cycle found"));
                left.remove(next);
                orders.forEach(o -> o.remove(next));
                sorted.add(next);
            }
            out.add(new class_6827(sorted, sorted::indexOf));
        }
        return out;
    }

    public record class_6827(List<class_6796> features, ToIntFunction<class_6796> comp_304) {}
}
