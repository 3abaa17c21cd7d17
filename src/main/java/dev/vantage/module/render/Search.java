package dev.vantage.module.render;

import dev.vantage.core.Category;
import dev.vantage.core.FakeOres;
import dev.vantage.core.Module;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.render.R3;
import dev.vantage.setting.BlockListSetting;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;

/**
 * Pick the blocks you want; they're highlighted everywhere loaded chunks reach.
 *
 *  - chunk scanning is queued through Chunks, and each 16^3 section's block palette is
 *    checked first, so a section with no matching block in its palette is skipped
 *    without reading one block;
 *  - the filtered-nearest result is recomputed on a timer and cached, never per frame.
 *
 * Subclasses reuse the whole pipeline with their own default list and filters.
 */
public class Search extends Module {
    public final BlockListSetting blocks;

    public final ModeSetting colorMode = add(new ModeSetting("Color mode", "Block's own map colour or one colour", "Block", "Block", "Custom"));
    public final ColorSetting color = add(new ColorSetting("Color", "Custom colour", 0xFF78A8A8))
            .visibleIf(() -> colorMode.is("Custom"));
    public final ModeSetting mode = add(new ModeSetting("Mode", "How to draw", "Both", "Outline", "Fill", "Both"));
    public final BoolSetting tracers = add(new BoolSetting("Tracers", "Lines from the crosshair", false));
    public final NumberSetting max = add(new NumberSetting("Max boxes", "Nearest ones only", 400, 50, 3000, 50));
    public final NumberSetting range = add(new NumberSetting("Range", "Max distance in blocks (0 = all loaded)", 0, 0, 512, 16));

    // chunk key -> block positions found in that chunk, kept per chunk so updates are cheap
    private final Map<Long, List<class_2338>> found = new HashMap<>();
    protected List<class_2338> nearest = List.of();

    private boolean strict;
    private int timer;
    private long lastPc = Long.MIN_VALUE;

    private final R3.OutlineCache outlines = new R3.OutlineCache();

    public Search() {
        this("Search", "Highlight chosen blocks anywhere in loaded chunks",
                List.of("diamond_ore", "deepslate_diamond_ore", "ancient_debris", "spawner", "end_portal_frame"));
    }

    protected Search(String name, String description, List<String> defaults) {
        this(name, description, defaults, Category.RENDER);
    }

    /** Lets a subclass pick its own category. */
    protected Search(String name, String description, List<String> defaults, Category category) {
        super(name, description, category);
        blocks = new BlockListSetting("Blocks", "What to highlight", defaults).onChange(this::rescanAll);
        settings.add(0, blocks);
    }

    @Override
    public String info() {
        int n = 0;
        for (List<class_2338> l : found.values()) n += l.size();
        return String.valueOf(n);
    }

    @Override protected void onEnable() { rescanAll(); }
    @Override protected void onDisable() { found.clear(); nearest = List.of(); }
    @Override public void onLeaveWorld() { forgetWorld(); }
    @Override public void onDimensionChange() { forgetWorld(); }

    /** The world is gone. Drop everything tied to it. */
    protected void forgetWorld() { onDisable(); }

    /** Forget and rescan everything near the player from scratch (list changed, or certainty flipped). */
    protected void rescanAll() {
        found.clear();
        Chunks.cancel(this);
        if (!on() || mc.field_1687 == null || mc.field_1724 == null) return;
        int r = scanChunks();
        class_1923 pc = mc.field_1724.method_31476();
        // close-in chunks first, so matches appear next to you before the far rings do
        var order = new ArrayList<long[]>();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                order.add(new long[]{ class_1923.method_8331(pc.field_9181 + x, pc.field_9180 + z), x * x + z * z });
        order.sort(java.util.Comparator.comparingLong(a -> a[1]));
        for (long[] o : order) enqueue(o[0]);
    }

    /** chunk radius to scan: view distance plus one */
    protected int scanChunks() {
        return mc.field_1690.method_38521() + 1;
    }

