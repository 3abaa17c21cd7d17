package dev.vantage.core.chunk;

import java.util.function.LongSupplier;

/**
 * The chunk pipeline's share of the tick budget — 2 ms unless set otherwise.
 *
 * Clocked against an injectable source so the limit and mid-job budget checks can be tested
 * without real chunk work.
 */
public final class Budget {

	public static final long DEFAULT_NS = 2_000_000L;   // 2 ms

	private final LongSupplier clock;
	private long limitNs = DEFAULT_NS;
	private long usedNs;          // committed work: finished slices plus spent estimates (see begin/end)
	/**
	 * The -1 sentinel is what tells used() whether a running slice must be added on top of usedNs.
	 */
	private long jobStart = -1L;  // >= 0 only while a slice is running

	public Budget(LongSupplier clock) { this.clock = clock; }

	public long now() { return clock.getAsLong(); }

	/** Reset the per-tick usage counter. Called once at the start of each {@link ChunkService#tick}. */
	public void newTick() { usedNs = 0L; }

	/** A slice is beginning: its running time counts towards {@link #used()} until {@link #end()}. */
	public void begin() { jobStart = clock.getAsLong(); }

	/** The running slice is over: commit the time from its start up to the clock now. */
	public void end() {
		// Commits the elapsed time. Clearing jobStart next stops used() from counting the same
		// slice twice.
		usedNs += clock.getAsLong() - jobStart;
		jobStart = -1L;
	}

	/** Charge a cost without timing it — a job's own estimate. */
	public void spend(long ns) { usedNs += ns; }

	/** Everything spent this tick — measured work plus what was only estimated. */
	public long used() { return jobStart >= 0L ? usedNs + (clock.getAsLong() - jobStart) : usedNs; }

	public long limit() { return limitNs; }
	public void limit(long ns) { limitNs = ns; }

	/**
	 * Negative once a slice has overrun the limit.
	 */
	public long timeLeft() { return limitNs - used(); }

	/** True while another slice may start this tick. */
	public boolean hasTimeLeft() { return used() < limitNs; }
}
