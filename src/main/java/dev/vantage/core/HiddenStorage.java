package dev.vantage.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2480;
import net.minecraft.class_2591;
import net.minecraft.class_2637;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_6603;

public final class HiddenStorage {
    private HiddenStorage() {}

    private record Entry(class_2591<?> type, boolean fromChunk, boolean heard) {}

    public record Hit(class_2338 pos, class_2591<?> type, boolean heard) {}

    private static final List<class_2591<?>> TYPES = List.of(
        class_2591.field_11914, class_2591.field_11891, class_2591.field_16411,
        class_2591.field_11896, class_2591.field_11901, class_2591.field_11888,
        class_2591.field_11887, class_2591.field_11899, class_2591.field_46808,
        class_2591.field_11903, class_2591.field_16414, class_2591.field_16415,
        class_2591.field_11894, class_2591.field_42781, class_2591.field_40329);

    private static final Map<Long, Map<class_2338, Entry>> CHUNKS = new HashMap<>();

    private static Map<class_2338, Entry> at(class_2338 p) {
        return CHUNKS.computeIfAbsent(
            class_1923.method_8331(p.method_10263() >> 4, p.method_10260() >> 4), k -> new HashMap<>());
    }

    public static void onChunk(int cx, int cz, class_6603 data) {
        Map<class_2338, Entry> m = CHUNKS.get(class_1923.method_8331(cx, cz));
        Set<class_2338> listed = new java.util.HashSet<>();
        data.method_38587(cx, cz).accept((pos, type, tag) -> {
            if (TYPES.contains(type)) {
                listed.add(pos.method_10062());
                at(pos).put(pos.method_10062(), new Entry(type, true, false));
            }
        });

        if (m == null) return;
        class_638 level = class_310.method_1551().field_1687;
        // Entries the chunk no longer lists are dropped unless the block there is stone or deepslate
        m.entrySet().removeIf(e -> {
            if (!e.getValue().fromChunk() || listed.contains(e.getKey())) return false;
            if (level == null) return true;
            class_2680 st = level.method_8320(e.getKey());
            return !st.method_27852(class_2246.field_10340)
                && !st.method_27852(class_2246.field_28888);
        });

        for (Map.Entry<class_2338, Entry> e : m.entrySet()) {
            if (e.getValue().fromChunk() && !listed.contains(e.getKey()))
                e.setValue(new Entry(e.getValue().type(), false, true));
        }
    }

    public static void onBlockEntity(class_2338 pos, class_2591<?> type) {
        if (TYPES.contains(type)) at(pos).put(pos.method_10062(), new Entry(type, false, false));
    }

    public static void onBurst(class_2637 p) {
        p.method_30621((pos, state) -> {
            if (state.method_31709()) {
                onBlock(pos.method_10062(), state);
                return;
            }
            Map<class_2338, Entry> m = CHUNKS.get(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
            if (m == null || m.isEmpty() || !m.containsKey(pos)) return;
            onBlock(pos.method_10062(), state);
        });
    }

    public static void onBlock(class_2338 pos, class_2680 state) {
        for (class_2591<?> t : TYPES) {
            if (t.method_20526(state)) {
                at(pos).put(pos.method_10062(), new Entry(t, false, false));
                return;
            }
        }

        Map<class_2338, Entry> m = CHUNKS.get(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
        if (m == null) return;
        Entry e = m.get(pos);
        if (e == null) return;

        if (!state.method_26225()) m.remove(pos);
        else if (e.heard()
                && !state.method_27852(class_2246.field_10340)
                && !state.method_27852(class_2246.field_28888)) {
            m.remove(pos);
        }
    }

    /** The blocks a sound at this position may come from: the centre height, and centred or on an edge in x and z. */
    public static List<class_2338> soundBlocks(double x, double y, double z) {
        double fy = y - Math.floor(y);
        if (Math.abs(fy - 0.5) > CENTRE_TOLERANCE) return List.of();

        List<Integer> xs = axis(x);
        List<Integer> zs = axis(z);
        List<class_2338> out = new java.util.ArrayList<>();
        for (int bx : xs) for (int bz : zs)
            out.add(new class_2338(bx, (int) Math.floor(y), bz));
        return out;
    }

    private static final double CENTRE_TOLERANCE = 0.07;

    private static List<Integer> axis(double v) {
        double f = v - Math.floor(v);
        int b = (int) Math.floor(v);
        if (Math.abs(f - 0.5) <= CENTRE_TOLERANCE) return List.of(b);
        if (f <= CENTRE_TOLERANCE) return List.of(b - 1, b);
        if (f >= 1.0 - CENTRE_TOLERANCE) return List.of(b, b + 1);

        return List.of();
    }

    public static class_2591<?> typeOfSound(String path) {
        if (!path.startsWith("block.")) return null;
        String[] parts = path.split("\\.");
        if (parts.length < 3) return null;
        return switch (parts[1]) {
            case "chest", "copper_chest" -> class_2591.field_11914;
            case "barrel" -> class_2591.field_16411;
            case "shulker_box" -> class_2591.field_11896;
            case "ender_chest" -> class_2591.field_11901;
            case "chiseled_bookshelf" -> class_2591.field_40329;
            case "decorated_pot" -> class_2591.field_42781;
            case "vault" -> class_2591.field_48859;
            case "trial_spawner" -> class_2591.field_47352;
            default -> null;
        };
    }

    public static class_2591<?> typeOfLevelEvent(int type) {
        return switch (type) {
            case 1000, 1001, 1002, 2000 -> class_2591.field_11887;
            case 1035 -> class_2591.field_11894;
            case 1049, 1050, 2010 -> class_2591.field_46808;
            default -> null;
        };
    }

    public static class_2591<?> typeOfBlockEvent(class_2248 b) {
        if (b == class_2246.field_10034) return class_2591.field_11914;
        if (b == class_2246.field_10380) return class_2591.field_11891;
        if (b == class_2246.field_10443) return class_2591.field_11901;
        if (b instanceof class_2480) return class_2591.field_11896;
        return null;
    }

    public static void heard(class_2338 pos, class_2591<?> type) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null || type == null) return;
        if (!level.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) return;

        var st = level.method_8320(pos);
        for (class_2591<?> t : TYPES) if (t.method_20526(st)) return;
        if (!st.method_26215()
                && !st.method_27852(class_2246.field_10340)
                && !st.method_27852(class_2246.field_28888)) return;

        Map<class_2338, Entry> m = at(pos);
        Entry old = m.get(pos);

        if (old != null && !old.heard()) return;
        m.put(pos.method_10062(), new Entry(type, false, true));
    }

    public static void onSound(double x, double y, double z, String path) {
        class_2591<?> type = typeOfSound(path);
        if (type == null) return;
        for (class_2338 p : soundBlocks(x, y, z)) heard(p, type);
    }

    public static List<Hit> in(int cx, int cz) {
        Map<class_2338, Entry> m = CHUNKS.get(class_1923.method_8331(cx, cz));
        if (m == null || m.isEmpty()) return List.of();
        List<Hit> out = new java.util.ArrayList<>(m.size());

        m.forEach((p, e) -> out.add(new Hit(p, e.type(), e.heard())));
        return out;
    }
    public static List<Long> chunks() {
        return new java.util.ArrayList<>(CHUNKS.keySet());
    }
    public static void unload(int cx, int cz) {
        CHUNKS.remove(class_1923.method_8331(cx, cz));
    }
    public static void clear() {
        CHUNKS.clear();
    }
}
