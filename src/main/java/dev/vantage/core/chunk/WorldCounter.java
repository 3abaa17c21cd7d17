package dev.vantage.core.chunk;

/**
 * A counter of world changes. Queued work captures it at submit time, and anything carrying an
 * older value gets dropped. It never compares worlds, only numbers.
 *
 * <p>{@link #next} moves to a new value, {@link #current} reads it.</p>
 */
public final class WorldCounter {

    // Read from worker threads, so volatile.
    private volatile int current;

    /**
     * Safe to call from worker threads.
     */
    public int current() { return current; }
    /**
     * The increment is not atomic, so only one thread may call next.
     */
    public int next() { return ++current; }
}
