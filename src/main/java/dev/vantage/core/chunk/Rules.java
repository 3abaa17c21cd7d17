package dev.vantage.core.chunk;

/** Game-bound checks for queued work. */
public interface Rules {

	/** Whether the owner's work may run. */
	boolean ownerOn(Object owner);

	/** Whether the chunk is in the index. */
	boolean loaded(long chunkKey);

	/** The current data generation, or {@link ChunkIndex#NONE} for an unloaded chunk. */
	int generation(long chunkKey);

	/** The current world's counter. */
	int world();

	/** Work threw. */
	void failed(Object owner, String kind, Throwable error);

	/**
	 * A scan's own step threw — taking its snapshot, running its worker, or calling back. Ignored
	 * unless overridden.
	 */
	default void scanFailed(Object owner, String kind, long chunkKey, Throwable error) {}
}
