/*
 * Block ESP, built on Search's pipeline, with per-block colours and switches kept in a
 * BlockColorSetting. filter drops positions whose block is switched off, and colorOf lets a picked
 * colour override the inherited colour mode. Both look blocks up through id, which turns a block
 * state into the same key the block list and the picker use.
 */
package dev.vantage.module.render;

import dev.vantage.setting.BlockColorSetting;

import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Block ESP: Search's pipeline for blocks you pick, drawn through walls, with a colour
 * and an on/off switch per block set from the block picker.
 */
public class BlockEsp extends Search {

    /**
     * Registered through add and handed to the block list in the constructor, so the picker and
     * this module share one colour and on/off store.
     */
    public final BlockColorSetting colors = add(new BlockColorSetting());

    /**
     * Exact ids for the Storage preset; any id ending in shulker_box also matches.
     */
    private static final Set<String> STORAGE = Set.of("chest", "trapped_chest", "ender_chest", "barrel");

    public BlockEsp() {
        super("Block ESP", "Highlight the blocks you pick through walls", List.of("obsidian"));
        // Each preset is a test on the short id: "Ores" takes anything ending in _ore plus
        // ancient_debris.
        blocks.withColors(colors)
                .preset("Ores", id -> id.endsWith("_ore") || id.equals("ancient_debris"))
                .preset("Storage", id -> STORAGE.contains(id) || id.endsWith("shulker_box"));
    }

    /** Blocks switched off in the picker stay listed but are not drawn. */
    @Override
    protected List<class_2338> filter(List<class_2338> all) {
        // With nothing switched off there is nothing to drop, so no block state is looked up.
        // Otherwise the passed list itself is shortened in place and returned.
        if (colors.offSet().isEmpty()) return all;
        all.removeIf(p -> colors.off(id(mc.field_1687.method_8320(p))));
        return all;
    }

    /** A picked colour wins over the colour mode. */
    @Override
    protected int colorOf(class_2338 p, class_2680 s) {
        // 0 stands for no picked colour; with no colours stored at all the lookup is skipped.
        int c = colors.get().isEmpty() ? 0 : colors.colorOr0(id(s));
        // Example: a block picked red returns red, while an unpicked block, giving 0, falls back
        // to Search's colour.
        return c != 0 ? c : super.colorOf(p, s);
    }

    /** The id in the form the list holds it, the key the picker files colours under. */
    private String id(class_2680 s) {
        class_2960 id = class_7923.field_41175.method_10221(s.method_26204());
        // A block listed with its full id string is keyed by that string; otherwise the shorter
        // method_12832 form is used, so a colour is found however the list names the block.
        return blocks.get().contains(id.toString()) ? id.toString() : id.method_12832();
    }
}
