package dev.vantage.core.chunk;

import dev.vantage.core.Perf;
import dev.vantage.core.ScanBudget;
import dev.vantage.core.event.BlockUpdateEvent;
import dev.vantage.core.event.ChunkDataEvent;
import dev.vantage.core.event.ChunkLoadEvent;
import dev.vantage.core.event.ChunkUnloadEvent;
import dev.vantage.core.event.DimensionChangeEvent;
import dev.vantage.core.event.Events;
import dev.vantage.core.event.TickEvent;
import dev.vantage.core.event.WorldJoinEvent;
import dev.vantage.core.event.WorldLeaveEvent;
import dev.vantage.core.log.Log;
import dev.vantage.core.log.SourceLog;
import dev.vantage.core.util.ChunkMath;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2586;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_310;

/**
 * The façade binding the {@link ChunkService} pipeline to game events and Minecraft: chunk work
 * on the client thread, snapshot scans on a background pool, {@code System.nanoTime} as clock.
 */
public final class Chunks implements Events.Owner {

	/** The owner of the event group below. */
	private static final Chunks OWNER = new Chunks();

	/**
	 * Static fields initialise in textual order: OWNER must be set before this line, or the group
	 * is built with null.
	 */
	private static final Events.Group GROUP = new Events.Group(OWNER);

	/**
	 * Chunks::workers is only called when a scan needs a worker, so the pool is created lazily.
	 */
	private static final ChunkService SERVICE = new ChunkService(System::nanoTime, Chunks::workers,
			Chunks::ownerOn, new Faults());

	private static final BlockEntityCache BLOCK_ENTITIES = new BlockEntityCache();

	private static Executor pool;

	private Chunks() {}

	@Override public String ownerName() { return "chunk service"; }
	@Override public int ownerRank() { return 0; }

	/** Priority every handler below is registered at. */
	private static final int FIRST = 100;

	public static void init() {
		// Registered once: a group with declared handlers has already been set up.
		if (GROUP.declared() > 0) return;
		GROUP.listen(ChunkLoadEvent.class, FIRST,
				e -> SERVICE.chunkLoaded(e.chunk.method_12200(),
						e.chunk.method_12004().field_9181, e.chunk.method_12004().field_9180,
						e.chunk.method_12200().method_75260(), System.currentTimeMillis()));
		// Data arriving bumps the chunk's generation; it rebases on a world change the same way the load does.
		GROUP.listen(ChunkDataEvent.class, FIRST,
				e -> SERVICE.chunkData(e.chunk.method_12200(),
						e.chunk.method_12004().field_9181, e.chunk.method_12004().field_9180,
						e.chunk.method_12200().method_75260(), System.currentTimeMillis()));
		// Both the index entry and the cached block-entity list go, so a reload starts from
		// nothing.
		GROUP.listen(ChunkUnloadEvent.class, FIRST, e -> {
			SERVICE.chunkUnloaded(e.cx, e.cz);
			BLOCK_ENTITIES.unloaded(ChunkIndex.key(e.cx, e.cz));
		});
		// A block change can put a block entity in a chunk or take one out; the chunk's cached list
		// is dropped so the next read rebuilds it.
		GROUP.listen(BlockUpdateEvent.class, FIRST, e -> {
			// The chunk key is built from the block position's x and z.
			long key = ChunkIndex.key(ChunkMath.chunk(e.pos.method_10263()), ChunkMath.chunk(e.pos.method_10260()));
			// Avoids allocating the position predicate for chunks with no cached list.
			if (BLOCK_ENTITIES.has(key))
				BLOCK_ENTITIES.blockChanged(key, e.state.method_31709(), info -> info.pos().equals(e.pos));
		});
		// The client's world is read when the event fires. It may be null on leave, which
		// worldEvent treats as a disconnect.
		GROUP.listen(WorldJoinEvent.class, FIRST, e -> SERVICE.worldEvent(class_310.method_1551().field_1687));
		GROUP.listen(WorldLeaveEvent.class, FIRST, e -> SERVICE.worldEvent(class_310.method_1551().field_1687));
		GROUP.listen(DimensionChangeEvent.class, FIRST, e -> SERVICE.worldEvent(class_310.method_1551().field_1687));
		// Run the chunk queue every client tick. Results deliver first, then work runs to budget.
		GROUP.listen(TickEvent.class, FIRST, e -> {
			long t0 = System.nanoTime();
			// Add the deferrals this tick caused to the shared scan budget's count.
			long late = SERVICE.queue().deferrals();
			SERVICE.tick(ScanBudget.limitNs());
			ScanBudget.deferred += SERVICE.queue().deferrals() - late;
			// Delivery and queue run together — this is the combined cost.
			Perf.add("chunk queue", System.nanoTime() - t0);
		});
		GROUP.attach();
	}

	// ---- Loaded-chunk membership and age ----

