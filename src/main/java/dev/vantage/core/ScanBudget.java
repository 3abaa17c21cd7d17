package dev.vantage.core;

import dev.vantage.core.chunk.Chunks;
import dev.vantage.module.client.FrameBudget;

/**
 * Frame-budget gate for the chunk-walking scans, measured against the shared
 * {@link Chunks#budget()} counter.
 */
@SuppressWarnings({"checkstyle:final", "checkstyle:constantname"})
public final class ScanBudget
{

	private ScanBudget()
	{
	}

	/** Starts a new tick on the shared budget. */
	public static void newTick()
	{
		Chunks.budget().newTick();
	}

	/** Whether the gate is enforced right now: always. */
	public static boolean active()
	{
		return true;
	}

	/** Test override for the budget in milliseconds; NaN uses the module setting. */
	public static double testBudgetMs = Double.NaN;

	/**
	 * Per-frame nanosecond ceiling the scans are held to: the {@link FrameBudget} module's
	 * budget when it is on, otherwise the default 2.0 ms.
	 */
	public static long limitNs()
	{
		if (!Double.isNaN(testBudgetMs))
		{
			return (long) (testBudgetMs * 1_000_000);
		}
		FrameBudget b = Modules.get(FrameBudget.class);
		return b != null && b.on() ? (long) (b.budget.get() * 1_000_000) : (long) (2.0 * 1_000_000);
	}

	/** Records scan work against the shared budget. */
	public static void spend(long ns)
	{
		Chunks.budget().spend(ns);
	}

	/** True once the frame's budget is spent: the caller should stop. */
	public static boolean over()
	{
		if (Chunks.budget().used() <= limitNs())
		{
			return false;
		}
		deferred++;
		return true;
	}

	/** Per-loop convenience: skip the budget call on the first iteration. */
	public static boolean go(int i)
	{
		return i == 0 || !over();
	}

	/** Scan passes pushed to a later frame by the budget. */
	public static long deferred;
}
