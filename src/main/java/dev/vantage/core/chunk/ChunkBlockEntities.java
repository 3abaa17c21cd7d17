package dev.vantage.core.chunk;

import java.util.List;

/**
 * Immutable capture of the block entities in one loaded chunk, for off-thread scanning.
 *
 * <p>Deliberately narrower than {@link ChunkSnapshot}: it carries no block sections, only the
 * entity list, for anything that tracks block entities without paying to copy terrain it never
 * reads.
 */
public record ChunkBlockEntities(int cx, int cz, int generation, List<BlockEntityInfo> blockEntities) {

	public ChunkBlockEntities {
		// The record holds a copy, so later changes to the caller's list never reach the worker.
		// List.copyOf also rejects null entries.
		blockEntities = List.copyOf(blockEntities);
	}
}
