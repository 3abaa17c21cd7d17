// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Set;

/** A block entity type: which blocks carry it, and how to make one. */
public class class_2591<T extends class_2586> {
    public static final class_2591<class_2595> field_11914 = register("chest", class_2595::new, "chest", "copper_chest", "exposed_copper_chest", "weathered_copper_chest", "oxidized_copper_chest", "waxed_copper_chest", "waxed_exposed_copper_chest", "waxed_weathered_copper_chest", "waxed_oxidized_copper_chest");
    public static final class_2591<class_2595> field_11891 = register("trapped_chest", class_2595::new, "trapped_chest");
    public static final class_2591<class_3719> field_16411 = register("barrel", class_3719::new, "barrel");
    public static final class_2591<class_2627> field_11896 = register("shulker_box", class_2627::new, "shulker_box", "white_shulker_box", "orange_shulker_box", "magenta_shulker_box", "light_blue_shulker_box", "yellow_shulker_box", "lime_shulker_box", "pink_shulker_box", "gray_shulker_box", "light_gray_shulker_box", "cyan_shulker_box", "purple_shulker_box", "blue_shulker_box", "brown_shulker_box", "green_shulker_box", "red_shulker_box", "black_shulker_box");
    public static final class_2591<class_2611> field_11901 = register("ender_chest", class_2611::new, "ender_chest");
    public static final class_2591<class_2614> field_11888 = register("hopper", class_2614::new, "hopper");
    public static final class_2591<class_2601> field_11887 = register("dispenser", class_2601::new, "dispenser");
    public static final class_2591<class_2601> field_11899 = register("dropper", class_2601::new, "dropper");
    public static final class_2591<class_8887> field_46808 = register("crafter", class_8887::new, "crafter");
    public static final class_2591<class_2609> field_11903 = register("furnace", class_2609::new, "furnace");
    public static final class_2591<class_2609> field_16414 = register("smoker", class_2609::new, "smoker");
    public static final class_2591<class_2609> field_16415 = register("blast_furnace", class_2609::new, "blast_furnace");
    public static final class_2591<class_2589> field_11894 = register("brewing_stand", class_2589::new, "brewing_stand");
    public static final class_2591<class_2586> field_40329 = register("chiseled_bookshelf", class_2586::new, "chiseled_bookshelf");
    public static final class_2591<class_2586> field_42781 = register("decorated_pot", class_2586::new, "decorated_pot");
    public static final class_2591<class_2586> field_47352 = register("trial_spawner", class_2586::new, "trial_spawner");
    public static final class_2591<class_2586> field_48859 = register("vault", class_2586::new, "vault");
    /** Host side: the spawner's block entity, which the mod tells by its class. */
    static final class_2591<class_2636> MOB_SPAWNER = register("mob_spawner", class_2636::new, "spawner");

    private final Factory<T> factory;
    private final Set<String> blocks;

    private class_2591(Factory<T> factory, String... blocks) {
        this.factory = factory;
        this.blocks = Set.of(blocks);
    }

    interface Factory<T extends class_2586> { T make(class_2591<T> type, class_2338 pos, class_2680 state); }

    static <T extends class_2586> class_2591<T> register(String id, Factory<T> factory, String... blocks) {
        return class_7923.field_41181.register(id, new class_2591<>(factory, blocks));
    }

    /**
     * Matches on the block id's path alone, so any namespace with a listed name matches; the game
     * tests the block object itself.
     */
    public boolean method_20526(class_2680 state) { return blocks.contains(class_7923.field_41175.method_10221(state.method_26204()).method_12832()); }

    /** Host side: the block entity a newly placed state gets, or null. */
    static class_2586 create(class_2338 pos, class_2680 state) {
        for (class_2591<?> t : class_7923.field_41181) if (t.method_20526(state)) return t.make(pos, state);
        return null;
    }

    private T make(class_2338 pos, class_2680 state) { return factory.make(this, pos, state); }
}
