// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** A biome; the stand-in world is all plains. */
public class class_1959 {
    static final class_6880<class_1959> PLAINS = new class_6880.class_6883<>(new class_1959(), Optional.of(class_5321.of("plains")));

    /** Its features by generation step: the stand-in world places none, so each step is empty. */
    public class_5485 method_30970() {
        return new class_5485(Collections.nCopies(class_2893.class_2895.values().length, new class_6885<>(List.of())));
    }

    public boolean method_39927(class_2338 pos, int seaLevel) { return false; }

    /**
     * Fixed at field_9384 for any position and sea level; the game derives it from the biome's
     * weather and the position's temperature.
     */
    public class_1963 method_48162(class_2338 pos, int seaLevel) { return class_1963.field_9384; }

    public float method_8712() { return 0.8f; }

    public enum class_1963 { field_9384, field_9383 }
}
