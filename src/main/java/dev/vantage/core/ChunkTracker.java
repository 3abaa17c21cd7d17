/*
 * Sorts chunks into new and old sets per dimension from fluid observations. onBlock marks a chunk
 * new when a flowing fluid block has fluid on any neighbour other than the one below, unless the
 * chunk is already old. onChunkData marks a chunk old when any section holds flowing fluid, unless
 * it is already in either set. Sets are looked up by the current world's dimension id and created
 * on first access; version increases on every change so callers can notice updates by comparing
 * one int.
 */
package dev.vantage.core;

import dev.vantage.core.util.Dims;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_638;

/**
 * Per-dimension chunk sets keyed by flowing fluid: a chunk where a fed flowing block updates is new,
 * one that already holds flowing fluid when its data arrives is old.
 */
public final class ChunkTracker {
    /**
     * Values are sets of packed chunk coordinates.
     */
    private static final Map<String, Set<Long>> NEW = new HashMap<>(), OLD = new HashMap<>();
    private static int version;

    public static int version() { return version; }

    public static String dim() { return Dims.id(class_310.method_1551().field_1687); }

    /**
     * Even a read query creates an empty set for an unseen dimension.
     */
    public static Set<Long> newChunks() { return NEW.computeIfAbsent(dim(), k -> new HashSet<>()); }
    public static Set<Long> oldChunks() { return OLD.computeIfAbsent(dim(), k -> new HashSet<>()); }

    public static boolean isNew(int cx, int cz) { return newChunks().contains(class_1923.method_8331(cx, cz)); }
    public static boolean isOld(int cx, int cz) { return oldChunks().contains(class_1923.method_8331(cx, cz)); }

    public static void onBlock(class_2338 pos, class_2680 state) {
        class_3610 fluid = state.method_26227();
        if (fluid.method_15769() || fluid.method_15771()) return; // source blocks and empties aren't flow
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        boolean fed = false; // flow counts only with fluid above or beside it
        for (class_2350 dir : class_2350.values())
            if (dir != class_2350.field_11033 && !level.method_8316(pos.method_10093(dir)).method_15769()) { fed = true; break; }
        if (!fed) return;
        // Arithmetic shift keeps negatives right: -1 >> 4 is -1, -17 >> 4 is -2.
        long key = class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
        // Old wins, so a chunk once old never becomes new.
        if (oldChunks().contains(key)) return;
        // version moves only when the key was not already present.
        if (newChunks().add(key)) version++;
    }

    public static void onChunkData(class_2818 chunk) {
        long key = chunk.method_12004().method_8324();
        // Classified chunks are never rescanned.
        if (newChunks().contains(key) || oldChunks().contains(key)) return;
        for (class_2826 sec : chunk.method_12006()) {
            // Skips sections for which method_38292 holds or whose state container has no flowing
            // state.
            if (sec.method_38292() || !sec.method_12265().method_19526(ChunkTracker::flowing)) continue;
            for (int i = 0; i < 4096; i++)
                if (flowing(sec.method_12254(i & 15, i >> 8, i >> 4 & 15))) { oldChunks().add(key); version++; return; }
        }
    }

    private static boolean flowing(class_2680 state) {
        class_3610 fluid = state.method_26227();
        return !fluid.method_15769() && !fluid.method_15771();
    }

    /**
     * Bumping version lets observers see the reset.
     */
    public static void clearAll() { NEW.clear(); OLD.clear(); version++; }

    private ChunkTracker() {}
}
