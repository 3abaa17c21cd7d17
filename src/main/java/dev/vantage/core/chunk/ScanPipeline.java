package dev.vantage.core.chunk;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Moves a heavy block scan off the server thread and back.
 *
 * <p>{@link #start} takes an already-copied snapshot of a chunk, runs a pure scan over it on the
 * supplied executor, and queues the result. {@link #deliver} runs each result back on the caller's
 * thread, inside the caller's budget. Requirements baked in here:</p>
 *
 * <ul>
 *   <li><b>Scanner is pure.</b> It must touch only the snapshot and itself, never the world and
 *       never module state.</li>
 *   <li><b>Results are re-checked at delivery.</b> Individual scans are not cancelled. A finished
 *       scan is discarded instead if the world changed, the owner was cancelled or turned off, or
 *       the chunk's generation moved while it was in flight.</li>
 *   <li><b>A scanner that throws is an error, not absence.</b> The failure is delivered like a
 *       result. An owner whose scanner throws {@link #FAULT_AFTER} times in a row is reported as
 *       failed.</li>
 * </ul>
 */
public final class ScanPipeline {

    /** A scanner that throws this many times in a row is reported as broken. */
    public static final int FAULT_AFTER = 20;

    /** Supplies the executor scans run on, at use time, not at construction. */
    private final Supplier<Executor> executor;
    /**
     * Captured when a scan starts, then compared on the worker and again at delivery. A scan that
     * started under an older value is never applied.
     */
    private final WorldCounter world;

    /**
     * Holds either apply or error, never both. world and epoch are the values captured in start,
     * not the values at delivery.
     */
    private record Result(Object owner, String kind, long chunk, int generation, int world, int epoch,
            Runnable apply, Throwable error, Consumer<Throwable> onFailed) {
    }

    private final ConcurrentLinkedQueue<Result> results = new ConcurrentLinkedQueue<>();
    /** Heavy scans handed to the executor, not yet run. */
    private final AtomicInteger waiting = new AtomicInteger();
    /** Results sitting in the queue, waiting for a budget. */
    private final AtomicInteger ready = new AtomicInteger();
    /**
     * Scanner failures in a row per owner. A result that applied cleanly clears it. Touched only
     * from {@link #deliver}, {@link #cancel} and {@link #clear}.
     */
    private final Map<Object, Integer> streak = new IdentityHashMap<>();

    /**
     * Bumped by cancel. A result whose epoch differs from its owner's current epoch is discarded.
     * clear leaves these alone.
     */
    private final Map<Object, Integer> epochs = new IdentityHashMap<>();
    /** Scans handed to the executor per owner, not yet delivered or discarded. */
    private final Map<Object, Integer> inFlight = new IdentityHashMap<>();

    /**
     * Plain longs, so they may only be touched from the thread that calls deliver, cancel and
     * clear.
     */
    private long delivered, dropped, failed;
    private final ServiceStats stats;

    public ScanPipeline(Supplier<Executor> executor, WorldCounter world) { this(executor, world, new ServiceStats()); }
    public ScanPipeline(Supplier<Executor> executor, WorldCounter world, ServiceStats stats) {
        this.executor = executor; this.world = world; this.stats = stats;
    }
    /**
     * Clamped at zero so a read never reports a negative count.
     */
    public int snapshotsWaiting() { return Math.max(0, waiting.get()); }
    public int resultsWaiting() { return Math.max(0, ready.get()); }
    /** Scan results that passed the delivery checks. */
    public long delivered() { return delivered; }

    /**
     * Results thrown away by the delivery checks, by cancel or by clear.
     */
    public long dropped() { return dropped; }
    /** Delivered results that carried a scanner failure. */
    public long failed() { return failed; }

    /** Submit a scan of {@code chunk}'s snapshot. */
    public <S, R> void start(Object owner, String kind, long chunk, int generation, S snapshot,
            Function<S, R> scanner, Consumer<R> onResult) {
        start(owner, kind, chunk, generation, snapshot, scanner, onResult, null);
    }

    /** Heavy scans this owner has handed over and not yet delivered or discarded. */
    public int inFlight(Object owner) { return inFlight.getOrDefault(owner, 0); }

    /** Same, but with a failure handler that is called at delivery. */
    public <S, R> void start(Object owner, String kind, long chunk, int generation, S snapshot,
            Function<S, R> scanner, Consumer<R> onResult, Consumer<Throwable> onFailed) {
        // Counted before handing the scan over. It is released at delivery, or dropped wholesale
        // by cancel or clear.
        inFlight.merge(owner, 1, Integer::sum);
        // Both values are read on the caller's thread before the handoff. A cancel or world change
        // after this point makes the result stale.
        final int w = world.current();
        final int epoch = epochs.getOrDefault(owner, 0); // superseded later -> this result is discarded
        waiting.incrementAndGet();
        // The executor is looked up on every call, so a replaced executor takes effect on the next
        // scan.
        executor.get().execute(() -> {
            waiting.decrementAndGet();
            // The world moved before the scan ran. It is skipped outright and no result is queued.
            if (w != world.current()) return;
            Result r;
            // Times the scanner only, including one that throws.
            long t0 = System.nanoTime();
            try {
                R value = scanner.apply(snapshot);
                r = new Result(owner, kind, chunk, generation, w, epoch, () -> onResult.accept(value), null, onFailed);
            } catch (Throwable t) {
                // Not confirmed absence. Pass the failure to delivery so it counts against the owner.
                r = new Result(owner, kind, chunk, generation, w, epoch, null, t, onFailed);
            }
            stats.worked(System.nanoTime() - t0);
            // Incremented before the add, so ready is never below the queue's real size when a
            // poll decrements it.
            ready.incrementAndGet();
            results.add(r);
        });
    }

    /** Drain finished scans under {@code budget}, discarding stale ones. Returns the number delivered. */
    public int deliver(Budget budget, Rules rules, ChunkIndex index) {
        int done = 0;
        // Keeps going past an exhausted budget until one result is delivered. Stale results are
        // dropped without limit until then.
        while (done == 0 || budget.hasTimeLeft()) {
            Result r = results.poll();
            if (r == null) break;
            ready.decrementAndGet();
            // Only a result of the current world and epoch releases its slot. Older ones lost
            // their count when cancel removed it. A count of 1 removes the key.
            if (r.world == rules.world() && r.epoch == epochs.getOrDefault(r.owner, 0))
                inFlight.computeIfPresent(r.owner, (o, n) -> n <= 1 ? null : n - 1);
            // Any change of generation discards the result, forward or back.
            if (r.world != rules.world()
                    || r.epoch != epochs.getOrDefault(r.owner, 0)
                    || !rules.ownerOn(r.owner)
                    || index.generation(r.chunk) != r.generation) {
                dropped++;
                continue;
            }
            // A scanner failure counts as delivered. failed is a subset of delivered.
            done++;
            delivered++;
            // Charge the apply itself to the budget.
            long t0 = budget.now();
            // The failure path is charged to the budget like an apply.
            if (r.error != null) scanFailed(r, rules);
            else {
                // Cleared before apply runs, so an apply that throws does not add to the streak.
                streak.remove(r.owner); // it applied cleanly
                try { r.apply.run(); }
                catch (Throwable t) { rules.failed(r.owner, r.kind, t); } // a throw here is not another broken scanner
            }
            budget.spend(budget.now() - t0);
        }
        return done;
    }

    /** A scanner failed: record it and report the owner if it keeps failing. */
    private void scanFailed(Result r, Rules rules) {
        failed++;
        // merge returns the new count.
        int n = streak.merge(r.owner, 1, Integer::sum);
        // A throwing handler is reported as an owner failure, but the scan still counts toward the
        // streak.
        try {
            rules.scanFailed(r.owner, r.kind, r.chunk, r.error);
            if (r.onFailed != null) r.onFailed.accept(r.error);
        } catch (Throwable t) { rules.failed(r.owner, r.kind, t); }
        // After FAULT_AFTER failures in a row the streak resets and the owner is reported once. 40
        // failures in a row give two reports.
        if (n >= FAULT_AFTER) {
            streak.remove(r.owner);
            rules.failed(r.owner, r.kind, r.error);
        }
    }

    /** Invalidate {@code owner}'s queued and in-flight results. */
    public void cancel(Object owner) {
        // Makes every outstanding result of this owner stale, queued or still running on the
        // executor.
        epochs.merge(owner, 1, Integer::sum);
        streak.remove(owner);
        // Scans still running lose their count here. When their results arrive, the epoch check at
        // delivery skips the decrement.
        inFlight.remove(owner);
        Iterator<Result> it = results.iterator();
        // Owners are compared by identity, matching the IdentityHashMap keys.
        while (it.hasNext()) if (it.next().owner == owner) { it.remove(); ready.decrementAndGet(); dropped++; }
    }

    /**
     * Neither epochs nor the world move here. Scans still on the executor can enqueue later and
     * face the usual delivery checks.
     */
    public void clear() {
        streak.clear();
        inFlight.clear();
        for (Result r; (r = results.poll()) != null; ) { ready.decrementAndGet(); dropped++; }
    }
}
