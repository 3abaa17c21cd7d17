package dev.vantage.module.client;

/**
 * The counter rule behind Fast XP, free of game state. The gap between bottles
 * in counter units is the client ticks between two throws.
 */
public final class FastXpMath {

    private FastXpMath() {}

    /** Vanilla's own gap, in counter units. */
    public static final int VANILLA = 4;

    /**
     * The counter after a throw, when the use key is held. Never a longer wait
     * than the counter already had, so "faster" can not turn into "slower".
     */
    public static int cap(int counter, int delay) {
        int limit = Math.max(0, Math.min(VANILLA, delay) - 1);
        return Math.min(counter, limit);
    }

    /**
     * Throws within the given number of client ticks of holding the use key,
     * the first one on the first tick.
     */
    public static int throwsIn(int ticks, int delay) {
        int interval = Math.max(1, Math.min(VANILLA, delay));
        return ticks <= 0 ? 0 : 1 + (ticks - 1) / interval;
    }
}
