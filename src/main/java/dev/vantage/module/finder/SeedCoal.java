package dev.vantage.module.finder;

import com.google.gson.JsonObject;

import dev.vantage.core.Category;
import dev.vantage.core.Chat;
import dev.vantage.core.Config;
import dev.vantage.core.Hud;
import dev.vantage.core.SeedCheck;
import dev.vantage.core.SeedTrust;
import dev.vantage.core.Ui;
import dev.vantage.core.chunk.Chunks;
import dev.vantage.core.hud.HudElements;
import dev.vantage.core.seed.SeedOres;
import dev.vantage.core.store.JsonStore;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.ColorSetting;
import dev.vantage.setting.ModeSetting;
import dev.vantage.setting.NumberSetting;
import dev.vantage.setting.TextSetting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_332;
import net.minecraft.class_3481;
import net.minecraft.class_4076;
import net.minecraft.class_9779;

/**
 * Seed-based ore prediction. Works out coal and emerald ore positions for
 * the chunks around the player from the world seed.
 *
 * Predicted positions holding air or fluid are dropped; positions where the
 * real ore block is already present are listed separately ("seen") and
 * drawn in their own color.
 */
public class SeedCoal extends dev.vantage.core.Module {
    private static final int SEEN_COLOR = 0xFF62D6B0;

    public final TextSetting seed = add(new TextSetting("Seed",
            "World seed of this server (a number or the text seed). Saved per server",
            ""));
    public final NumberSetting range = add(new NumberSetting("Range",
            "Max distance in blocks", 64, 8, 256, 8));
    public final NumberSetting chunks = add(new NumberSetting("Chunk radius",
            "Chunks around you to work out", 6, 1, 16, 1));
    public final NumberSetting max = add(new NumberSetting("Max boxes",
            "Nearest ones only", 600, 50, 3000, 50));
    public final BoolSetting coal = add(new BoolSetting("Coal",
            "Coal ore, stone and deepslate", true));
    public final ColorSetting color = add(new ColorSetting("Coal color",
            "Predicted coal", 0xFFC8D0D8));
    public final BoolSetting emerald = add(new BoolSetting("Emerald",
            "Emerald ore, stone and deepslate (mountain biomes only)", true));
    public final ColorSetting emeraldColor = add(new ColorSetting("Emerald color",
            "Predicted emerald", 0xFF22DD66));
    public final ModeSetting mode = add(new ModeSetting("Mode", "How to draw",
            "Both", "Outline", "Fill", "Both"));

    /** The trust switch: for when the seed is right but the positions
     * still don't line up (a server that shifts coordinates). */
    public final BoolSetting markUnverified = add(new BoolSetting("Mark server unverified",
            "Saved per server. Switch on where the ore positions turn out wrong (a server that "
            + "shifts coordinates): the boxes are then always shown as unverified, even if the "
            + "seed matches the login hash",
            false));

    /** chunk long to predicted ore blocks. */
    private final Map<Long, List<SeedOres.Ore>> cache = new HashMap<>();
    /** chunks to re-predict after block changes: chunk long to the game
     * time when due (20 ticks after the change). */
    private final Map<Long, Long> redo = new HashMap<>();
    private List<class_2338> shown = List.of();
    private List<class_2338> shownE = List.of();
    private List<class_2338> seen = List.of();
    private List<class_2338> seenE = List.of();
    private String key = "";
    private boolean loading;
    private boolean loadingMark;
    private final Set<String> told = new HashSet<>();
    private Long seedValue;
    private Boolean hashOk;
    private int timer;

    public SeedCoal() {
        super("Seed Ores", "Coal and emerald ore from the world seed: shows ore anti-xray hides", Category.FINDER);
        seed.onChange(this::seedChanged);
        markUnverified.onChange(() -> {
            if (!loadingMark && !key.isEmpty()) SeedTrust.mark(key, markUnverified.on());
        });
        emerald.onChange(this::rescanAll);
    }

    @Override
    public String info() {
        if (seedValue == null) return "no seed";
        return shown.size() + shownE.size() + (trust().verified() ? "" : " unverified");
    }

    /** Current trust verdict for the seed on this server. */
    public SeedTrust.Verdict trust() {
        return SeedTrust.assess(seedValue != null, hashOk, markUnverified.on());
    }

    /** Match state for the panel: "matches" / "no match" / "" (no seed). */
    public String seedState() {
        if (seedValue == null || hashOk == null) return "";
        return hashOk ? "matches" : "no match";
    }

    @Override
    protected void onEnable() {
        key = "";
        syncServer();
        rescanAll();
    }

