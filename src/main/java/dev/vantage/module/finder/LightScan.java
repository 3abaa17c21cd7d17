package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.LeakLog;
import dev.vantage.core.ScanBudget;
import dev.vantage.core.Toasts;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.util.Cooldown;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2672;
import net.minecraft.class_2676;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3562;
import net.minecraft.class_4076;
import net.minecraft.class_6606;

/**
 * Finds light the blocks can't explain: cells the block light data says are lit, while the
 * block in them is a full, opaque block that gives off no light itself. Below Y 0 it can also
 * draw the shell of every glow brighter than the sky light around it.
 */
public class LightScan extends dev.vantage.core.Module {
    private static final int COLOR = 0xFFF0C040;
    private static final int PER_TICK = 6;
    private static final long CONFIRM_MS = 3000;
    static final int MAX_TRIES = 100;

    public final NumberSetting minLight = add(new NumberSetting("Min light", "Ignore weaker mismatches. 4 skips hidden magma (level 3), which is all over the Nether", 4, 1, 15, 1));
    public final BoolSetting skipLava = add(new BoolSetting("Skip level 15", "Mostly hidden lava, unless you want beacons and lanterns too", false));
    public final BoolSetting toast = add(new BoolSetting("Toast", "Card for each new section", true));
    public final NumberSetting range = add(new NumberSetting("Range", "Draw finds this close", 128, 32, 512, 16));
    public final BoolSetting shell = add(new BoolSetting("Glow shell", "Below Y 0: every lit cell brighter than its sky light, drawn as the shell of the glow. Torches in a buried base show as a glowing bubble in the rock", false));
    public final NumberSetting shellMin = (NumberSetting) add(new NumberSetting("Shell min light", "Faintest glow the shell keeps", 5, 1, 15, 1)).visibleIf(shell::on);
    public final NumberSetting shellRange = (NumberSetting) add(new NumberSetting("Shell range", "Chunks around you the shell covers", 8, 2, 16, 1)).visibleIf(shell::on);

    /** {@code lining} is set when the brightest cell touches an amethyst block. */
    public record Find(class_2338 peak, int level, int cells, boolean lining) {
        /** Light levels and sizes that ordinary terrain tends to produce. */
        public boolean natural() {
            if (amethyst()) return false;
            return level == 7 && cells <= 2 || level == 15 && cells >= 12 || level < 4;
        }
        public boolean amethyst() {
            return lining && (level == 1 || level == 2 || level == 4 || level == 5);
        }
        public String what() { return amethyst() ? level == 5 ? "hidden amethyst cluster" : "hidden amethyst bud" : guess(level); }
    }
    private record Job(int cx, int cz, int sy, class_2804 light, int tries) {}
    private record Pending(Find find, long due) {}
    private final Map<Long, Find> finds = new HashMap<>();
    private final Map<Long, Pending> waiting = new HashMap<>();
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final ArrayDeque<Job> parked = new ArrayDeque<>();
    private final Cooldown toastGate = Cooldown.wall(3000);

    public LightScan() {
        super("Light Scan", "Hidden light sources, from light data the blocks can't explain", Category.FINDER);
        listen(PacketHandledEvent.class, e -> {
            if (e.packet instanceof class_2672 p) onLight(p.method_11523(), p.method_11524(), p.method_38599());
            else if (e.packet instanceof class_2676 p) onLight(p.method_11558(), p.method_11554(), p.method_38600());
        });
    }

    @Override public String info() { return String.valueOf(finds.size()); }
    public List<Find> finds() { return new ArrayList<>(finds.values()); }
    public int pending() { return jobs.size() + parked.size(); }

    /** Whether any neighbour of this cell is amethyst lining. */
    private boolean touchesLining(class_2338 p) {
        for (class_2350 d : class_2350.values()) {
            class_2680 n = mc.field_1687.method_8320(p.method_10093(d));
            if (n.method_27852(class_2246.field_27159) || n.method_27852(class_2246.field_27160)) return true;
        }
        return false;
    }

    static String guess(int level) {
        return switch (level) {
            case 15 -> "lava, lantern, beacon";
            case 14 -> "torch, end rod";
            case 13 -> "lit furnace";
            case 12, 11 -> "portal, candles";
            case 10 -> "soul torch, crying obsidian";
            case 9, 8 -> "redstone ore, candles";
            case 7 -> "ender chest, table, lichen";
            case 6, 5, 4, 3, 2 -> "amethyst, magma";
            default -> "faint source";
        };
    }

