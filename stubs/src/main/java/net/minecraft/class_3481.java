// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Block tags, with their members among the stand-in's blocks. */
public class class_3481 {
    public static final class_6862<class_2248> field_15462 = new class_6862<>("saplings", "cherry_sapling", "mangrove_propagule", "azalea", "flowering_azalea");
    public static final class_6862<class_2248> field_15466 = new class_6862<>("sand", "sand");
    public static final class_6862<class_2248> field_15471 = new class_6862<>("planks", "oak_planks", "dark_oak_planks");
    public static final class_6862<class_2248> field_15475 = new class_6862<>("logs", "cherry_log", "cherry_wood");
    public static final class_6862<class_2248> field_15503 = new class_6862<>("leaves", "cherry_leaves");
    public static final class_6862<class_2248> field_20339 = new class_6862<>("flowers", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "chorus_flower", "spore_blossom");
    public static final class_6862<class_2248> field_20341 = new class_6862<>("crops");
    public static final class_6862<class_2248> field_23062 = new class_6862<>("gold_ores", "gold_ore", "deepslate_gold_ore");
    public static final class_6862<class_2248> field_28988 = new class_6862<>("iron_ores");
    public static final class_6862<class_2248> field_28989 = new class_6862<>("diamond_ores", "diamond_ore", "deepslate_diamond_ore");
    public static final class_6862<class_2248> field_28990 = new class_6862<>("redstone_ores", "redstone_ore", "deepslate_redstone_ore");
    public static final class_6862<class_2248> field_28991 = new class_6862<>("lapis_ores", "lapis_ore", "deepslate_lapis_ore");
    public static final class_6862<class_2248> field_28992 = new class_6862<>("stone_ore_replaceables", "stone", "granite", "diorite", "andesite");
    public static final class_6862<class_2248> field_28993 = new class_6862<>("deepslate_ore_replaceables", "deepslate", "tuff");
    public static final class_6862<class_2248> field_29193 = new class_6862<>("coal_ores", "coal_ore", "deepslate_coal_ore");
    public static final class_6862<class_2248> field_29194 = new class_6862<>("emerald_ores", "emerald_ore", "deepslate_emerald_ore");
    public static final class_6862<class_2248> field_29195 = new class_6862<>("copper_ores", "copper_ore", "deepslate_copper_ore");
    public static final class_6862<class_2248> field_33713 = new class_6862<>("mineable/axe", "oak_planks", "dark_oak_planks", "oak_fence", "dark_oak_fence", "chest", "trapped_chest", "cherry_log", "cherry_wood", "bamboo", "bamboo_sapling", "cocoa", "vine", "glow_lichen", "bee_nest", "brown_mushroom_block", "red_mushroom_block", "mushroom_stem", "pumpkin", "melon", "big_dripleaf");
    public static final class_6862<class_2248> field_33716 = new class_6862<>("mineable/shovel", "grass_block", "dirt", "podzol", "mycelium", "farmland", "rooted_dirt", "gravel", "sand", "snow", "soul_soil");
    public static final class_6862<class_2248> field_39104 = new class_6862<>("snow_layer_cannot_survive_on", "ice");
    public static final class_6862<class_2248> field_39105 = new class_6862<>("snow_layer_can_survive_on", "honey_block");
    public static final class_6862<class_2248> field_41282 = new class_6862<>("all_signs");
}
