package dev.vantage.core.chunk;

/**
 * One unit of loaded-chunk work, run within the shared tick budget.
 *
 * <p>{@code run} returns whether the job finished, so a long job can split across ticks.
 *
 * @see Budget
 */
@FunctionalInterface
public interface Job {

	/**
	 * True when finished. False leaves the job to continue on a later tick.
	 */
	boolean run(Budget budget);
}
