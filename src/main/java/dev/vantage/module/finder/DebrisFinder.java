/*
 * Finds ancient debris through the inherited arrow finder and adds a palette search. Each arriving
 * or already loaded chunk is scanned for sections whose palette includes debris while the counted
 * debris is zero, and those section Y values are stored per chunk key. That map is emptied when
 * fake ores are detected, on world forget and on enable, and trimmed on chunk unload. Each tick
 * toasts nearest blocks not within six blocks of an earlier toast, rendering outlines the stored
 * sections, and a HUD panel reports both counts with a status line.
 */
package dev.vantage.module.finder;

import dev.vantage.core.FakeOres;
import dev.vantage.core.Toasts;
import dev.vantage.core.Ui;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;

/** ArrowFinder for ancient debris. It also outlines chunk sections whose
 *  palette lists debris while holding none, shows a panel with both counts,
 *  and toasts each newly found debris block. */
public class DebrisFinder extends ArrowFinder {
    private static final int AREA_COLOR = 0xFFE8B060, BLOCK_COLOR = 0xFF62D6B0;
    public final BoolSetting areas = add(new BoolSetting("Likely areas",
            "Outline sections whose palette lists debris with none visible", true));
    public final BoolSetting panel = add(new BoolSetting("Panel", "Areas and blocks count on the left", true));
    /** Chunk key -> section Y coordinates whose palette lists debris but
     *  that hold none. */
    private final Map<Long, List<Integer>> sections = new HashMap<>();
    /**
     * Positions already announced by a toast; cleared only on enable or world forget, so later
     * finds near them stay quiet.
     */
    private final List<class_2338> toasted = new ArrayList<>();

    public DebrisFinder() {
        super("Debris Finder", "Arrow + highlight to ancient debris in loaded chunks", List.of("ancient_debris"),
                "Ancient debris", "DEBRIS", "debris", "debris", 6, BLOCK_COLOR);
        range.set(128.0);
        // The 257 by 83 panel shows only while the Panel setting is on; the status line takes the
        // first true case, so a fake-ore server outranks any counts.
        hudPanel("debris", "Debris panel", "Bottom Left").overScreens().when(panel::on).size(wh -> { wh[0] = 257; wh[1] = 83; }).draw((g, x, y, w, h) -> {
            int areaN = areaCount(), blockN = blockCount();
            Ui.rr(g, x, y, w, h, 7, Ui.GLASS, Ui.BORDER);
            Ui.text(g, "ANCIENT DEBRIS", x + 10, y + 8, 0xFFE8ECF4, 1.05f, false);
            Ui.hline(g, x + 10, y + 26, w - 20, 0x24FFFFFF);
            Ui.text(g, "Areas " + areaN, x + 10, y + 33, 0xFFE5C05C, 0.95f, false);
            Ui.right(g, "Blocks " + blockN, x + w - 10, y + 33, BLOCK_COLOR, 0.95f, false);
            String msg = FakeOres.detected() ? "Server fakes ores, exposed debris only"
                    : areaN > 0 ? "Possible debris in outlined areas"
                    : blockN > 0 ? "Debris in view, follow the arrow"
                    : "No palette search areas nearby";
            Ui.text(g, msg, x + 10, y + 57, 0xFFA3ACBE, 0.92f, false);
        });
    }

    /**
     * Counts sections, not chunks: one chunk with two listed sections adds 2.
     */
    public int areaCount() { int n = 0; for (List<Integer> l : sections.values()) n += l.size(); return n; }
    public int blockCount() { return nearest.size(); }
    /** Every known debris location as "cx sy cz" section keys. */
    public Set<String> knownSections() {
        // The TreeSet sorts and deduplicates, so several debris blocks in one section give a
        // single key.
        Set<String> out = new TreeSet<>();
        sections.forEach((k, l) -> { for (int y : l) out.add(class_1923.method_8325(k) + " " + y + " " + class_1923.method_8332(k)); });
        // Shifting right by 4 turns block coordinates into section coordinates, rounding down, so
        // x = -1 gives section -1 and x = 17 gives 1.
        for (class_2338 p : nearest) out.add((p.method_10263() >> 4) + " " + (p.method_10264() >> 4) + " " + (p.method_10260() >> 4));
        return out;
    }

