/*
 * Decides for each block state whether it stays visible, in two modes kept in the static volatile
 * fields. With the module enabled, only blocks in the Blocks setting show; with only the outside
 * override set, everything shows except a natural-block set built once. Callers check active() and
 * then ask shows(state) for each state. Every change of mode or list ends in rebuild(), which
 * calls method_3279 on mc.field_1769 so already-built geometry picks up the new answers. Enabling
 * saves and clears mc.field_1730 and disabling restores it; joining a world or changing dimension
 * clears it again while the module is on.
 */
package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.setting.BlockListSetting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3481;
import net.minecraft.class_7923;

/** Every block not on the list goes invisible. Rebuilds the level renderer on toggle. */
public class Xray extends dev.vantage.core.Module {
    /**
     * Starting contents of the Blocks setting. Some ids, such as bedrock and ancient_debris, are
     * also in NATURAL, so with the module on they are shown, while under the override alone they
     * are hidden.
     */
    public static final List<String> DEFAULT = List.of(
        "diamond_ore", "deepslate_diamond_ore", "ancient_debris",
        "emerald_ore", "deepslate_emerald_ore",
        "gold_ore", "deepslate_gold_ore", "nether_gold_ore",
        "iron_ore", "deepslate_iron_ore",
        "redstone_ore", "deepslate_redstone_ore",
        "lapis_ore", "deepslate_lapis_ore",
        "copper_ore", "deepslate_copper_ore",
        "coal_ore", "deepslate_coal_ore", "nether_quartz_ore",
        "chest", "trapped_chest", "barrel", "ender_chest", "spawner", "trial_spawner",
        "shulker_box", "white_shulker_box", "orange_shulker_box", "magenta_shulker_box",
        "light_blue_shulker_box", "yellow_shulker_box", "lime_shulker_box",
        "pink_shulker_box", "gray_shulker_box", "light_gray_shulker_box",
        "cyan_shulker_box", "purple_shulker_box", "blue_shulker_box",
        "brown_shulker_box", "green_shulker_box", "red_shulker_box", "black_shulker_box",
        "bedrock", "obsidian", "crying_obsidian", "nether_portal", "end_portal_frame"
    );

    /**
     * Resolved to blocks once, in setOverride; ids the registry doesn't return are skipped through
     * ifPresent, so the list may name blocks the running game lacks.
     */
    public static final List<String> NATURAL = List.of(
        "stone", "deepslate", "tuff", "granite", "diorite", "andesite", "calcite",
        "smooth_basalt",
        "dirt", "coarse_dirt", "rooted_dirt", "grass_block", "podzol", "mycelium",
        "mud", "clay", "gravel", "sand", "red_sand",
        "sandstone", "red_sandstone",
        "terracotta", "white_terracotta", "orange_terracotta", "yellow_terracotta",
        "brown_terracotta", "red_terracotta", "light_gray_terracotta",
        "bedrock", "netherrack", "basalt", "blackstone", "soul_sand", "soul_soil",
        "magma_block", "end_stone", "dripstone_block", "pointed_dripstone",
        "moss_block", "moss_carpet", "pale_moss_block", "pale_moss_carpet",
        "glow_lichen",
        "ice", "packed_ice", "blue_ice", "snow", "snow_block", "powder_snow",
        "amethyst_block", "budding_amethyst", "small_amethyst_bud",
        "medium_amethyst_bud",
        "sculk", "sculk_vein", "sculk_sensor", "sculk_shrieker", "sculk_catalyst",
        "short_grass", "tall_grass", "fern", "large_fern", "dead_bush",
        "vine", "cave_vines", "cave_vines_plant",
        "hanging_roots", "spore_blossom", "azalea", "flowering_azalea",
        "big_dripleaf", "big_dripleaf_stem", "small_dripleaf",
        "seagrass", "tall_seagrass", "kelp", "kelp_plant",
        "infested_stone", "infested_deepslate",
        "warped_nylium", "crimson_nylium", "nether_sprouts",
        "warped_roots", "crimson_roots", "weeping_vines", "weeping_vines_plant",
        "twisting_vines", "twisting_vines_plant",
        "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves",
        "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves",
        "azalea_leaves", "flowering_azalea_leaves", "pale_oak_leaves",
        "bush", "firefly_bush", "short_dry_grass", "tall_dry_grass", "leaf_litter",
        "large_amethyst_bud", "amethyst_cluster",
        "ancient_debris", "mangrove_roots", "muddy_mangrove_roots",
        "brown_mushroom", "red_mushroom", "brown_mushroom_block",
        "red_mushroom_block", "mushroom_stem",
        "crimson_fungus", "warped_fungus", "nether_wart_block", "warped_wart_block",
        "shroomlight",
        "suspicious_sand", "suspicious_gravel",
        "sugar_cane", "bamboo", "cactus", "lily_pad", "pumpkin", "melon",
        "sweet_berry_bush", "sea_pickle",
        "cobbled_deepslate", "infested_cobblestone"
    );

