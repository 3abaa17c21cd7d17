// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The data part of a chunk packet: its block entities. */
public class class_6603 {
    private final List<Object[]> blockEntities = new ArrayList<>();

    /** Host side: one block entity the packet carries. */
    public void add(class_2338 pos, class_2591<?> type) { blockEntities.add(new Object[]{pos, type}); }

    /**
     * cx and cz are ignored and nbt is null here; the game uses both.
     */
    public Consumer<class_6605> method_38587(int cx, int cz) {
        return v -> { for (Object[] be : blockEntities) v.accept((class_2338) be[0], (class_2591<?>) be[1], null); };
    }

    public interface class_6605 { void accept(class_2338 pos, class_2591<?> type, Object nbt); }
}