    @Override
    public void onChunkData(class_2818 chunk) { scanAreas(chunk); super.onChunkData(chunk); }

    private void scanAreas(class_2818 chunk) {
        if (FakeOres.detected()) { sections.clear(); return; }
        List<Integer> found = new ArrayList<>();
        class_2826[] secs = chunk.method_12006();
        for (int i = 0; i < secs.length; i++) {
            class_2826 s = secs[i];
            if (s.method_38292()) continue;
            // a palette that matches even an always-false test lists no real
            // states, so it says nothing about debris
            if (!s.method_12265().method_19526(st -> false)
                    && s.method_12265().method_19526(st -> st.method_27852(class_2246.field_22109))) {
                // A one-element array lets the lambda add to the total; only the callback's counts
                // matter, so a palette entry with no placed blocks adds nothing.
                int[] blocks = {0};
                s.method_12265().method_21732((state, count) -> { if (state.method_27852(class_2246.field_22109)) blocks[0] += count; });
                // Keeps a section only when its palette names debris yet none is placed in it.
                if (blocks[0] == 0) found.add(mc.field_1687.method_31604(i));
            }
        }
        long key = chunk.method_12004().method_8324();
        // Putting or removing replaces the chunk's earlier result, so a rescan leaves no stale
        // sections behind.
        if (found.isEmpty()) sections.remove(key); else sections.put(key, found);
    }

    @Override
    public void onChunkUnload(int cx, int cz) { super.onChunkUnload(cx, cz); sections.remove(class_1923.method_8331(cx, cz)); }

    @Override
    protected void forgetWorld() { super.forgetWorld(); sections.clear(); toasted.clear(); }

    @Override
    protected void onEnable() {
        super.onEnable(); sections.clear(); toasted.clear();
        // section hits otherwise only come from arriving chunks, so scan the
        // chunks already loaded around the player
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // Covers the view distance plus one chunk on each side; with a view distance of 8, r is 9
        // and 19 by 19 chunks are checked.
        int r = mc.field_1690.method_38521() + 1;
        class_1923 pc = mc.field_1724.method_31476();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++)
            if (mc.field_1687.method_2935().method_2857(pc.field_9181 + x, pc.field_9180 + z, class_2806.field_12803, false) instanceof class_2818 c)
                scanAreas(c);
    }

    @Override
    public void onTick() {
        super.onTick();
        // palette areas mean nothing once the server fakes ores
        if (FakeOres.detected()) sections.clear();
        for (class_2338 p : nearest) {
            boolean known = false;
            // A squared distance under 36 means closer than 6 blocks; a block 5 away from a
            // toasted one gives 25 and is skipped.
            for (class_2338 t : toasted) if (t.method_10262(p) < 36) { known = true; break; }
            if (known) continue;
            toasted.add(p); // blocks within 6 of a toasted spot are not toasted again
            Toasts.ok("Ancient Debris Finder", "Ancient debris found at " + p.method_10263() + ", " + p.method_10264() + ", " + p.method_10260());
        }
    }

    @Override
    public void onRender3D(R3 r) {
        super.onRender3D(r);
        if (!areas.on()) return;
        sections.forEach((key, list) -> {
            // Chunk coordinates become block coordinates; chunk 3 with section -2 draws a box from
            // x 48 to 64 and y -32 to -16.
            int cx = class_1923.method_8325(key) << 4, cz = class_1923.method_8332(key) << 4;
            for (int sy : list)
                EspStyle.box(r, new class_238(cx, sy << 4, cz, cx + 16, (sy << 4) + 16, cz + 16), AREA_COLOR, true);
        });
    }
}
