// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.List;

/** A biome's generation steps: the placed features of each. */
public record class_5485(List<class_6885<class_6796>> method_30983) {
}
