// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Set;

/** A biome source: the stand-in world's places plains alone. */
public class class_1966 {
    public Set<class_6880<class_1959>> method_28443() { return Set.of(class_1959.PLAINS); }
}
