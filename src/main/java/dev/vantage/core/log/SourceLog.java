package dev.vantage.core.log;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * A per-source logger. Every line it emits is tagged with its source string.
 */
public final class SourceLog extends Leveled {

    /** Per-source cap on distinct {@link #once} keys. */
    private static final int MAX_KEYS = 200;
    /**
     * Shared key for every new key past MAX_KEYS, so after the cap only the first such message is
     * logged and the rest are only counted.
     */
    private static final String OTHER = "(other keys)";

    private final LogHub hub;
    private final String source;

    /** Whether {@link #debug} emits. */
    volatile boolean debugOn;

    /** once-keys seen -> total occurrences. */
    private final ConcurrentHashMap<String, AtomicLong> seen = new ConcurrentHashMap<>();

    SourceLog(LogHub hub, String source) {
        this.hub = hub;
        this.source = source;
    }

    public String source() { return source; }

    /** True when {@link #debug} would emit right now. */
    public boolean debugging() {
        return debugOn;
    }

    @Override void emit(LogLevel level, String message, Object[] args) {
        hub.line(level, source, message, args, true);
    }

    public void debug(Supplier<String> message) {
        if (!debugOn) return;
        // The supplier is evaluated only while debugging is on.
        hub.line(LogLevel.DEBUG, source, message.get(), new Object[0], false);
    }

    public void once(String key, Supplier<String> message) {
        once(key, null, message);
    }

    public void once(String key, Throwable thrown, Supplier<String> message) {
        AtomicLong n = seen.get(key);
        if (n == null) {
            if (seen.size() >= MAX_KEYS) {
                key = OTHER;
            }
            // computeIfAbsent: a concurrent first-touch must not lose the race's
            // count, or the repeat count reported later can be wrong.
            n = seen.computeIfAbsent(key, k -> new AtomicLong());
        }
        // Counters start at 0, so only the step from 0 to 1 logs.
        if (n.incrementAndGet() != 1) return; // only the first occurrence is logged
        hub.line(LogLevel.WARN, source, message.get(),
                thrown == null ? new Object[0] : new Object[]{thrown}, true);
    }

    /** Drain repeat counts accumulated since the last call. */
    Map<String, Long> takeRepeats() {
        Map<String, Long> out = new TreeMap<>();
        for (Map.Entry<String, AtomicLong> e : seen.entrySet()) {
            // Reset to 1, not 0, so the key stays marked as logged and later occurrences stay
            // silent. Example: 5 occurrences report 4 repeats and leave the counter at 1.
            long n = e.getValue().getAndUpdate(x -> 1);
            if (n > 1) out.put(e.getKey(), n - 1);
        }
        return out;
    }
}
