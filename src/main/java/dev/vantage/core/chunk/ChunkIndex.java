package dev.vantage.core.chunk;

import java.util.HashMap;
import java.util.Map;

/**
 * The set of loaded chunks, with when they loaded and how many times their data has arrived.
 *
 * <p>Kept by chunk key rather than position so membership checks hash a long instead of allocating
 * a position object per call.
 */
public final class ChunkIndex {

	/** The generation reported for a chunk that is not indexed. */
	public static final int NONE = -1;

	/** Receives one chunk's coordinates, load stamps and generation. */
	@FunctionalInterface
	public interface Visitor {
		void visit(int cx, int cz, long gameTime, long wallMs, int generation);
	}

	private static final class Entry {
		final long gameTime;        // world game time when it loaded, for age in ticks
		final long wallMs;          // wall clock when it loaded, for age in seconds
		int generation;             // times data was received; 0 until data arrives

		Entry(long gameTime, long wallMs) { this.gameTime = gameTime; this.wallMs = wallMs; }
	}

	private final Map<Long, Entry> chunks = new HashMap<>();

	/**
	 * cx fills the low 32 bits and cz the high 32 bits. The mask stops a negative cx from
	 * sign-extending into cz's half: cx = -1, cz = 2 gives 0x0000_0002_FFFF_FFFF.
	 */
	public static long key(int cx, int cz) { return (cx & 0xFFFF_FFFFL) | ((long) cz << 32); }

	/**
	 * The cast keeps the low 32 bits, so a negative cx comes back with its sign. keyZ shifts
	 * unsigned before casting.
	 */
	public static int keyX(long key) { return (int) key; }
	public static int keyZ(long key) { return (int) (key >>> 32); }

	/**
	 * A chunk loaded. If it was not already indexed, it is recorded with its load stamps and
	 * generation 0; otherwise it is left alone.
	 */
	public void load(int cx, int cz, long gameTime, long wallMs) {
		// A repeat load keeps the original stamps and generation. Data that arrived first is not
		// reset to 0.
		chunks.computeIfAbsent(key(cx, cz), k -> new Entry(gameTime, wallMs));
	}

	/**
	 * Data was received for a chunk. Records an absent chunk together with the load stamps, then
	 * increments its generation. This is what marks a chunk "charted".
	 *
	 * @return the chunk's new generation
	 */
	public int data(int cx, int cz, long gameTime, long wallMs) {
		// Data may arrive for a chunk not yet indexed. Whichever call indexes it first sets the
		// load stamps.
		Entry e = chunks.computeIfAbsent(key(cx, cz), k -> new Entry(gameTime, wallMs));
		// The first data gives generation 1, so 0 always means indexed but with no data yet.
		return ++e.generation;
	}

	public void unload(int cx, int cz) { chunks.remove(key(cx, cz)); }

	public void clear() { chunks.clear(); }

	public boolean isLoaded(long key) { return chunks.containsKey(key); }
	public boolean isLoaded(int cx, int cz) { return isLoaded(key(cx, cz)); }

	/** @return the chunk's data generation (0 before any data), or {@link #NONE} if it is not loaded */
	public int generation(long key) {
		Entry e = chunks.get(key);
		return e == null ? NONE : e.generation;
	}

	/** @return the game time the chunk was loaded, or -1 if not loaded */
	public long loadedAt(int cx, int cz) {
		Entry e = chunks.get(key(cx, cz));
		return e == null ? -1L : e.gameTime;
	}

	/** @return the wall-clock time the chunk loaded, or -1 if not loaded */
	public long loadedWallMs(int cx, int cz) {
		Entry e = chunks.get(key(cx, cz));
		return e == null ? -1L : e.wallMs;
	}

	public int count() { return chunks.size(); }

	/** Visits each chunk that has charted data, with its load stamps and generation. */
	public void forEach(Visitor v) {
		// Generation 0 entries are skipped. This is the "charted" filter that forEachLoaded does
		// not apply.
		for (var e : chunks.entrySet())
			if (e.getValue().generation >= 1)
				v.visit(keyX(e.getKey()), keyZ(e.getKey()), e.getValue().gameTime, e.getValue().wallMs,
						e.getValue().generation);
	}

	/** Visits every indexed chunk, charted or not. */
	public void forEachLoaded(Visitor v) {
		for (var e : chunks.entrySet())
			v.visit(keyX(e.getKey()), keyZ(e.getKey()), e.getValue().gameTime, e.getValue().wallMs,
					e.getValue().generation);
	}
}
