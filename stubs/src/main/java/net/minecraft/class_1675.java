// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.function.Predicate;

/** Projectile hit tests. */
public final class class_1675 {
    public static class_3966 method_37226(class_1937 world, class_1297 from, class_243 start, class_243 end, class_238 box, Predicate<class_1297> test, float margin) {
        class_3966 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : ((class_638) world).method_8335(from, box)) {
            // Overlap with the box spanned by start and end stands in for the game's ray test
            // against each widened box.
            if (!test.test(e) || !e.method_5829().method_1014(margin).method_994(new class_238(start, end))) continue;
            double d = start.method_1025(e.method_73189());
            if (d < bestD) { bestD = d; best = new class_3966(e); }
        }
        return best;
    }
}
