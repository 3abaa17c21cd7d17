// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** Orders the placed features of biomes into generation steps. */
public final class class_7510 {
    public static List<class_6827> method_44210(List<class_6880<class_1959>> biomes, Function<class_6880<class_1959>, List<class_6885<class_6796>>> features, boolean listInvolved) {
        return List.of();
    }

    public record class_6827(List<class_6796> features, ToIntFunction<class_6796> comp_304) {}
}