    public void onLight(int cx, int cz, class_6606 data) {
        if (mc.field_1687 == null) return;
        BitSet empty = data.method_38609();
        for (int i = empty.nextSetBit(0); i >= 0; i = empty.nextSetBit(i + 1)) {
            long key = class_4076.method_18685(cx, mc.field_1687.method_32891() - 1 + i, cz);
            finds.remove(key);
            waiting.remove(key);
        }
        BitSet mask = data.method_38608();
        List<byte[]> arrays = data.method_38610();
        int n = 0;
        for (int i = mask.nextSetBit(0); i >= 0 && n < arrays.size(); i = mask.nextSetBit(i + 1), n++)
            jobs.add(new Job(cx, cz, mc.field_1687.method_32891() - 1 + i, new class_2804(arrays.get(n).clone()), 0));
    }

    /** @return false if the chunk isn't loaded yet, so the job should be tried again later. */
    private boolean scan(Job j) {
        if (!(mc.field_1687.method_2935().method_2857(j.cx(), j.cz(), class_2806.field_12803, false) instanceof class_2818 chunk)) return false;
        int idx = mc.field_1687.method_31603(j.sy());
        if (idx < 0 || idx >= chunk.method_12006().length) return true;
        class_2826 sec = chunk.method_12006()[idx];
        long key = class_4076.method_18685(j.cx(), j.sy(), j.cz());
        int peak = 0, cells = 0, px = 0, py = 0, pz = 0;
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    int l = j.light().method_12139(x, y, z);
                    if (l < minLight.i()) continue;
                    // lit, yet the block there emits nothing and blocks all light
                    class_2680 st = sec.method_12254(x, y, z);
                    if (st.method_26213() != 0 || !st.method_26225() || st.method_26193() < 15) continue;
                    cells++;
                    if (l > peak) { peak = l; px = x; py = y; pz = z; }
                }
        if (cells == 0 || skipLava.on() && peak == 15) {
            finds.remove(key);
            waiting.remove(key);
            return true;
        }
        class_2338 at = new class_2338((j.cx() << 4) + px, (j.sy() << 4) + py, (j.cz() << 4) + pz);
        waiting.put(key, new Pending(new Find(at, peak, cells, touchesLining(at)),
                System.currentTimeMillis() + CONFIRM_MS));
        return true;
    }

    private void confirm(long key, Find f) {
        class_2680 st = mc.field_1687.method_8320(f.peak());
        if (mc.field_1687.method_8314(class_1944.field_9282, f.peak()) == 0 || st.method_26213() != 0 || !st.method_26225()) {
            finds.remove(key);
            return;
        }
        boolean fresh = finds.put(key, f) == null;
        if (fresh) LeakLog.add("LIGHT", f.peak().method_10263(), f.peak().method_10264(), f.peak().method_10260(),
                "level " + f.level() + " cells " + f.cells() + (f.natural() ? " natural" : "") + (f.amethyst() ? " amethyst" : ""));
        if (fresh && toast.on() && !f.natural() && toastGate.tryUse()) {
            class_2338 at = f.peak();
            Toasts.ok("Light Scan", (f.amethyst() ? "Hidden amethyst" : "Light " + f.level() + " inside solid block") + " at " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
        }
    }

    @Override public void onTick() {
        if (mc.field_1687 != null && mc.field_1724 != null) tickShell();
        jobs.addAll(parked);
        parked.clear();
        for (int i = 0; i < PER_TICK && !jobs.isEmpty() && ScanBudget.go(i); i++) {
            long t0 = System.nanoTime();
            Job j = jobs.poll();
            if (!scan(j) && j.tries() < MAX_TRIES) parked.add(new Job(j.cx(), j.cz(), j.sy(), j.light(), j.tries() + 1));
            ScanBudget.spend(System.nanoTime() - t0);
        }
        long now = System.currentTimeMillis();
        var it = waiting.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (now < e.getValue().due()) continue;
            it.remove();
            confirm(e.getKey(), e.getValue().find());
        }
    }

    @Override protected void onEnable() {
        reset();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        class_3562 eng = mc.field_1687.method_22336().method_15562(class_1944.field_9282);
        int r = mc.field_1690.method_38521() + 1;
        class_1923 pc = mc.field_1724.method_31476();
        for (int x = pc.field_9181 - r; x <= pc.field_9181 + r; x++)
            for (int z = pc.field_9180 - r; z <= pc.field_9180 + r; z++) {
                if (mc.field_1687.method_2935().method_2857(x, z, class_2806.field_12803, false) == null) continue;
                for (int sy = mc.field_1687.method_32891(); sy <= mc.field_1687.method_31597(); sy++) {
                    class_2804 d = eng.method_15544(class_4076.method_18676(x, sy, z));
                    if (d != null && !d.method_12146()) jobs.add(new Job(x, z, sy, d.method_12144(), 0));
                }
            }
    }

    private void reset() {
        finds.clear();
        waiting.clear();
        jobs.clear();
        parked.clear();
        shellByChunk.clear();
        shellDraw = List.of();
        shellOrder = List.of();
    }

    @Override public void onDisable() { reset(); }
    @Override public void onLeaveWorld() { reset(); }
    @Override public void onDimensionChange() { reset(); }

    @Override public void onChunkUnload(int cx, int cz) {
        finds.keySet().removeIf(k -> class_4076.method_18686(k) == cx && class_4076.method_18690(k) == cz);
        waiting.keySet().removeIf(k -> class_4076.method_18686(k) == cx && class_4076.method_18690(k) == cz);
        parked.removeIf(j -> j.cx() == cx && j.cz() == cz);
    }

    @Override public void onRender3D(R3 r) {
        double max = range.get().doubleValue() * range.get().doubleValue();
        for (Find f : finds.values()) {
            class_243 mid = f.peak().method_46558();
            if (mid.method_1025(r.cam) > max) continue;
            int color = f.natural() ? (0x80 << 24) | (COLOR & 0x00FFFFFF) : COLOR;
            EspStyle.box(r, new class_238(f.peak()), color, true);
            r.label(mid.method_1031(0, 0.8, 0), "light " + f.level() + "  " + (f.natural() ? "probably " : "") + f.what(), f.amethyst() ? 0xFFC882FF : color);
        }
        drawShell(r);
    }

    // position, level, position, level ... one long[] per chunk
    private final Map<Long, int[]> shellLevel = new HashMap<>();
    private final Map<Long, long[]> shellByChunk = new HashMap<>();
    private List<long[]> shellDraw = List.of();
    private List<Long> shellOrder = List.of();
    private int shellCursor;
    private static final int SHELL_CHUNKS_PER_PASS = 16;
    private static final int SHELL_CAP = 60000;
    private static final int SHELL_DRAW = 2500;

    public int shellSize() { return shellDraw.size(); }

    public List<Long> shellCells() {
        List<Long> out = new ArrayList<>(shellDraw.size());
        for (long[] h : shellDraw) out.add(h[0]);
        return out;
    }

    private long[] collectShell(int cx, int cz) {
        class_3562 block = mc.field_1687.method_22336().method_15562(class_1944.field_9282);
        class_3562 sky = mc.field_1687.method_22336().method_15562(class_1944.field_9284);
        List<Long> out = new ArrayList<>();
        int min = shellMin.i();
        for (int sy = mc.field_1687.method_32891(); sy < 0; sy++) {
            class_2804 b = block.method_15544(class_4076.method_18676(cx, sy, cz));
            if (b == null || b.method_12146()) continue;
            class_2804 s = sky.method_15544(class_4076.method_18676(cx, sy, cz));
            for (int i = 0; i < 4096; i++) {
                int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
                int bl = b.method_12139(x, y, z);
                if (bl < min) continue;
                if (s != null && bl <= s.method_12139(x, y, z)) continue;
                out.add(class_2338.method_10064((cx << 4) + x, (sy << 4) + y, (cz << 4) + z));
                out.add((long) bl);
            }
        }
        long[] arr = new long[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    private static final int[][] SIX = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    /** The glow shell. Every connected blob whose brightest cell is only one or two above the
     *  floor is dropped; of the rest, the cells bordering a gap or a dropped cell are kept, up to
     *  {@code cap}, as {position, level} pairs. */
    static List<long[]> shellOf(Map<Long, Integer> map, int min, int cap) {
        Set<Long> drop = new HashSet<>();
        Set<Long> keep = new HashSet<>();
        for (var e : map.entrySet()) {
            int l = e.getValue();
            if (l == min + 1 || l == min + 2) {} else continue;
            if (drop.contains(e.getKey()) || keep.contains(e.getKey())) continue;
            long p = e.getKey();
            boolean peak = true;
            outer:
            for (int dx = -1; dx <= 1 && peak; dx++)
                for (int dy = -1; dy <= 1 && peak; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        Integer o = map.get(class_2338.method_10096(p, dx, dy, dz));
                        if (o != null && o > l) { peak = false; break outer; }
                    }
            if (!peak) continue;
            java.util.ArrayDeque<Long> q = new java.util.ArrayDeque<>();
            Set<Long> blob = new HashSet<>();
            q.add(p);
            blob.add(p);
            int top = l;
            while (!q.isEmpty()) {
                long c = q.poll();
                for (int[] d : SIX) {
                    long n = class_2338.method_10096(c, d[0], d[1], d[2]);
                    Integer o = map.get(n);
                    if (o != null && blob.add(n)) { q.add(n); top = Math.max(top, o); }
                }
            }
            if (top <= min + 2) drop.addAll(blob); else keep.addAll(blob);
        }
        List<long[]> shell = new ArrayList<>();
        for (var e : map.entrySet()) {
            if (drop.contains(e.getKey())) continue;
            boolean edge = false;
            for (int[] d : SIX) {
                long n = class_2338.method_10096(e.getKey(), d[0], d[1], d[2]);
                if (!map.containsKey(n) || drop.contains(n)) { edge = true; break; }
            }
            if (edge) {
                shell.add(new long[]{e.getKey(), e.getValue()});
                if (shell.size() >= cap) break;
            }
        }
        return shell;
    }

    private void tickShell() {
        if (!shell.on()) {
            if (!shellByChunk.isEmpty()) { shellByChunk.clear(); shellDraw = List.of(); }
            return;
        }
        long now = mc.field_1687.method_75260();
        if (now % 20 != 0 && !shellOrder.isEmpty() && shellCursor < shellOrder.size()) {
            for (int n = 0; n < 4 && shellCursor < shellOrder.size(); n++, shellCursor++) {
                long k = shellOrder.get(shellCursor);
                if (!mc.field_1687.method_2935().method_12123(class_1923.method_8325(k), class_1923.method_8332(k))) {
                    shellByChunk.remove(k);
                } else {
                    shellByChunk.put(k, collectShell(class_1923.method_8325(k), class_1923.method_8332(k)));
                }
            }
            return;
        }
        if (now % 20 != 0) return;

        // rebuild the shell every 20 ticks; in between, a few chunks are re-read each tick
        Map<Long, Integer> map = new HashMap<>();
        int total = 0;
        for (long[] arr : shellByChunk.values()) {
            for (int i = 0; i < arr.length; i += 2) {
                map.put(arr[i], (int) arr[i + 1]);
                if (++total >= SHELL_CAP) break;
            }
            if (total >= SHELL_CAP) break;
        }
        shellDraw = shellOf(map, shellMin.i(), 10000);

        int r = shellRange.i();
        class_1923 me = mc.field_1724.method_31476();
        List<Long> order = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                order.add(class_1923.method_8331(me.field_9181 + dx, me.field_9180 + dz));
        order.sort(Comparator.comparingInt(k -> {
            int dx = class_1923.method_8325(k) - me.field_9181, dz = class_1923.method_8332(k) - me.field_9180;
            return dx * dx + dz * dz;
        }));
        shellByChunk.keySet().removeIf(k -> Math.max(
                Math.abs(class_1923.method_8325(k) - me.field_9181),
                Math.abs(class_1923.method_8332(k) - me.field_9180)) > r);
        shellOrder = order;
        shellCursor = 0;
    }

    private void drawShell(R3 r) {
        if (!shell.on() || shellDraw.isEmpty()) return;
        class_243 cam = r.cam;
        List<long[]> near = shellDraw;
        if (near.size() > SHELL_DRAW) {
            near = new ArrayList<>(shellDraw);
            near.sort(Comparator.comparingDouble(h -> class_243.method_24953(class_2338.method_10092(h[0])).method_1025(cam)));
            near = near.subList(0, SHELL_DRAW);
        }
        for (long[] h : near) {
            class_2338 p = class_2338.method_10092(h[0]);
            float t = h[1] / 15f;
            int rr = (int) (0xFF + t * 0x00), gg = (int) (0xCC + t * 0x33), bb = (int) (0x00 + t * 0xFF);
            int a = Math.round(96f * (0.5f + 0.5f * t)) << 24;
            r.fill(new class_238(p), a | (rr << 16) | (gg << 8) | bb, true);
        }
    }

    @Override public int labelClass() { return 2; }

    @Override public boolean groupsBoxes() { return true; }
}