	/** Whether the chunk is indexed — loaded, with or without data. */
	public static boolean isLoaded(int cx, int cz) { return SERVICE.index().isLoaded(cx, cz); }

	/** game time the chunk loaded, for age in ticks, or -1 if not loaded. */
	public static long loadedAt(int cx, int cz) { return SERVICE.index().loadedAt(cx, cz); }

	/** wall clock the chunk loaded, for age in real time, or -1 if not loaded. */
	public static long loadedWallMs(int cx, int cz) { return SERVICE.index().loadedWallMs(cx, cz); }

	/** The chunk's data generation, or {@link ChunkIndex#NONE} if it is not loaded. */
	public static int generation(int cx, int cz) { return SERVICE.index().generation(ChunkIndex.key(cx, cz)); }

	/** How many chunks are loaded. */
	public static int count() { return SERVICE.index().count(); }

	/** Visits each loaded chunk whose data has arrived. */
	public static void forEach(ChunkIndex.Visitor v) { SERVICE.index().forEach(v); }

	/**
	 * Visits every loaded chunk, its generation 0 when no data has come for it yet.
	 * {@link #forEach} would hide those.
	 */
	public static void forEachLoaded(ChunkIndex.Visitor v) { SERVICE.index().forEachLoaded(v); }

	// ---- Queued work ----

	/** Fire-and-forget chunk work. */
	public static void submit(Object owner, String kind, int cx, int cz, Job job) {
		SERVICE.submit(owner, kind, cx, cz, job);
	}

	/**
	 * Block entities in a loaded chunk, for off-thread scanning.
	 *
	 * <p>Cached until that chunk's data changes, a block changes in it, or it unloads. Empty for
	 * a chunk that is not indexed or not present in the client world.
	 */
	public static List<BlockEntityInfo> blockEntities(int cx, int cz) {
		long key = ChunkIndex.key(cx, cz);
		int gen = SERVICE.index().generation(key);
		// An unindexed chunk returns empty without touching the cache, so nothing is cached for
		// it.
		if (gen == ChunkIndex.NONE) return List.of();
		// The world counter is part of the cache check, so a list from the previous world is never
		// reused even when chunk key and generation coincide.
		return BLOCK_ENTITIES.get(key, SERVICE.world().current(), gen, () -> {
			class_2818 chunk = liveChunk(cx, cz);
			// Null, not empty: the cache stores nothing and answers with an empty list.
			if (chunk == null) return null;
			List<BlockEntityInfo> list = new ArrayList<>(chunk.method_12214().size());
			for (class_2586 be : chunk.method_12214().values())
				list.add(new BlockEntityInfo(be.method_11016(), be.method_11017(), be.method_11010()));
			return list;
		});
	}

	/**
	 * Snapshots one loaded chunk on the client thread, then runs {@code scanner} on a background
	 * thread. The result is delivered from the client tick.
	 */
	public static <R> void scan(Object owner, String kind, int cx, int cz,
			Function<ChunkSnapshot, R> scanner, Consumer<R> onResult) {
		scan(owner, kind, cx, cz, scanner, onResult, null);
	}

	public static <R> void scan(Object owner, String kind, int cx, int cz,
			Function<ChunkSnapshot, R> scanner, Consumer<R> onResult, Consumer<Throwable> onFailed) {
		SERVICE.scan(owner, kind, cx, cz, () -> snapshot(cx, cz), scanner, onResult, onFailed);
	}

	/**
	 * {@link #scan} over a chunk's block entities. The scanner receives a {@link ChunkBlockEntities},
	 * never a live chunk.
	 */
	public static <R> void scanBlockEntities(Object owner, String kind, int cx, int cz,
			Function<ChunkBlockEntities, R> scanner, Consumer<R> onResult) {
		scanBlockEntities(owner, kind, cx, cz, scanner, onResult, null);
	}

	public static <R> void scanBlockEntities(Object owner, String kind, int cx, int cz,
			Function<ChunkBlockEntities, R> scanner, Consumer<R> onResult, Consumer<Throwable> onFailed) {
		SERVICE.scanBlockEntities(owner, kind, cx, cz,
				// blockEntities answers an absent chunk with an empty list; null skips the scan instead.
				key -> liveChunk(cx, cz) == null ? null : blockEntities(cx, cz),
				scanner, onResult, onFailed);
	}

	/** Owner lost interest. Drops its queued chunk work and cancels its in-flight scans. */
	public static void cancel(Object owner) { SERVICE.cancel(owner); }

	/**
	 * Capture one loaded chunk on the client thread: a copy of every section and the list of its
	 * block entities. Null if the chunk isn't present.
	 */
	private static ChunkSnapshot snapshot(int cx, int cz) {
		class_2818 chunk = liveChunk(cx, cz);
		if (chunk == null) return null;
		class_2826[] live = chunk.method_12006();
		// Each section is copied, so the worker never reads a section the client thread is still
		// changing.
		class_2826[] copy = new class_2826[live.length];
		for (int i = 0; i < live.length; i++)
			copy[i] = live[i].method_61771();   // independent copy — decoupled from the live chunk
		// The generation and block entities are read at capture time, on the client thread.
		return new ChunkSnapshot(cx, cz, SERVICE.index().generation(ChunkIndex.key(cx, cz)),
				chunk.method_32891(), copy, blockEntities(cx, cz));
	}