    @Override
    protected void onDisable() {
        cache.clear();
        Chunks.cancel(this);
        redo.clear();
        shown = List.of();
        seen = List.of();
        shownE = List.of();
        seenE = List.of();
    }

    @Override
    public void onJoinWorld() {
        forgetWorld();
    }

    @Override
    public void onLeaveWorld() {
        forgetWorld();
    }

    @Override
    public void onDimensionChange() {
        forgetWorld();
    }

    /** Drops world-specific state so the next syncServer re-reads the
     * persisted seed for the server actually entered. */
    private void forgetWorld() {
        onDisable();
        key = "";
    }

    private Path file() {
        return Config.dir().resolve("seeds.json");
    }

    private JsonObject seeds = new JsonObject();
    private boolean seedsLoaded;
    private final JsonStore seedStore =
            new JsonStore("seeds", this::file, 1, () -> seeds.deepCopy(), (elem, v) -> {
                if (!elem.isJsonObject()) throw new IllegalStateException("not an object");
                seeds = elem.getAsJsonObject();
            }).unversioned();

    private JsonObject readSeeds() {
        if (!seedsLoaded) {
            seedsLoaded = true;
            if (!seedStore.load()) seeds = new JsonObject();
        }
        return seeds;
    }

    /** Picks the seed for the current server: the saved value, else the
     * seed confirmed by SeedCheck. */
    private void syncServer() {
        if (mc.field_1687 == null) return;
        String k = Config.serverKey();
        if (k.equals(key)) return;
        key = k;
        JsonObject o = readSeeds();
        String saved = o.has(k) ? o.get(k).getAsString() : "";
        if (saved.isEmpty() && SeedCheck.confirmed() != null) saved = String.valueOf(SeedCheck.confirmed());
        loading = true;
        seed.set(saved);
        loading = false;
        loadingMark = true;
        markUnverified.set(SeedTrust.marked(k));
        loadingMark = false;
        parseSeed();
    }

    private void seedChanged() {
        parseSeed();
        if (!loading && !key.isEmpty()) {
            JsonObject o = readSeeds();
            if (seed.text().isBlank()) o.remove(key);
            else o.addProperty(key, seed.text().trim());
            seedStore.markDirty();
        }
        rescanAll();
    }

    private void parseSeed() {
        String t = seed.text() == null ? "" : seed.text().trim();
        seedValue = t.isEmpty() ? null : Long.valueOf(SeedCheck.parse(t));
        hashOk = seedValue != null && mc.field_1687 != null ? Boolean.valueOf(SeedCheck.matches(seedValue.longValue())) : null;
    }

    /** Applies a seed without saving it for this server. */
    public void useSeed(long s) {
        loading = true;
        seed.set(String.valueOf(s));
        loading = false;
        parseSeed();
        rescanAll();
    }

