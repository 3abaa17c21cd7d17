package dev.vantage.core;

import dev.vantage.core.log.DataLogs;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregate statistics about the section, light and block-entity data the server
 * sends with each chunk, written periodically to the per-server probe log.
 */
public final class LeakProbe {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** One aggregate line every half minute, not a stream. */
    private static final long EVERY_MS = 30_000;
    /** Chunks arriving within this many ms of the last sampled one are skipped. */
    private static final long GAP_MS = 10;

    private static long chunks, skipped, sections, global, ghostSections, deepSections, deepOneBlock, deepAir, deepCells;
    private static long lightSections, litCells, skyZero;
    private static long entries, dropped, storageEntries, deepEntries;
    /** Lit cells at each light level: the structure behind the litCells total. */
    private static final long[] LEVELS = new long[16];
    /** Ghost-state frequency: palette states the server listed that the section's
     *  data never uses. */
    private static final Map<String, Integer> GHOSTS = new HashMap<>();
    /** Sections by y band, every section against the single-block subset. */
    private static final long[] BAND_ALL = new long[4];
    private static final long[] BAND_ONE = new long[4];
    /** What the single-block sections were made of. */
    private static final Map<String, Integer> FILL = new HashMap<>();
    private static long last;
    private static long lastWrite;

    public static void onChunk(net.minecraft.class_2672 packet, net.minecraft.class_2818 chunk) {
        long now = System.currentTimeMillis();
        if (now - last < GAP_MS) {
            skipped++;
            return;
        }
        last = now;
        chunks++;

        net.minecraft.class_638 level = net.minecraft.class_310.method_1551().field_1687;
        net.minecraft.class_2826[] chunkSections = chunk.method_12006();
        for (int i = 0; i < chunkSections.length; i++) {
            net.minecraft.class_2826 section = chunkSections[i];
            // empty sections carry no data
            if (section.method_38292()) continue;
            sections++;

            net.minecraft.class_2841<net.minecraft.class_2680> states = section.method_12265();
            int y = level.method_31604(i) << 4;

            // the states the data actually uses, and how many cells are air
            java.util.Set<net.minecraft.class_2680> inArray = new java.util.HashSet<>();
            long[] air = new long[1];
            states.method_21732((st, n) -> {
                inArray.add(st);
                if (st.method_26215()) air[0] += n;
            });
            if (y < 0) {
                deepSections++;
                deepCells += 4096;
                deepAir += air[0];
                if (inArray.size() == 1) deepOneBlock++;
            }
            int band = y < 0 ? 0 : y < 32 ? 1 : y < 64 ? 2 : 3;
            BAND_ALL[band]++;
            if (inArray.size() == 1) {
                BAND_ONE[band]++;
                FILL.merge(net.minecraft.class_7923.field_41175.method_10221(
                    inArray.iterator().next().method_26204()).method_12832(), 1, Integer::sum);
            }
            // a container that answers true for a predicate that is always false
            // has no listed palette to compare against
            if (states.method_19526(st -> false)) {
                global++;
                continue;
            }
            // palette states that are not air and never appear in the data
            List<net.minecraft.class_2680> listed = new ArrayList<>();
            states.method_19526(st -> { listed.add(st); return false; });
            boolean ghost = false;
            for (net.minecraft.class_2680 st : listed) {
                if (!inArray.contains(st) && !st.method_26215()) {
                    ghost = true;
                    GHOSTS.merge(net.minecraft.class_7923.field_41175.method_10221(st.method_26204()).method_12832(), 1, Integer::sum);
                }
            }
            if (ghost) ghostSections++;
        }

        net.minecraft.class_6606 light = packet.method_38599();
        java.util.BitSet mask = light.method_38608();
        List<byte[]> arrays = light.method_38610();
        for (int i = mask.nextSetBit(0), n = 0; i >= 0 && n < arrays.size(); i = mask.nextSetBit(i + 1), n++) {
            // light sections start one section below the chunk's first section
            int idx = i - 1;
            lightSections++;
            if (idx < 0 || idx >= chunkSections.length) continue;
            // copy so the packet keeps its own array
            net.minecraft.class_2804 lightData = new net.minecraft.class_2804(arrays.get(n).clone());
            net.minecraft.class_2826 section = chunkSections[idx];
            for (int yy = 0; yy < 16; yy++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int l = lightData.method_12139(x, yy, z);
                if (l == 0) continue;
                net.minecraft.class_2680 state = section.method_12254(x, yy, z);
                // count block light stored inside solid blocks that emit none
                if (state.method_26213() == 0 && state.method_26225() && state.method_26193() >= 15) {
                    litCells++;
                    LEVELS[l]++;
                }
            }
        }
        // sky light sections that arrive all zero
        java.util.BitSet sky = light.method_38601();
        List<byte[]> skies = light.method_38606();
        for (int i = sky.nextSetBit(0), n = 0; i >= 0 && n < skies.size(); i = sky.nextSetBit(i + 1), n++) {
            boolean zero = true;
            for (byte b : skies.get(n)) if (b != 0) { zero = false; break; }
            if (zero) skyZero++;
        }

        net.minecraft.class_6603.class_6605 accept = (pos, type, tag) -> {
            entries++;
            // block entities the chunk did not keep
            if (chunk.method_8321(pos) == null) dropped++;
            if (pos.method_10264() < 0) deepEntries++;
            String id = String.valueOf(net.minecraft.class_7923.field_41181.method_10221(type));
            if (id.contains("chest") || id.contains("barrel") || id.contains("shulker")) storageEntries++;
        };
        packet.method_38598().method_38587(packet.method_11523(), packet.method_11524()).accept(accept);
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        if (now - lastWrite < EVERY_MS || chunks == 0) return;
        lastWrite = now;

        // the most frequent ghost states
        List<Map.Entry<String, Integer>> top = new ArrayList<>(GHOSTS.entrySet());
        top.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder ghosts = new StringBuilder();
        for (int i = 0; i < Math.min(12, top.size()); i++)
            ghosts.append(top.get(i).getKey()).append('=').append(top.get(i).getValue()).append(' ');

        // which light levels carried cells
        StringBuilder lv = new StringBuilder();
        for (int i = 1; i < 16; i++)
            if (LEVELS[i] > 0) lv.append('L').append(i).append('=').append(LEVELS[i]).append(' ');

        String line = TIME.format(LocalTime.now()) + ' ' + ChunkTracker.dim() + " chunks=" + chunks
            + " skipped=" + skipped
            + " sections=" + sections + " global=" + global + " ghostSections=" + ghostSections
            + " fakeOres=" + dev.vantage.core.FakeOres.detected()
            + " lit=" + litCells + " lightSections=" + lightSections + " skyZero=" + skyZero
            + " entities=" + entries + " storage=" + storageEntries + " dropped=" + dropped
            + " entitiesBelow0=" + deepEntries
            + " deepSections=" + deepSections
            + " deepOneBlock=" + deepOneBlock
            + " deepAirPct=" + (deepCells == 0 ? 0L : deepAir * 100L / deepCells)
            + " oneBlock<0=" + BAND_ONE[0] + '/' + BAND_ALL[0]
            + " 0-31=" + BAND_ONE[1] + '/' + BAND_ALL[1]
            + " 32-63=" + BAND_ONE[2] + '/' + BAND_ALL[2]
            + " 64+=" + BAND_ONE[3] + '/' + BAND_ALL[3]
            + " fill" + FILL
            + " levels[" + lv.toString().trim() + ']'
            + " ghosts[" + ghosts.toString().trim() + ']';
        DataLogs.appendServer("leaks", "-probe.log", line);
        // each line covers only its own window
        deepCells = deepAir = deepOneBlock = deepSections = 0;
        ghostSections = global = sections = skipped = 0;
        chunks = 0;
        deepEntries = storageEntries = dropped = entries = skyZero = litCells = lightSections = 0;
        java.util.Arrays.fill(LEVELS, 0);
        GHOSTS.clear();
        FILL.clear();
        java.util.Arrays.fill(BAND_ALL, 0);
        java.util.Arrays.fill(BAND_ONE, 0);
    }

    private LeakProbe() {}
}
