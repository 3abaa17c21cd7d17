package dev.vantage.module.finder;

import dev.vantage.core.Category;
import dev.vantage.core.LeakLog;
import dev.vantage.core.Toasts;
import dev.vantage.core.event.PacketHandledEvent;
import dev.vantage.core.notify.Level;
import dev.vantage.core.notify.Notify;
import dev.vantage.core.notify.Sound;
import dev.vantage.core.store.ChunkSetStore;
import dev.vantage.core.store.Scope;
import dev.vantage.core.store.Stores;
import dev.vantage.core.util.Cooldown;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;
import dev.vantage.setting.BoolSetting;
import dev.vantage.setting.NumberSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.class_1923;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2672;
import net.minecraft.class_2676;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_4970;
import net.minecraft.class_6606;

public class SkyFingerprint extends dev.vantage.core.Module {

    private static final int C_BASE = 0xFFD99A00, C_SUSPECT = 0xFFFFE97A;
    private static final int WORLD_LIMIT = 250_000;
    private static final int SIGNAL_TOP = 62;

    public final BoolSetting columns = add(new BoolSetting(
            "Columns", "Draw a column over each hit chunk (the hit also lands on Base Finder's ground square)", true));
    public final BoolSetting suspects = (BoolSetting) add(new BoolSetting(
            "Show suspects", "Also draw zeroed sections that have an innocent explanation", true))
            .visibleIf(columns::on);
    public final BoolSetting toast = add(new BoolSetting("Toast", "Card for each new base hit", true));
    public final NumberSetting range = (NumberSetting) add(new NumberSetting(
            "Range", "Draw hits this many chunks away", 16, 4, 32, 1)).visibleIf(columns::on);

    public enum Status {
        UNKNOWN,
        NORMAL,
        EMPTY,
        ZEROED,
        MAX
    }

    private final Map<Long, Status[]> snapshots = new HashMap<>();

    // OR of every chunk's did-not-say-black bits since we started watching
    private final Map<Long, Integer> sentNotDark = new HashMap<>();

    // chunk position, verdict, explanation flags and time of the hit
    public record Hit(int cx, int cz, boolean base, int flags, long time) {}

    private final Map<Long, Hit> hits = new HashMap<>();

    // chunks whose signal arrived while the player was below Y 0
    private final Set<Long> held = new HashSet<>();

    // chunks around every chunk we've stood in; no hits ever start here
    private final ChunkSetStore protect = Stores
            .chunkSet("sky-protected", Scope.DIMENSION)
            .activeWhen(this::activeInWorld)
            .adopt("sky-protected/{server}_{dim}.json", ChunkSetStore::readJsonArray);

    private long lastChunk = Long.MIN_VALUE;

    private final Cooldown toastGate = Cooldown.wall(3000);

    private static final int FLAG_TURNED_DARK = 1, FLAG_AIRLESS = 2;

    public static int packets;

    public SkyFingerprint() {
        super("Sky Fingerprint", "Rock the light engine touched: zeroed sky light below Y 48 where nobody could have been", Category.FINDER);
        listen(PacketHandledEvent.class, e -> {
            if (e.packet instanceof class_2672 p) {
                onLight(p.method_11523(), p.method_11524(), p.method_38599());
            } else if (e.packet instanceof class_2676 p) {
                onLight(p.method_11558(), p.method_11554(), p.method_38600());
            }
        });
    }

    @Override
    public String info() {
        long bases = hits.values().stream().filter(Hit::base).count();
        return bases + "/" + hits.size();
    }

    public List<Hit> hits() {
        return new ArrayList<>(hits.values());
    }

    public int protectedCount() {
        return protect.size();
    }

    public boolean protects(int cx, int cz) {
        return protect.contains(cx, cz);
    }

    public Status[] snapshot(int cx, int cz) {
        return snapshots.get(class_1923.method_8331(cx, cz));
    }

    public static Status classify(byte[] bytes) {
        if (bytes == null || bytes.length != 2048) {
            return Status.UNKNOWN;
        }
        boolean zero = true;
        boolean max = true;
        for (byte b : bytes) {
            if (b != 0) {
                zero = false;
            }
            if (b != -1) {
                max = false;
            }
            if (!zero && !max) {
                return Status.NORMAL;
            }
        }
        return zero ? Status.ZEROED : Status.MAX;
    }

