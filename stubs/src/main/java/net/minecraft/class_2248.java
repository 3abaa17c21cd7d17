// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A block type. The stand-in gives each a few plain traits. */
public class class_2248 extends class_4970 {
    private static final List<class_2680> RAW = new ArrayList<>();
    final boolean air, fluid, blockEntity;
    final int luminance;
    final float hardness;
    private final class_2680 defaultState;

    public class_2248(String id) {
        air = id.endsWith("air");
        fluid = id.equals("water") || id.equals("lava");
        blockEntity = id.endsWith("chest") || id.endsWith("shulker_box") || id.endsWith("barrel") || id.endsWith("furnace")
            || id.endsWith("hopper") || id.endsWith("spawner") || id.endsWith("dispenser") || id.endsWith("dropper")
            || id.contains("sign") || id.endsWith("_bed") || id.equals("beacon") || id.equals("crafter") || id.equals("brewing_stand")
            || id.equals("enchanting_table") || id.equals("comparator") || id.equals("smoker") || id.equals("blast_furnace");
        luminance = id.equals("glowstone") || id.equals("torch") || id.equals("lava") || id.equals("sea_lantern") || id.equals("lantern") ? 15 : 0;
        // Other non-air blocks get 1 here; the game sets hardness per block.
        hardness = id.equals("bedrock") || id.equals("barrier") ? -1f : air ? 0f : 1f;
        defaultState = new class_2680(this, Map.of());
        RAW.add(defaultState);
    }

    public class_2680 method_9564() { return defaultState; }

    /**
     * Ids here number only each block's default state, in construction order, so they differ from
     * the game's, which number every state.
     */
    public static class_2680 method_9531(int raw) { return raw >= 0 && raw < RAW.size() ? RAW.get(raw) : class_2246.field_10124.method_9564(); }

    public boolean method_9607(class_2680 state, class_2680 other, class_2350 side) { return !other.method_26225(); }

    @Override
    public String toString() { return "Block{" + class_7923.field_41175.method_10221(this) + "}"; }
}
