package dev.vantage.core.chunk;

import dev.vantage.core.Vantage;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The chunk pipeline, minus any game: a loaded-chunk index, an owner-tagged work queue, chunk-aware
 * scans, and a budget clock — with the clock, the worker pool, the owner check and failure
 * handling passed in.
 */
public final class ChunkService {

	/**
	 * What happens when one piece of work throws — a queue job, or a scan's snapshot, worker, or
	 * callback.
	 */
	@FunctionalInterface
	public interface Failures {
		/** Work owned by {@code owner} of kind {@code kind} threw. */
		void failed(Object owner, String kind, Throwable error);

		/**
		 * A scan started by {@code owner} threw for the chunk keyed {@code chunkKey}. Ignored unless
		 * overridden.
		 */
		default void scanFailed(Object owner, String kind, long chunkKey, Throwable error) {}
	}

	/** Timing numbers for queued work and scans. */
	private final ServiceStats stats = new ServiceStats();

	private final Budget budget;
	private final ChunkIndex index = new ChunkIndex();
	private final WorkQueue queue = new WorkQueue();
	private final WorldCounter world = new WorldCounter();
	private final ScanPipeline scans;
	private final Rules rules;

	// The world these facts are about. When it changes the facts are reset.
	private Object level;

	private long lastTickNs;

	/**
	 * The rules adapter reads the index and the world counter when called, so queued work is
	 * checked against the state at run time, not at submit time.
	 */
	public ChunkService(LongSupplier clock, Supplier<Executor> workers, Predicate<Object> ownerOn, Failures failures) {
		budget = new Budget(clock);
		scans = new ScanPipeline(workers, world, stats);
		rules = new Rules() {
			@Override public boolean ownerOn(Object owner) { return ownerOn.test(owner); }
			@Override public boolean loaded(long chunkKey) { return index.isLoaded(chunkKey); }
			@Override public int generation(long chunkKey) { return index.generation(chunkKey); }
			@Override public int world() { return world.current(); }
			@Override public void failed(Object owner, String kind, Throwable error) {
				failures.failed(owner, kind, error);
			}
			@Override public void scanFailed(Object owner, String kind, long chunkKey, Throwable error) {
				failures.scanFailed(owner, kind, chunkKey, error);
			}
		};
	}

	public Budget budget() { return budget; }
	public ChunkIndex index() { return index; }
	public WorkQueue queue() { return queue; }
	public WorldCounter world() { return world; }
	public ScanPipeline scans() { return scans; }
	public ServiceStats stats() { return stats; }

	/** Time the most recent {@link #tick} spent, delivering and running. */
	public long lastTickNs() { return lastTickNs; }

	/** Rebases the facts on a different world. A world is identified by reference identity. */
	private void seen(Object current) {
		// Identity, not equals: a distinct world object always rebases. Going to or from null
		// (disconnect or join) rebases too.
		if (current == level) return;
		// The reset advances the world counter, so work and scans tagged with the old counter no
		// longer match rules.world().
		reset();
		level = current;
	}

	/**
	 * Records a chunk loading, rebasing first if the world changed.
	 *
	 * @param gameTime game time when the chunk loads, for age in ticks
	 * @param wallMs wall clock when the chunk loads, for age in real seconds
	 */
	public void chunkLoaded(Object current, int cx, int cz, long gameTime, long wallMs) {
		// Rebase before indexing. Otherwise the reset would clear the chunk just recorded for the
		// new world.
		seen(current);
		index.load(cx, cz, gameTime, wallMs);
	}

	/**
	 * Records a chunk's data arriving, rebasing first if the world changed, then bumps its
	 * generation.
	 *
	 * @param gameTime game time when the chunk loads
	 * @param wallMs wall clock when the chunk loads
	 */
	public void chunkData(Object current, int cx, int cz, long gameTime, long wallMs) {
		seen(current);
		index.data(cx, cz, gameTime, wallMs);
	}

	/**
	 * No world check here. An unload only removes the chunk and cannot rebase.
	 */
	public void chunkUnloaded(int cx, int cz) { index.unload(cx, cz); }

	/**
	 * The world was joined, left or changed. {@code current} is the client's world now (null on
	 * disconnect), used to spot that it is a different one. On disconnect the queue's summary is
	 * logged if any work ran.
	 */
	public void worldEvent(Object current) {
		// Logged before seen(), whose reset clears the queue. Only logged when some work actually
		// ran.
		if (current == null && queue.runs() > 0)
			Vantage.LOG.info(queue.summary());
		seen(current);
	}

	/**
	 * A different world: advance the world counter and clear the index, the queue and the scan
	 * pipeline.
	 */
	public void reset() {
		// The counter moves first, so anything tagged before the reset carries a world that no
		// longer matches.
		world.next();
		index.clear();
		queue.clear();
		scans.clear();
	}

