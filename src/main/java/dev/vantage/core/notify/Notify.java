package dev.vantage.core.notify;

import dev.vantage.core.event.Events;

import java.util.function.IntFunction;

/**
 * The single voice through which Vantage speaks to the player. Messages go
 * through the shared {@link Limiter}, so the per-key cooldown and the once-per-key
 * memory (see {@link Limiter#offerOnce}) see everything, and a burst of events
 * collapses into one readable line.
 *
 * <p>Usage is a call and never spends a word on formatting or cooldowns:
 * <pre>
 *   Notify.info(mine, "countdown", 15_000, "Done in " + left + "s");
 *   Notify.error(mine, "Paste failed");
 * </pre>
 *
 * Errors skip the fairness window. Info, success and warning share the fairness
 * window and the per-key cooldown. Code that renders a result in place uses
 * {@link #reply} instead: always shown, never rate-limited.
 *
 * <p>The optional key dedups {@code (owner, key)}: within the cooldown only the
 * first occurrence prints. A null key means the whole text is the key.
 */
public final class Notify {

    /** Owner representing Vantage itself. */
    public static final Events.Owner CORE = new Events.Owner() {
        // Name used in the limiter's count lines.
        @Override public String ownerName() {
            return "Vantage";
        }

        @Override public int ownerRank() {
            return 0;
        }
    };

    /**
     * Monotonic milliseconds, so wall-clock changes do not disturb cooldowns. One limiter is
     * shared by all owners and levels.
     */
    private static final Limiter LIMITER =
            new Limiter(() -> System.nanoTime() / 1_000_000L);

    /**
     * Volatile so a replacement from another thread is seen; callers read it once so ready and
     * show use the same sink.
     */
    private static volatile Sink sink = new ChatSink();

    private Notify() {
    }

    /** Replace the chat sink. */
    public static void sink(Sink s) {
        sink = s;
    }

    // A negative cooldown selects the limiter's default.
    public static void info(Events.Owner owner, String text) {
        post(owner, Level.INFO, null, -1L, text, null);
    }

    public static void info(Events.Owner owner, String key, String text) {
        post(owner, Level.INFO, key, -1L, text, null);
    }

    public static void info(Events.Owner owner, String key, long cooldownMs, String text) {
        post(owner, Level.INFO, key, cooldownMs, text, null);
    }

    public static void success(Events.Owner owner, String text) {
        post(owner, Level.SUCCESS, null, -1L, text, null);
    }

    public static void success(Events.Owner owner, String key, String text) {
        post(owner, Level.SUCCESS, key, -1L, text, null);
    }

    public static void success(Events.Owner owner, String key, long cooldownMs, String text) {
        post(owner, Level.SUCCESS, key, cooldownMs, text, null);
    }

    public static void warning(Events.Owner owner, String text) {
        post(owner, Level.WARNING, null, -1L, text, null);
    }

    public static void warning(Events.Owner owner, String key, String text) {
        post(owner, Level.WARNING, key, -1L, text, null);
    }

    public static void warning(Events.Owner owner, String key, long cooldownMs, String text) {
        post(owner, Level.WARNING, key, cooldownMs, text, null);
    }

    public static void error(Events.Owner owner, String text) {
        post(owner, Level.ERROR, null, -1L, text, null);
    }

    public static void error(Events.Owner owner, String key, String text) {
        post(owner, Level.ERROR, key, -1L, text, null);
    }

    public static void error(Events.Owner owner, String key, long cooldownMs, String text) {
        post(owner, Level.ERROR, key, cooldownMs, text, null);
    }

    /** Full form, including the optional cue folded into the message. */
    public static void post(Events.Owner owner, Level level, String key, long cooldownMs,
                            String text, Sound sound) {
        Sink s = sink;
        // Checked before the limiter, so a message offered while nothing can show it is dropped
        // without using a cooldown or a slot.
        if (!s.ready()) return;
        Limiter.Line line = LIMITER.offer(owner, level, key, cooldownMs, text);
        // The sound plays only with this immediate line; a later (xN) or count line from tick
        // carries none.
        if (line != null) s.show(line.level(), line.text(), sound);
    }

    /**
     * Say {@code text} at most once per {@code key} for the owner. For "here is what
     * this module can do" lines. No timer to tune, because there is no repeat to
     * tune. Goes through a fairness window, so a cold start of many notices is
     * staged rather than thrown. {@code summary} restates held notices as one line
     * (given the held count); without it a generic count line is shown.
     */
    public static void once(Events.Owner owner, Level level, String key, String text) {
        once(owner, level, key, text, null);
    }

    public static void once(Events.Owner owner, Level level, String key, String text,
                            IntFunction<String> summary) {
        Sink s = sink;
        if (!s.ready()) return;
        // An unready sink leaves the key unmarked, so the notice can still show later.
        Limiter.Line line = LIMITER.offerOnce(owner, level, key, text, summary);
        if (line != null) s.show(line.level(), line.text(), null);
    }

    /**
     * Present a result or a value: always shown, never rate-limited, never held
     * back.
     */
    public static void reply(Level level, String text) {
        // No ready check here, unlike the other paths.
        sink.show(level, text, null);
    }

    /** Drain held messages. Call once a frame from the client tick. */
    public static void tick() {
        Sink s = sink;
        if (!s.ready()) return;
        // While not ready, held lines stay in the limiter and come out on a later tick.
        for (Limiter.Line line : LIMITER.tick()) s.show(line.level(), line.text(), null);
    }

    /** World left or disconnect: drop memory of what was said. */
    public static void worldLeft() {
        LIMITER.reset();
    }
}