    // Built once, on the first override.
    private static volatile Set<class_2248> natural;

    // Set from outside Xray: hides the natural blocks while the module itself may be off.
    private static volatile boolean override;

    /** True while the module is enabled. */
    private static volatile boolean active;
    /**
     * Set by the constructor. shows() reads it whenever active is true, and only onEnable sets
     * active, so it is assigned by then; setOverride checks it for null itself.
     */
    private static Xray instance;

    /**
     * onChange rebuilds the renderer as soon as the list is edited; shows() reads the list for
     * every state it is asked about.
     */
    public final BlockListSetting blocks = add(
        new BlockListSetting("Blocks", "Blocks that stay visible", DEFAULT)
            .onChange(this::rebuild)
    );

    public Xray() {
        super("Xray", "See ores and storage through the ground", Category.RENDER);
        instance = this;
    }

    // Smart-cull flag to restore when the module turns off.
    private boolean savedSmartCull = true;

    /** True while the module is on or the override is set. */
    public static boolean active() {
        // The override alone makes this true even with the module off, so callers must still ask
        // shows(), which picks the mode by active.
        return active || override;
    }

    /**
     * True for a block that should stay visible: with the module on, only listed blocks;
     * under the override alone, everything but the natural blocks.
     */
    public static boolean shows(class_2680 state) {
        // The module being on takes precedence; the override and the natural set are ignored
        // entirely.
        if (active) return instance.blocks.contains(state.method_26204());
        // Reads the volatile field once, so the null check and the lookup use the same set.
        Set<class_2248> n = natural;
        // With no set built, every block is hidden. Under the override the set is always built
        // first, so stone, listed in NATURAL, is hidden while a chest, neither listed nor matched
        // by a suffix, stays visible.
        return n != null && !n.contains(state.method_26204());
    }

    /**
     * Turns the natural-block hiding on or off without enabling the module. Rebuilds the
     * renderer only when the value changes and the module is off.
     */
    public static void setOverride(boolean value) {
        // An unchanged value returns at once, with no set building and no rebuild.
        if (override == value) return;
        // Built only on the first true value and never cleared, so later toggles reuse the same
        // set.
        if (value && natural == null) {
            // The listed ids, plus ores, unstripped logs and stems, corals and leaves.
            Set<class_2248> s = new HashSet<>();
            for (String id : NATURAL) {
                class_2960 key = class_2960.method_60656(id);
                class_7923.field_41175.method_17966(key).ifPresent(s::add);
            }
            // Second pass over every registry entry by name: deepslate_diamond_ore matches _ore,
            // oak_log matches but stripped_oak_log is excluded, crimson_stem matches but
            // stripped_crimson_stem is excluded; the last test checks the default state against
            // the class_3481.field_20339 tag.
            for (class_2248 b : class_7923.field_41175) {
                String n = class_7923.field_41175.method_10221(b).method_12832();
                if (n.endsWith("_ore") || (n.endsWith("_log") && !n.startsWith("stripped_"))
                    || (n.endsWith("_stem") && !n.startsWith("stripped_"))
                    || n.endsWith("_coral") || n.endsWith("_coral_block")
                    || n.endsWith("_coral_fan") || n.endsWith("_coral_wall_fan")
                    || b.method_9564().method_26164(class_3481.field_20339))
                    s.add(b);
            }
            // Assigned only once filled, so shows() never sees a partial set, and before override
            // is set on the next line.
            natural = s;
        }
        override = value;
        // While the module is on, its own list decides visibility, so an override change alters
        // nothing on screen and no rebuild is needed.
        if (!active && instance != null) instance.rebuild();
    }

    @Override
    protected void onEnable() {
        // Remember the smart-cull flag (also kept on while free look holds it) and turn it off.
        savedSmartCull = mc.field_1730 || FreeLook.holdingCull();
        mc.field_1730 = false;
        // Set before rebuild() so shows() already answers from the list while geometry is rebuilt.
        active = true;
        rebuild();
    }

    @Override
    protected void onDisable() {
        // Restores the flag saved in onEnable before clearing active and rebuilding.
        mc.field_1730 = savedSmartCull;
        active = false;
        rebuild();
    }

    private void rebuild() {
        // Without field_1769 or mc.field_1687 there is nothing to rebuild, so the call is skipped.
        if (mc.field_1769 != null && mc.field_1687 != null) {
            mc.field_1769.method_3279();
        }
    }

    /** Keeps smart culling off in a new world while the module is on. */
    @Override
    public void onJoinWorld() {
        hideCullingForNewWorld();
    }

    @Override
    public void onDimensionChange() {
        hideCullingForNewWorld();
    }

    private void hideCullingForNewWorld() {
        // Acts only while the module is on and mc.field_1687 is set; with the module off the flag
        // is left as it is.
        if (active && mc.field_1687 != null) mc.field_1730 = false;
    }

    static Xray get() {
        // Looks the module up through Modules instead of returning the static instance field.
        return Modules.get(Xray.class);
    }
}