    /** Loaded chunks inside the scan radius still waiting for a prediction
     * (-1 when there is no player). */
    public int missing() {
        if (mc.field_1724 == null) return -1;
        int r = chunks.i(), remaining = 0;
        class_1923 c = mc.field_1724.method_31476();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            if (Chunks.generation(c.field_9181 + x, c.field_9180 + z) < 1) continue;
            if (!cache.containsKey(class_1923.method_8331(c.field_9181 + x, c.field_9180 + z))) remaining++;
        }
        return remaining;
    }

    /** Wipes the prediction cache and re-enqueues the scan radius in
     * nearest-first order. */
    private void rescanAll() {
        cache.clear();
        Chunks.cancel(this);
        redo.clear();
        if (!on() || mc.field_1687 == null || mc.field_1724 == null) return;
        int r = chunks.i();
        class_1923 c = mc.field_1724.method_31476();
        List<long[]> order = new ArrayList<>();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++)
            order.add(new long[]{class_1923.method_8331(c.field_9181 + x, c.field_9180 + z), x * x + z * z});
        order.sort(Comparator.comparingLong(a -> a[1]));
        for (long[] e : order) enqueue(e[0]);
    }

    private void enqueue(long k) {
        int cx = class_1923.method_8325(k), cz = class_1923.method_8332(k);
        if (Chunks.generation(cx, cz) < 1) return;
        Chunks.submit(this, "predict", cx, cz, b -> {
            if (seedValue == null || mc.field_1687.method_27983() != class_1937.field_25179) return true;
            if (!(mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false) instanceof class_2818)) return true;
            try {
                cache.put(k, predict(seedValue, cx, cz));
            } catch (Throwable t) {
                // logged once, later failures are only counted
                log().once("predict-failed", t, () ->
                        "seed coal prediction failed at chunk " + cx + " " + cz + " (later failures are only counted)");
            }
            return true;
        });
    }

    /** Schedules a re-prediction, 20 ticks later, of the changed chunk and
     * its 8 neighbours that are cached or loaded. */
    private void dirty(int cx, int cz) {
        long now = mc.field_1687 == null ? 0 : mc.field_1687.method_75260();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            long k = class_1923.method_8331(cx + dx, cz + dz);
            if (cache.containsKey(k) || Chunks.isLoaded(cx + dx, cz + dz))
                redo.put(k, now + 20);
        }
    }

    @Override
    public void onChunkLoad(class_2818 chunk) {
        class_1923 c = chunk.method_12004();
        dirty(c.field_9181, c.field_9180);
    }

    @Override
    public void onChunkData(class_2818 chunk) {
        class_1923 c = chunk.method_12004();
        if (!cache.containsKey(c.method_8324())) enqueue(c.method_8324());
        dirty(c.field_9181, c.field_9180);
    }

    @Override
    public void onChunkUnload(int cx, int cz) {
        cache.remove(class_1923.method_8331(cx, cz));
    }

    @Override
    public void onSectionBurst(class_4076 sec, int n, class_2338 one, class_2680 s) {
        dirty(sec.method_18674(), sec.method_18687());
    }

    @Override
    public void onTick() {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        syncServer();
        tellOnce();
        if (seedValue == null || mc.field_1687.method_27983() != class_1937.field_25179) {
            shown = List.of();
            seen = List.of();
            shownE = List.of();
            seenE = List.of();
            return;
        }
        long gt = mc.field_1687.method_75260();
        if (!redo.isEmpty()) {
            Iterator<Map.Entry<Long, Long>> it = redo.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                if (e.getValue() <= gt) { enqueue(e.getKey()); it.remove(); }
            }
        }
        if (gt % 20 == 0) { // once a second: queue missing chunks, drop far entries
            int r = chunks.i();
            class_1923 c = mc.field_1724.method_31476();
            for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
                long k = class_1923.method_8331(c.field_9181 + x, c.field_9180 + z);
                if (!cache.containsKey(k)) enqueue(k);
            }
            cache.keySet().removeIf(k -> Math.max(Math.abs(class_1923.method_8325(k) - c.field_9181),
                    Math.abs(class_1923.method_8332(k) - c.field_9180)) > r + 1);
        }
        if (--timer > 0) return;
        timer = 10; // reclassify every 10 ticks
        List<class_2338> a = new ArrayList<>();
        List<class_2338> b = new ArrayList<>();
        List<class_2338> ae = new ArrayList<>();
        List<class_2338> be = new ArrayList<>();
        class_2338 eye = mc.field_1724.method_24515();
        double r2 = range.get().doubleValue() * range.get().doubleValue();
        for (List<SeedOres.Ore> list : cache.values()) {
            for (SeedOres.Ore o : list) {
                if (o.emerald() ? !emerald.on() : !coal.on()) continue;
                class_2338 p = new class_2338(o.x(), o.y(), o.z());
                if (p.method_10262(eye) > r2) continue;
                class_2680 st = mc.field_1687.method_8320(p);
                // air or fluid: no ore there; a visible ore block goes to the "seen" lists
                if (st.method_26215() || !st.method_26227().method_15769()) continue;
                if (o.emerald()) {
                    if (st.method_27852(class_2246.field_10013) || st.method_27852(class_2246.field_29220)) be.add(p);
                    else ae.add(p);
                } else if (st.method_27852(class_2246.field_10418) || st.method_27852(class_2246.field_29219)) b.add(p);
                else a.add(p);
            }
        }
        Comparator<class_2338> near = Comparator.comparingDouble(p -> p.method_10262(eye));
        a.sort(near);
        ae.sort(near);
        if (a.size() > max.i()) a = new ArrayList<>(a.subList(0, max.i()));
        if (ae.size() > max.i()) ae = new ArrayList<>(ae.subList(0, max.i()));
        shown = a;
        shownE = ae;
        seen = b;
        seenE = be;
    }

    /** Predicts the coal and emerald placements of one chunk. */
    public List<SeedOres.Ore> predict(long seed, int cx, int cz) {
        class_1937 level = mc.field_1687;
        Map<Long, Integer> floors = new HashMap<>();
        SeedOres.Terrain t = new SeedOres.Terrain() {
            @Override public boolean replaceable(int x, int y, int z) {
                class_2680 s = state(level, x, y, z);
                return s == null ? y < 40 : wasStone(s); // unloaded column: assume stone below y 40
            }
            @Override public boolean emeraldTarget(int x, int y, int z) {
                class_2680 s = state(level, x, y, z);
                return s == null ? y < 40 : wasStoneForEmerald(s);
            }
            @Override public boolean emeraldBiome(int x, int y, int z) {
                return EMERALD_BIOMES.contains(biomeName(level, x, y, z));
            }
            @Override public boolean air(int x, int y, int z) {
                class_2680 s = state(level, x, y, z);
                return s != null && s.method_26215();
            }
            @Override public int floor(int x, int z) {
                // cached per column; Integer.MIN_VALUE when the chunk isn't loaded
                return floors.computeIfAbsent(class_2338.method_10064(x, 0, z),
                        k -> oceanFloor(level, x, z));
            }
        };
        List<SeedOres.Ore> r = new ArrayList<>(SeedOres.coal(seed, cx, cz,
                level.method_31607(), level.method_31605(), t));
        if (SeedOres.INDEX_EMERALD >= 0 && emerald.on())
            r.addAll(SeedOres.emerald(seed, cx, cz,
                    level.method_31607(), level.method_31605(), t));
        return r;
    }

    /** Biomes where emerald ore is predicted. */
    public static final Set<String> EMERALD_BIOMES = Set.of(
            "windswept_hills", "windswept_forest", "windswept_gravelly_hills",
            "meadow", "grove", "snowy_slopes", "jagged_peaks", "frozen_peaks",
            "stony_peaks", "cherry_grove");

    private static String biomeName(class_1937 level, int x, int y, int z) {
        if (!(level.method_8398().method_12121(x >> 4, z >> 4, class_2806.field_12803, false)
                instanceof class_2818)) return "";
        return level.method_23753(new class_2338(x, y, z)).method_40230()
                .map(k -> k.method_29177().method_12832()).orElse("");
    }

    /** Emerald variant of wasStone: a few tags and blocks that wasStone
     * accepts don't count here. */
    public static boolean wasStoneForEmerald(class_2680 s) {
        if (s.method_26164(class_3481.field_29194)) return true;
        if (s.method_26164(class_3481.field_29193) || s.method_26164(class_3481.field_28988)
                || s.method_26164(class_3481.field_29195) || s.method_26164(class_3481.field_23062)
                || s.method_26164(class_3481.field_28990) || s.method_26164(class_3481.field_28991)
                || s.method_26164(class_3481.field_28989)
                || s.method_27852(class_2246.field_10277) || s.method_27852(class_2246.field_29224)) return false;
        return wasStone(s);
    }

    private static class_2680 state(class_1937 level, int x, int y, int z) {
        return (level.method_8398().method_12121(x >> 4, z >> 4, class_2806.field_12803, false)
                instanceof class_2818 wc) ? wc.method_8320(new class_2338(x, y, z)) : null;
    }

    /** True for blocks that count as stone the ore could have replaced. */
    public static boolean wasStone(class_2680 s) {
        class_2248 b = s.method_26204();
        if (s.method_26164(class_3481.field_28992) || s.method_26164(class_3481.field_28993)) return true;
        if (s.method_26164(class_3481.field_29193) || s.method_26164(class_3481.field_28988)
                || s.method_26164(class_3481.field_29195) || s.method_26164(class_3481.field_23062)
                || s.method_26164(class_3481.field_28990) || s.method_26164(class_3481.field_28991)
                || s.method_26164(class_3481.field_28989) || s.method_26164(class_3481.field_29194)) return true;
        return b == class_2246.field_10277 || b == class_2246.field_29224 || b == class_2246.field_28681
                || b == class_2246.field_37568 || b == class_2246.field_28049 || b == class_2246.field_33508
                || b == class_2246.field_33509;
    }

    /** Ocean floor of a column: one above the top-most solid, dry block at
     * or below the heightmap top, skipping a few tags and blocks. The bottom
     * Y when there is none, Integer.MIN_VALUE when the chunk isn't loaded. */
    private static int oceanFloor(class_1937 level, int x, int z) {
        if (!(level.method_8398().method_12121(x >> 4, z >> 4, class_2806.field_12803, false)
                instanceof class_2818 wc)) return Integer.MIN_VALUE;
        int top = wc.method_12005(class_2902.class_2903.field_13202, x & 15, z & 15);
        class_2338.class_2339 cur = new class_2338.class_2339();
        for (int y = top; y >= level.method_31607(); y--) {
            class_2680 s = wc.method_8320(cur.method_10103(x, y, z));
            if (s.method_51366() && s.method_26227().method_15769()
                    && !s.method_26164(class_3481.field_15503) && !s.method_26164(class_3481.field_15475)
                    && !s.method_27852(class_2246.field_10556) && !s.method_27852(class_2246.field_10240)
                    && !s.method_27852(class_2246.field_10580) && !s.method_27852(class_2246.field_10211)
                    && !s.method_27852(class_2246.field_10029)) return y + 1;
        }
        return level.method_31607();
    }

    public List<class_2338> shown() {
        return shown;
    }

    public List<class_2338> seen() {
        return seen;
    }

    public List<class_2338> shownEmerald() {
        return shownE;
    }

    public List<class_2338> seenEmerald() {
        return seenE;
    }

    /** Same color with a third of the alpha. */
    public static int dim(int argb) {
        return (argb & 0xFFFFFF) | (((argb >>> 24) / 3) << 24);
    }

    /** Cached outlines for the four box lists. */
    private final R3.OutlineCache outlines = new R3.OutlineCache();

    @Override
    public void onRender3D(R3 d) {
        R3.Outline oA = outlines.get(0, shown), oB = outlines.get(1, seen);
        R3.Outline oC = outlines.get(2, shownE), oD = outlines.get(3, seenE);
        outlines.endFrame();
        if (!trust().verified()) {
            // dimmed but still drawn through walls: unverified boxes are
            // guesses to check on the spot
            if (!shown.isEmpty()) d.outline(oA, dim(color.argb()), 1f, true, 0, true);
            if (!seen.isEmpty()) d.outline(oB, dim(SEEN_COLOR), 1f, true, 0, true);
            if (!shownE.isEmpty()) d.outline(oC, dim(emeraldColor.argb()), 1f, true, 0, true);
            if (!seenE.isEmpty()) d.outline(oD, dim(emeraldColor.argb()), 1f, true, 0, true);
            return;
        }
        if (!shown.isEmpty()) d.outline(oA, color.argb(), 1.5f, true,
                mode.is("Outline") ? 0 : 45, !mode.is("Fill"));
        if (!seen.isEmpty()) d.outline(oB, SEEN_COLOR, 1.2f, true, 0, true);
        if (!shownE.isEmpty()) d.outline(oC, emeraldColor.argb(), 1.5f, true,
                mode.is("Outline") ? 0 : 45, !mode.is("Fill"));
        if (!seenE.isEmpty()) d.outline(oD, emeraldColor.argb(), 1.2f, true, 0, true);
    }

    // ---------- seed status panel (top-right HUD) ----------------------

    static {
        // a Seed Ores card in the HUD's Top Right column, registered at class load
        HudElements.declare("seedores", "Seed Ores", "Top Right", SeedCoal.class);
    }

    /** Width of the status panel last drawn. */
    public static float panelW;

    /** The panel's content lines: trust state and its reason. */
    public String[] panelText() {
        SeedTrust.Verdict v = trust();
        return new String[] { v.verified() ? "verified by the login hash" : "unverified on this server",
                v.reason() };
    }

    @Override
    public void onRender2D(class_332 g, class_9779 dt) {
        if (seedValue == null || Hud.hidden() || mc.field_1687 == null
                || mc.field_1687.method_27983() != class_1937.field_25179) return;
        // the status panel sits in the HUD's Top Right column
        String[] lines = panelText();
        boolean ok = trust().verified();
        float pw = SeedTrust.panelWidth(200);
        float ph = 58;
        panelW = pw;
        float[] at = Hud.slot("seedores", "Top Right", pw, ph);
        if (at == null) return;
        Ui.begin(g);
        float px = at[0], py = at[1];
        Ui.panel(g, px, py, pw, ph);
        Ui.text(g, "SEED ORES", px + 10, py + 8, 0xFF8A93A8, 0.85f, false);
        Ui.hline(g, px + 10, py + 23, pw - 20, 0x24FFFFFF);
        Ui.text(g, lines[0], px + 10, py + 29, ok ? 0xFFB1D069 : 0xFFE5C05C, 0.9f, false);
        Ui.text(g, Ui.fit(lines[1], pw - 20, 0.78f), px + 10, py + 43, 0xFFA3ACBE, 0.78f, false);
        Ui.end(g);
    }

    /** Chat notes, deduplicated per server + trust state. */
    private void tellOnce() {
        if (seedValue == null || key.isEmpty()) return;
        SeedTrust.Verdict v = trust();
        if (!told.add(key + "|" + v.verified())) return;
        if (v.verified())
            Chat.info("Seed Ores: seed verified by the login hash, the boxes are worldgen's ore");
        else Chat.info("Seed Ores: unverified on this server (" + v.reason()
                + "; could be a fake hash, a wrong seed or a shifted world)."
                + " The boxes are faint on purpose: treat them as guesses");
    }

}
