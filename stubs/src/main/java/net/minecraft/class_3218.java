// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import java.util.function.Predicate;

/** A server's world; the stand-in has no integrated server, so none is made. */
public abstract class class_3218 extends class_1937 {
    protected class_3218(class_3215 chunks) { super(chunks); }

    public abstract class_3215 method_14178();

    public abstract boolean method_17988(int x, int z, boolean forced);

    public abstract Pair<class_2338, class_6880<class_1959>> method_42108(Predicate<class_6880<class_1959>> biome, class_2338 from,
                                                                         int radius, int horizontalStep, int verticalStep);

    public abstract void method_8497(int x, int z);
}
