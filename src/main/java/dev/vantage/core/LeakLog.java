package dev.vantage.core;

import dev.vantage.core.log.DataLogs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes leak detections and diagnostics to the per-server leaks log.
 */
public final class LeakLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Notes already written (dedup). */
    private static final java.util.Set<String> SEEN = new java.util.HashSet<>();
    /** Per-signature suppression: latest detail and wall time. A signature writes
     *  again only once its detail has changed and AGAIN_MS have passed. */
    private static final java.util.Map<String, Object[]> LAST = new java.util.HashMap<>();
    private static final long AGAIN_MS = 60_000;

    public static void add(String kind, int x, int y, int z, String detail) {
        if (noServer()) return;
        String key = kind + " " + (x >> 4) + " " + (z >> 4) + " " + ChunkTracker.dim();
        long now = System.currentTimeMillis();
        Object[] last = LAST.get(key);
        if (last != null) {
            if (detail.equals(last[0]) || now - (Long) last[1] < AGAIN_MS) return;
            // a repeat after the quiet window is labeled
            kind += "-AGAIN";
        }
        LAST.put(key, new Object[]{ detail, now });
        emit(TIME.format(LocalDateTime.now()) + ' ' + kind + ' ' + ChunkTracker.dim()
            + ' ' + x + ' ' + y + ' ' + z + ' ' + detail);
    }

    /** Diagnostic cap: one shared counter across every diagnostic kind except
     *  BFDIAG-CANCEL, a size backstop against an unbounded log. */
    private static int diagMax = 60_000;
    private static int diagLines;

    /** BFDIAG-CANCEL budget: its own counter, so cancel lines cannot use up the
     *  shared diagnostic cap. */
    private static int cancelMax = 4000;
    private static int cancelLines;

    /**
     * Diagnostics under a line cap (see diagMax). At the cap a single marker line
     * names the limit and later lines are dropped. BFDIAG-CANCEL counts against
     * cancelMax instead.
     */
    public static void addDiag(String kind, int x, int y, int z, String detail) {
        if (noServer()) return;
        if (kind.equals("BFDIAG-CANCEL")) {
            if (cancelLines > cancelMax) return;
            if (cancelLines == cancelMax) {
                cancelLines++;
                emit(TIME.format(LocalDateTime.now()) + " BFDIAG-CAP "
                    + ChunkTracker.dim() + ' ' + x + ' ' + y + ' ' + z
                    + " cancel budget of " + cancelMax
                    + " hit, no more CANCEL lines are written");
                return;
            }
            cancelLines++;
            emit(TIME.format(LocalDateTime.now()) + ' ' + kind + ' '
                + ChunkTracker.dim() + ' ' + x + ' ' + y + ' ' + z + ' ' + detail);
            return;
        }
        if (diagLines > diagMax) return;
        if (diagLines == diagMax) {
            diagLines++;
            emit(TIME.format(LocalDateTime.now()) + " BFDIAG-CAP "
                + ChunkTracker.dim() + ' ' + x + ' ' + y + ' ' + z
                + " cap of " + diagMax + " diagnostic lines hit, no more are written");
            return;
        }
        diagLines++;
        emit(TIME.format(LocalDateTime.now()) + ' ' + kind + ' '
            + ChunkTracker.dim() + ' ' + x + ' ' + y + ' ' + z + ' ' + detail);
    }

    /** @hide test override of the diagnostic cap. */
    public static void setDiagCapForTest(int cap) { diagMax = cap; }
    public static int diagCountForTest() { return diagLines; }
    public static int diagCapForTest() { return diagMax; }

    /** @hide test override of the BFDIAG-CANCEL budget. */
    public static void setCancelBudgetForTest(int n) { cancelMax = n; }
    public static int cancelBudgetForTest() { return cancelMax; }
    public static int cancelCountForTest() { return cancelLines; }

    /** A fact to record once, not a per-place leak. The {@code kind + detail}
     *  signature dedups it until the next clear. */
    public static void note(String kind, String detail) {
        if (noServer()) return;
        if (SEEN.add(kind + ' ' + detail))
            emit(TIME.format(LocalDateTime.now()) + ' ' + kind + ' ' + detail);
    }

    /** True when there is no server key and DataLogs has no server to write under. */
    private static boolean noServer() {
        return DataLogs.serverKey() == null && DataLogs.noServer("leaks", ".log");
    }

    private static void emit(String line) {
        DataLogs.appendServer("leaks", ".log", line);
    }

    /** Asks DataLogs to flush its buffers. */
    public static void flush() {
        DataLogs.flushRequest();
    }

    /** Flushes and drops the note dedup set. The per-signature suppression is
     *  only dropped once no world is loaded. */
    public static void clear() {
        flush();
        SEEN.clear();
        if (net.minecraft.class_310.method_1551().field_1687 == null) {
            LAST.clear();
        }
    }

    private LeakLog() {}
}
