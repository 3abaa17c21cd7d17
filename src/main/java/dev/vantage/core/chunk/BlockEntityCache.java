package dev.vantage.core.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Per-chunk list of block entities, cached and invalidated as chunks unload and change.
 *
 * <p>Walking a chunk's block-entity map on every query is an allocation per call; this keeps the
 * built list until the chunk changes, unloads, or its generation or world moves on.
 */
final class BlockEntityCache {

	/**
	 * The world counter and data generation this list was built under; a later read reuses the
	 * list only if both still match.
	 */
	private record Cached(int world, int generation, List<BlockEntityInfo> list) {}

	private final Map<Long, Cached> chunks = new HashMap<>();

	/** The cached list for {@code chunk}, rebuilt when the world or the chunk's data changed. */
	List<BlockEntityInfo> get(long chunk, int world, int generation, Supplier<List<BlockEntityInfo>> build) {
		Cached c = chunks.get(chunk);
		// Any mismatch, including a list left over from the previous world with the same chunk
		// key, falls through to a rebuild that replaces the entry.
		if (c != null && c.world == world && c.generation == generation) return c.list;
		List<BlockEntityInfo> built = build.get();
		if (built == null) return List.of();       // chunk not available: empty, and nothing cached
		// The cached list is an unmodifiable copy, so a caller cannot change what later readers
		// get, and later changes to the builder's list do not reach it.
		List<BlockEntityInfo> list = List.copyOf(built);
		chunks.put(chunk, new Cached(world, generation, list));
		return list;
	}

	/**
	 * Lets a caller skip building a predicate for a chunk with nothing cached.
	 */
	boolean has(long chunk) { return chunks.containsKey(chunk); }

	/** A chunk going away makes its list meaningless. */
	void unloaded(long chunk) { chunks.remove(chunk); }

	/**
	 * A block changed at a position inside {@code chunk}. Its list is dropped when the new state
	 * has a block entity of its own, or when one of the listed entities sat where the block is
	 * now — a position match where the block did not actually change harmlessly forces a rebuild.
	 */
	void blockChanged(long chunk, boolean newStateHasBlockEntity, Predicate<BlockEntityInfo> wasListed) {
		Cached c = chunks.get(chunk);
		if (c == null) return;                     // nothing built for it yet; the next read builds fresh
		// Drops the list without patching it, so the next get rebuilds it from the live chunk.
		if (newStateHasBlockEntity || c.list.stream().anyMatch(wasListed))
			chunks.remove(chunk);
	}
}
