package dev.vantage.core;

import dev.vantage.core.util.Dims;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

public final class FindLog {
    private FindLog() {}

    private static final int MAX = 500;

    public record Entry(String kind, String detail, double x, double y, double z,
                        String dim, long time) {
        /** Distance from the player in blocks, or -1 when not in the same dimension. */
        public int distance() {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null || !Dims.id(mc.field_1687).equals(dim)) return -1;
            return (int) Math.round(Math.sqrt(mc.field_1724.method_5649(x, y, z)));
        }

        public String coords() {
            return "x " + (int) Math.floor(x) + " y " + (int) Math.floor(y) + " z " + (int) Math.floor(z);
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    /** Returns false when an entry of the same kind is already within 8 blocks on each axis. */
    public static synchronized boolean add(String kind, String detail, double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        String dim = mc.field_1687 == null ? "?" : Dims.id(mc.field_1687);
        for (Entry e : ENTRIES) {
            if (e.kind.equals(kind) && e.dim.equals(dim)
                    && Math.abs(e.x - x) < 8 && Math.abs(e.y - y) < 8 && Math.abs(e.z - z) < 8)
                return false;
        }
        ENTRIES.add(new Entry(kind, detail == null ? "" : detail, x, y, z, dim, System.currentTimeMillis()));
        if (ENTRIES.size() > MAX) ENTRIES.remove(0);
        return true;
    }

    public static synchronized List<Entry> list() {
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized int count(String kind) {
        int n = 0;
        for (Entry e : ENTRIES) if (kind == null || e.kind.equals(kind)) n++;
        return n;
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    public static String ago(long time) {
        long s = Math.max(0, (System.currentTimeMillis() - time) / 1000);
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m";
        return (s / 3600) + "h " + (s % 3600) / 60 + "m";
    }
}
