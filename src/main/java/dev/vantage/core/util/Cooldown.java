/*
 * Rate-limits actions against any long clock, whether milliseconds or game ticks.
 */
package dev.vantage.core.util;

import java.util.function.LongSupplier;

public final class Cooldown {

	private final long period;
	private final LongSupplier clock;

	private boolean used;
	private long last;

	public Cooldown(long period, LongSupplier clock) {
		this.period = period;
		this.clock = clock;
	}

	public static Cooldown wall(long ms) {
		return new Cooldown(ms, System::currentTimeMillis);
	}

	public static Cooldown wall(long ms, LongSupplier millis) {
		return new Cooldown(ms, millis);
	}

	public static Cooldown ticks(long ticks, LongSupplier gameTime) {
		return new Cooldown(ticks, gameTime);
	}

	public boolean ready() {
		if (!used) return true;
		long now = clock.getAsLong();
		// Ready before first use, after reset, once the period has elapsed, or if the clock went
		// backwards.
		return now < last || now - last >= period;
	}

	public boolean tryUse() {
		if (!ready()) return false;
		used = true;
		last = clock.getAsLong();
		return true;
	}

	public long remaining() {
		// With period 1000, last 5000 and now 5400, this gives 600.
		return !ready() ? period - (clock.getAsLong() - last) : 0L;
	}

	public void reset() {
		used = false;
	}
}
