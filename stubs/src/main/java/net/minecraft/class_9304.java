// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Set;

/** The enchantments on an item. */
public record class_9304(Set<Object2IntMap.Entry<class_6880<class_1887>>> method_57539) {
    public boolean method_57543() { return method_57539.isEmpty(); }
}