    private void enqueue(long key) {
        int cx = class_1923.method_8325(key), cz = class_1923.method_8332(key);
        if (Chunks.generation(cx, cz) < 1) return; // chunk not loaded
        Chunks.submit(this, "scan", cx, cz, budget -> {
            if (mc.field_1687 == null || mc.field_1724 == null) return true;
            class_1923 me = mc.field_1724.method_31476();
            if (Math.max(Math.abs(cx - me.field_9181), Math.abs(cz - me.field_9180)) > scanChunks()) return true; // drifted out of range
            var loaded = mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false);
            if (loaded instanceof class_2818 c) scan(c);
            return true;
        });
    }

    @Override
    public void onChunkData(class_2818 chunk) {
        enqueue(chunk.method_12004().method_8324());
    }

    @Override
    public void onChunkUnload(int cx, int cz) {
        found.remove(class_1923.method_8331(cx, cz));
    }

    @Override
    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        long key = class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
        List<class_2338> l = found.get(key);
        boolean want = blocks.contains(state.method_26204());
        if (want) {
            if (l == null) found.put(key, l = new ArrayList<>());
            if (!l.contains(pos)) l.add(pos.method_10062());
        } else if (l != null) l.remove(pos);
    }

    @Override
    public void onTick() {
        if (FakeOres.detected() != strict) { strict = FakeOres.detected(); rescanAll(); }
        int pcx = mc.field_1724.method_31476().field_9181, pcz = mc.field_1724.method_31476().field_9180;
        // on entering a new chunk, rescan when the scan radius is smaller than the view distance
        int reach = scanChunks();
        long pcKey = class_1923.method_8331(pcx, pcz);
        if (pcKey != lastPc) {
            lastPc = pcKey;
            if (reach < mc.field_1690.method_38521() + 1) rescanAll();
        }

        // recompute the filtered nearest list on a timer, never per frame
        if (--timer > 0) return;
        timer = 10;
        List<class_2338> all = new ArrayList<>();
        for (List<class_2338> l : found.values()) all.addAll(l);
        class_2338 eye = mc.field_1724.method_24515();
        double range = this.range.get().doubleValue();
        if (range > 0) {
            double r2 = range * range;
            all.removeIf(p -> p.method_10262(eye) > r2);
        }
        all = filter(all);
        if (all.size() > max.i()) {
            all.sort(java.util.Comparator.comparingDouble(p -> p.method_10262(eye)));
            all = new ArrayList<>(all.subList(0, max.i()));
        }
        nearest = all;
    }

    /** subclass hook: default is no extra filtering */
    protected List<class_2338> filter(List<class_2338> all) { return all; }

    private void scan(class_2818 chunk) {
        Set<class_2248> want = blocks.blocks();
        List<class_2338> out = new ArrayList<>();
        if (!want.isEmpty()) {
            class_2826[] secs = chunk.method_12006();
            int bx = chunk.method_12004().method_8326(), bz = chunk.method_12004().method_8328();
            for (int si = 0; si < secs.length; si++) {
                class_2826 s = secs[si];
                if (s.method_38292()) continue;
                FakeOres.look(s); // before the palette-match test below
                // palette match: if none of the wanted blocks is IN this section, skip 4096 reads
                if (!s.method_12265().method_19526(st -> want.contains(st.method_26204()))) continue;
                int by = mc.field_1687.method_31604(si) << 4;
                for (int i = 0; i < 4096; i++) {
                    int x = i & 15, y = i >> 8, z = (i >> 4) & 15;
                    if (want.contains(s.method_12254(x, y, z).method_26204()))
                        out.add(new class_2338(bx + x, by + y, bz + z));
                }
            }
        }
        // when fake ores are detected, keep only blocks FakeOres reports as exposed
        if (FakeOres.detected()) out.removeIf(p -> !FakeOres.exposed(p));
        if (out.isEmpty()) found.remove(chunk.method_12004().method_8324());
        else found.put(chunk.method_12004().method_8324(), out);
    }

    @Override
    public void onRender3D(R3 r) {
        // group by colour so everything of one colour renders as one outline set
        Map<Integer, List<class_2338>> byColor = new LinkedHashMap<>();
        for (class_2338 p : nearest)
            byColor.computeIfAbsent(colorOf(p, mc.field_1687.method_8320(p)), k -> new ArrayList<>()).add(p);
        for (var e : byColor.entrySet()) {
            int c = e.getKey();
            // outline geometry cached per (block set, colour)
            r.outline(outlines.get(c, e.getValue()), c, 1.5f, true, mode.is("Outline") ? 0 : 45, !mode.is("Fill"));
            if (tracers.on())
                for (class_2338 p : e.getValue()) r.tracer(new class_238(p).method_1005(), c, 1.1f);
        }
        outlines.endFrame();
    }

    /** subclass hook: a found block's colour */
    protected int colorOf(class_2338 p, class_2680 s) {
        if (colorMode.is("Custom")) return color.argb();
        int c = 0xFF000000 | s.method_26205(mc.field_1687, p).field_16011;
        return (c & 0xFFFFFF) == 0 ? 0xFFD3DCD4 : c; // void/none-coloured blocks
    }
}
