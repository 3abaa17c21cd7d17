// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Map;
import java.util.function.BiConsumer;

/** Several blocks in one section changed. */
public record class_2637(Map<class_2338, class_2680> updates) implements class_2596<class_2602> {
    /**
     * Passes the stored keys; the game reuses one mutable position across calls.
     */
    public void method_30621(BiConsumer<class_2338, class_2680> visitor) { updates.forEach(visitor); }
}