	/** Queue work on a chunk; runs when budget allows. */
	public void submit(Object owner, String kind, int cx, int cz, Job job) {
		// Timed from enqueue to the run that finishes it, including ticks spent waiting.
		long t0 = budget.now();
		// t0 is captured once. A job that returns false and runs again on later ticks is timed
		// across all of them, and the wait is recorded only on the finishing run.
		enqueue(owner, kind, cx, cz, b -> {
			boolean done = job.run(b);
			if (done) stats.waited(budget.now() - t0);
			return done;
		});
	}

	/** Queues the job tagged with the chunk's current generation and the current world. */
	private void enqueue(Object owner, String kind, int cx, int cz, Job job) {
		long key = ChunkIndex.key(cx, cz);
		// The generation is NONE for a chunk not yet indexed. Work is tagged with whatever the
		// index says at submit time.
		queue.submit(owner, kind, key, job, index.generation(key), world.current());
	}

	/**
	 * Captures one chunk's state into a snapshot from the queue, then scans it on a background
	 * thread. {@code onResult} is delivered from {@link #tick}.
	 */
	public <S, R> void scan(Object owner, String kind, int cx, int cz,
			Supplier<S> snapshot, Function<S, R> scanner, Consumer<R> onResult) {
		scan(owner, kind, cx, cz, snapshot, scanner, onResult, null);
	}

	/**
	 * As {@link #scan}, plus a callback for when the scan fails.
	 */
	public <S, R> void scan(Object owner, String kind, int cx, int cz,
			Supplier<S> snapshot, Function<S, R> scanner, Consumer<R> onResult,
			Consumer<Throwable> onFailed) {
		long key = ChunkIndex.key(cx, cz);

		// Timed from request to delivery: the queue wait, the scan on its worker, and the delivery.
		long t0 = budget.now();
		// Measures request to delivery, including any ticks spent in the queue and on the worker.
		Consumer<R> timed = r -> {
			stats.waited(budget.now() - t0);
			onResult.accept(r);
		};

		// Snapshot capture goes through the chunk queue, so it counts against the per-tick chunk
		// budget; only the scan itself runs on a worker. A null snapshot starts no scan.
		enqueue(owner, kind, cx, cz, b -> {
			long c0 = budget.now();
			S s = snapshot.get();
			// Only a captured snapshot is timed. A null one records nothing.
			if (s != null) stats.snapshotted(budget.now() - c0);
			// The generation is read at capture, so a result is matched against the data the
			// snapshot actually holds.
			if (s != null) scans.start(owner, kind, key, index.generation(key), s, scanner, timed, onFailed);
			// Always finished: capture is one-shot, and a null snapshot is not retried.
			return true;
		});
	}

	/**
	 * {@link #scan} over a chunk's block entities, with the list wrapped in a
	 * {@link ChunkBlockEntities} carrying the chunk's coordinates and generation.
	 */
	public <R> void scanBlockEntities(Object owner, String kind, int cx, int cz,
			LongFunction<List<BlockEntityInfo>> entities,
			Function<ChunkBlockEntities, R> scanner, Consumer<R> onResult) {
		scanBlockEntities(owner, kind, cx, cz, entities, scanner, onResult, null);
	}

	/** As {@link #scanBlockEntities}, plus a callback for when any part of the scan throws. */
	public <R> void scanBlockEntities(Object owner, String kind, int cx, int cz,
			LongFunction<List<BlockEntityInfo>> entities,
			Function<ChunkBlockEntities, R> scanner, Consumer<R> onResult,
			Consumer<Throwable> onFailed) {
		long key = ChunkIndex.key(cx, cz);
		scan(owner, kind, cx, cz,
				() -> {
					List<BlockEntityInfo> list = entities.apply(key);
					// The generation is read when the list is taken, not when the scan was
					// requested.
					return list == null ? null : new ChunkBlockEntities(cx, cz, index.generation(key), list);
				},
				scanner, onResult, onFailed);
	}

	/** Owner lost: drop its queued work and cancel its scans. */
	public void cancel(Object owner) {
		queue.cancel(owner);
		scans.cancel(owner);
	}

	/**
	 * One tick's worth of work, on the calling thread. Scan results are delivered first, then the
	 * queue runs up to the budget.
	 *
	 * @param limitNs the budget for this tick
	 */
	public void tick(long limitNs) {
		long t0 = budget.now();
		// The limit is set before usage is zeroed, so hasTimeLeft() reflects the caller's limit
		// for this tick.
		budget.limit(limitNs);
		budget.newTick();
		// Delivery runs before the queue and is charged to the same budget, so result callbacks
		// reduce what queued work may use.
		scans.deliver(budget, rules, index);
		queue.run(budget, rules);
		// Covers both delivery and the queue run, whatever the budget allowed.
		lastTickNs = budget.now() - t0;
	}

	/** @return the work waiting for this owner: queued jobs plus scans in flight */
	public int pending(Object owner) {
		// Queued jobs and running scans are counted separately. A scan still waiting for its
		// snapshot counts as a queued job.
		return queue.pending(owner) + scans.inFlight(owner);
	}

	/** @return work dropped by the queue and the scan pipeline */
	public long dropped() { return queue.dropped() + scans.dropped(); }
}
