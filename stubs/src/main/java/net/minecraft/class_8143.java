// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Optional;

/** An entity took damage. */
public record class_8143(int comp_1267, int comp_1269, Optional<class_243> comp_1271) implements class_2596<class_2602> {
    /**
     * Built from one entity id alone here; the game's source also takes the packet's damage type.
     */
    public class_1282 method_49071(class_1937 world) { return new class_1282(world.method_8469(comp_1269)); }
}
