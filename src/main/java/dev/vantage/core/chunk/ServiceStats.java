package dev.vantage.core.chunk;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Pipeline timings: how long chunk handling takes, not just how much work it is.
 *
 * <ul>
 *   <li>{@code snapshot} - the time spent copying a chunk for the worker.</li>
 *   <li>{@code wait} - recorded waits, with their sum and maximum.</li>
 *   <li>{@code worker} - the off-thread scan itself.</li>
 * </ul>
 */
public final class ServiceStats {

    // Plain fields: not thread-safe.
    private long waits, waitSumNs, waitMaxNs;
    /**
     * Plain counters like the wait ones, meant for the caller's thread only.
     */
    private long snapshots, snapshotNs;

    // worked() may run off the caller's thread, so these counters are atomic.
    private final AtomicLong workerNs = new AtomicLong(), workerRuns = new AtomicLong();

    /**
     * The maximum keeps the single longest wait, which the mean would hide.
     */
    void waited(long ns) { waits++; waitSumNs += ns; if (ns > waitMaxNs) waitMaxNs = ns; }
    void snapshotted(long ns) { snapshots++; snapshotNs += ns; }

    /** How many chunks were copied for the worker. */
    public long snapshots() { return snapshots; }
    /** Total snapshot time, ms. Divide by {@code snapshots} for the mean. */
    public double snapshotMs() { return snapshotNs / 1e6; }
    /**
     * Called from ScanPipeline's worker threads, once per scan, including scans that threw.
     */
    void worked(long ns) { workerNs.addAndGet(ns); workerRuns.incrementAndGet(); }

    /** How many waits were recorded. */
    public long waits() { return waits; }
    /** Mean wait, ms. */
    public double waitMeanMs() { return waits == 0 ? 0 : waitSumNs / 1e6 / waits; }
    public double waitMaxMs() { return waitMaxNs / 1e6; }

    /**
     * Divide by workerRuns for the mean scan time.
     */
    public double workerMs() { return workerNs.get() / 1e6; }
    public long workerRuns() { return workerRuns.get(); }

    // Zero every counter.
    public void reset() {
        // Not atomic as a whole. A worked() call that races with reset can land in one worker
        // counter and not the other.
        waits = waitSumNs = waitMaxNs = 0;
        snapshots = snapshotNs = 0;
        workerNs.set(0);
        workerRuns.set(0);
    }
}