	private static class_2818 liveChunk(int cx, int cz) {
		var mc = class_310.method_1551();
		if (mc.field_1687 == null) return null;
		// Anything other than a class_2818, including null, gives null.
		return mc.field_1687.method_2935().method_2857(cx, cz, class_2806.field_12803, false)
				instanceof class_2818 c ? c : null;
	}

	// ---- Introspection (bookkeeping only; never changes state) ----
	public static int queueLength() { return SERVICE.queue().length(); }
	public static long jobsRun() { return SERVICE.queue().runs(); }
	public static int pending(Object owner) { return SERVICE.pending(owner); }
	public static long jobsDropped() { return SERVICE.dropped(); }
	public static double lastTickMs() { return SERVICE.lastTickNs() / 1e6; }

	/** Scans that failed. */
	public static long scansFailed() { return SERVICE.scans().failed(); }
	public static int snapshotsWaiting() { return SERVICE.scans().snapshotsWaiting(); }
	public static int resultsWaiting() { return SERVICE.scans().resultsWaiting(); }

	/** Queue-wide health. */
	public static ServiceStats stats() { return SERVICE.stats(); }

	/** The most chunk work that waited at once since the last {@link #resetPeak}. */
	public static int peakQueue() { return SERVICE.queue().peak(); }
	public static void resetPeak() { SERVICE.queue().resetPeak(); }

	/** The chunk budget. */
	public static Budget budget() { return SERVICE.budget(); }

	// ---- Binding to Core and Minecraft ----

	/** A module's work runs only while it is on; any other owner is always on. */
	private static boolean ownerOn(Object owner) {
		// Non-module owners have no on/off state, so their work always runs.
		return !(owner instanceof dev.vantage.core.Module m) || m.on();
	}

	/**
	 * Synchronized, so concurrent first calls cannot create two pools.
	 */
	private static synchronized Executor workers() {
		if (pool == null) {
			// Two low-priority daemon workers that time out when idle.
			 ThreadPoolExecutor p = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
					 new LinkedBlockingQueue<>(), r -> {
				Thread t = new Thread(r, "Vantage chunk scan");
				t.setDaemon(true);
				t.setPriority(Thread.MIN_PRIORITY);
				return t;
			});
			// With this, even the two core threads exit after 30 s idle and restart on demand.
			p.allowCoreThreadTimeOut(true);
			pool = p;
		}
		return pool;
	}

	/** Routes the service's failure reports to {@link #failed} and the logs. */
	private static final class Faults implements ChunkService.Failures {
		@Override public void failed(Object owner, String kind, Throwable error) {
			Chunks.failed(owner, kind, error);
		}

		@Override public void scanFailed(Object owner, String kind, long chunkKey, Throwable error) {
			// The name is used in the once-key, so failures are grouped per owner, kind and
			// exception class.
			String name = owner instanceof Events.Owner o ? o.ownerName() : String.valueOf(owner);
			// A module's failures go to its own log, anything else to the core chunk log.
			SourceLog log = owner instanceof dev.vantage.core.Module m ? m.log() : Log.core("chunks");
			// Logged once per owner, kind and exception type; not per chunk.
			log.once("scan-failed " + name + " " + kind + " " + error.getClass().getName(), error, () ->
					"scan '" + kind + "' of " + name + " failed for chunk "
					+ ChunkIndex.keyX(chunkKey) + ", " + ChunkIndex.keyZ(chunkKey) + " (" + error
					+ "); later failures of this kind are only counted");
		}
	}

	/**
	 * Report a work failure. For a module, the failure is rethrown from a listener of the module's
	 * own; for everything else it is logged.
	 */
	private static void failed(Object owner, String kind, Throwable error) {
		if (owner instanceof dev.vantage.core.Module m) {
			// A temporary group owned by the module, so the failure is attributed to it.
			var g = new Events.Group(m).listen(JobFailed.class, e -> {
				throw new IllegalStateException("chunk work '" + e.kind + "' failed", e.error);
			});
			g.attach();
			try {
				Events.fire(new JobFailed(kind, error));
			} finally {
				// Detached in finally, so the temporary listener is removed even if the fire
				// throws.
				g.detach();
			}
		} else {
			// Keyed by kind only: different non-module owners failing with the same kind share one
			// log line.
			Log.core("chunks").once("job-failed " + kind, error, () ->
					"chunk work '" + kind + "' of " + owner
					+ " failed (later failures of this kind are only counted)");
		}
	}

	private record JobFailed(String kind, Throwable error) {}
}