    public static void apply(class_6606 data, Status[] out) {
        BitSet mask = data.method_38601();
        BitSet empty = data.method_38604();
        List<byte[]> arrays = data.method_38606();
        int next = 0;
        for (int i = 0; i < out.length; i++) {
            if (mask.get(i)) {
                if (next < arrays.size()) {
                    out[i] = classify(arrays.get(next++));
                }
            } else if (empty.get(i)) {
                out[i] = Status.EMPTY;
            }
        }
    }

    public static boolean baseSignal(Status[] sky, int minSectionY) {
        for (int i = 0; i < sky.length; i++) {
            if (sky[i] == Status.ZEROED && ((minSectionY - 1 + i) << 4) + 15 < SIGNAL_TOP) {
                return true;
            }
        }
        return false;
    }

    private static int notDarkBits(Status[] sky) {
        int bits = 0;
        for (int i = 0; i < sky.length; i++) {
            if (sky[i] == Status.NORMAL || sky[i] == Status.MAX || sky[i] == Status.EMPTY) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    public static int suspicion(Status[] sky, int minSectionY, int notDarkBefore, IntPredicate airlessAround) {
        int flags = 0;
        for (int i = 0; i < sky.length; i++) {
            if (sky[i] != Status.ZEROED) {
                continue;
            }
            int sectionY = minSectionY - 1 + i;
            if ((sectionY << 4) + 15 >= SIGNAL_TOP) {
                continue;
            }
            int explained = 0;
            if ((notDarkBefore & 1 << i) != 0) {
                explained |= FLAG_TURNED_DARK;
            }
            if (!DeepLeaks.fillServer() && airlessAround.test(sectionY)) {
                explained |= FLAG_AIRLESS;
            }
            if (explained == 0) {
                return 0;
            }
            flags |= explained;
        }
        return flags;
    }

    private boolean airlessAround(int cx, int sy, int cz) {
        int[][] offs = {
                {0, 0, 0},
                {1, 0, 0},
                {-1, 0, 0},
                {0, 1, 0},
                {0, -1, 0},
                {0, 0, 1},
                {0, 0, -1}
        };
        for (int[] off : offs) {
            if (!airless(cx + off[0], sy + off[1], cz + off[2])) {
                return false;
            }
        }
        return true;
    }

    private boolean airless(int cx, int sy, int cz) {
        class_2818 chunk = mc.field_1687.method_2935().method_12126(cx, cz, false);
        if (chunk == null) {
            return false;
        }
        int idx = chunk.method_31603(sy);
        if (idx < 0 || idx >= chunk.method_12006().length) {
            return true;
        }
        class_2826 section = chunk.method_12006()[idx];
        if (section.method_38292()) {
            return false;
        }
        // no air anywhere in the palette means no air in the section
        if (!section.method_12265().method_19526(class_4970.class_4971::method_26215)) {
            return true;
        }
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    if (section.method_12254(x, y, z).method_26215()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void onLight(int cx, int cz, class_6606 data) {
        packets++;
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        if (Math.abs(cx) * 16 > WORLD_LIMIT || Math.abs(cz) * 16 > WORLD_LIMIT) {
            return;
        }
        long key = class_1923.method_8331(cx, cz);
        int minSection = mc.field_1687.method_32891();
        Status[] snap = snapshots.computeIfAbsent(key, k -> {
            Status[] fresh = new Status[mc.field_1687.method_32890() + 2];
            Arrays.fill(fresh, Status.UNKNOWN);
            return fresh;
        });
        int notDarkBefore = sentNotDark.getOrDefault(key, 0);

        apply(data, snap);
        sentNotDark.put(key, notDarkBefore | notDarkBits(snap));
        judge(cx, cz, key, snap, minSection, notDarkBefore);
    }

    /** Turns a chunk's base signal into a hit, or holds it back while the player is below Y 0. */
    private void judge(int cx, int cz, long key, Status[] snap, int minSection, int notDarkBefore) {
        if (!baseSignal(snap, minSection)) {
            return;
        }
        if (protect.contains(key)) {
            return; // stood near here once
        }
        // While the player is below Y 0 the signal is held back.
        if (mc.field_1724.method_23318() < 0.0) {
            held.add(key);
            return;
        }
        held.remove(key);

        int flags = suspicion(snap, minSection, notDarkBefore, sy -> airlessAround(cx, sy, cz));
        boolean base = flags == 0;

        Hit old = hits.get(key);
        if (old != null && old.base()) {
            return; // base verdicts do not flip
        }
        hits.put(key, new Hit(cx, cz, base, flags, System.currentTimeMillis()));

        if (old != null && !base) {
            return;
        }
        String excuse = base
                ? ""
                : ((flags & FLAG_TURNED_DARK) != 0 ? " turned dark" : "")
                + ((flags & FLAG_AIRLESS) != 0 ? " airless" : "");
        LeakLog.add(base ? "SKY-BASE" : "SKY-SUSPECT", cx * 16 + 8, 0, cz * 16 + 8, "zeroed sky light below Y 48" + excuse);

        if (!base) {
            return;
        }
        Notify.post(
                this,
                Level.WARNING,
                "sky:" + cx + "," + cz,
                30_000,
                "Sky fingerprint: the light engine touched rock at chunk " + cx + " " + cz
                        + " (" + (cx * 16 + 8) + " " + (cz * 16 + 8) + ")",
                new Sound(1.4f)
        );
        if (toast.on() && toastGate.tryUse()) {
            Toasts.warn("Sky Fingerprint", "Touched rock at " + (cx * 16 + 8) + " " + (cz * 16 + 8));
        }
    }

    @Override
    public void onTick() {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        if (!held.isEmpty() && mc.field_1724.method_23318() >= 0.0) {
            for (long key : new ArrayList<>(held)) {
                held.remove(key);
                Status[] snap = snapshots.get(key);
                if (snap != null) {
                    judge(class_1923.method_8325(key), class_1923.method_8332(key), key, snap,
                            mc.field_1687.method_32891(), sentNotDark.getOrDefault(key, 0));
                }
            }
        }
        long here = mc.field_1724.method_31476().method_8324();
        if (here == lastChunk) {
            return;
        }
        lastChunk = here;
        Hit hit = hits.get(here);
        if (hit != null && hit.base() || held.contains(here)) {
            return; // a base hit or held chunk does not protect its surroundings
        }
        int cx = class_1923.method_8325(here);
        int cz = class_1923.method_8332(here);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                long key = class_1923.method_8331(cx + dx, cz + dz);
                protect.add(key);
                Hit other = hits.get(key);
                if (other != null && !other.base()) {
                    hits.remove(key); // suspects near the player are dropped
                }
            }
        }
    }

    private void reset() {
        snapshots.clear();
        sentNotDark.clear();
        hits.clear();
        held.clear();
        lastChunk = Long.MIN_VALUE;
    }

    @Override
    protected void onEnable() {
        reset();
    }

    @Override
    public void onDisable() {
        reset();
    }

    @Override
    public void onLeaveWorld() {
        reset();
    }

    @Override
    public void onDimensionChange() {
        reset();
    }

    @Override
    public void onChunkUnload(int cx, int cz) {
        snapshots.remove(class_1923.method_8331(cx, cz));
    }

    @Override
    public void onRender3D(R3 r) {
        if (!columns.on() || mc.field_1687 == null) {
            return;
        }
        int pcx = mc.field_1724.method_31476().field_9181;
        int pcz = mc.field_1724.method_31476().field_9180;
        int rng = range.i();
        double minY = mc.field_1687.method_31607();
        double maxY = mc.field_1687.method_31600() + 1;
        for (Hit hit : hits.values()) {
            if (!hit.base() && !suspects.on()) {
                continue;
            }
            if (Math.max(Math.abs(hit.cx() - pcx), Math.abs(hit.cz() - pcz)) > rng) {
                continue;
            }
            int color = hit.base() ? C_BASE : C_SUSPECT;
            double x0 = hit.cx() << 4;
            double z0 = hit.cz() << 4;
            class_238 col = new class_238(x0, minY, z0, x0 + 16, maxY, z0 + 16);
            r.column(col, color | 0xFF000000, 1.4f, EspStyle.fill(color, true, 1.0f), x0 + 8, z0 + 8);
            r.label(new class_243(x0 + 8, mc.field_1724.method_23320() + 2.0, z0 + 8), hit.base() ? "Sky fingerprint" : "Sky fingerprint (suspect)", color);
        }
    }

    @Override
    public int labelClass() {
        return 1;
    }
}
