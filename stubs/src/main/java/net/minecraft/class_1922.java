// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Read access to blocks. */
public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    class_2586 method_8321(class_2338 pos);

    default class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    /** Steps along the ray in 1/16 blocks; the first solid block is the hit. */
    default class_3965 method_17742(class_3959 ray) {
        class_243 d = ray.end().method_1020(ray.start());
        int steps = Math.max(1, (int) Math.ceil(d.method_1033() * 16));
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            class_243 at = ray.start().method_1019(d.method_1021(i / (double) steps));
            class_2338 p = class_2338.method_49638(at);
            if (p.equals(last)) continue;
            // A hit is any cell method_51366 accepts, placed at the sample point; the game instead
            // meets the ray with each block's shape.
            if (method_8320(p).method_51366()) {
                class_2350 side = last == null ? class_2350.field_11036
                    : class_2350.method_10142(last.method_10263() - p.method_10263(), last.method_10264() - p.method_10264(), last.method_10260() - p.method_10260());
                return class_3965.hit(at, side, p);
            }
            last = p;
        }
        return class_3965.method_17778(ray.end(), class_2350.method_10142(-d.field_1352, -d.field_1351, -d.field_1350), class_2338.method_49638(ray.end()));
    }
}
