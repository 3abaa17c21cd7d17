package dev.vantage.core.notify;

import dev.vantage.core.event.Events;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;

/**
 * The rate limiter between the process and the player. It turns a pile up into what
 * the player can actually use.
 *
 * <p>Used by the {@link Notify} facade. For every {@code (owner, key)} pair it
 * holds at most one message per cooldown window, and when several keys from the
 * same owner go off at once it lets a few through, coalesces the rest into one
 * count line, and never lets one talkative module shut the others up.
 */
public final class Limiter {

    /** Default per-key cooldown: one message per key per 3 s. */
    public static final long DEFAULT_COOLDOWN_MS = 3_000;
    /** Fairness window: at most {@link #MAX_LINES} per owner per 10 s. */
    public static final long WINDOW_MS = 10_000;
    /** Overflow drains once the owner has been quiet this long. */
    public static final long QUIET_MS = 2_000;
    /** Fairness window and quiet time for {@link #offerOnce} notices. */
    public static final long ONCE_WINDOW_MS = 1_000;
    /** Bounds the dedup set for pathological callers. */
    public static final int MAX_ONCE_KEYS = 10_000;
    /** Lines one owner may show per fairness window. */
    public static final int MAX_LINES = 5;

    /**
     * One message to print. {@code text} may carry a " (xN)" suffix when it
     * restates earlier suppressed repeats of the same key.
     */
    public record Line(Events.Owner owner, Level level, String text) {}

    /** Per {@code (owner, key)} state. */
    private static final class KeyState {
        long shownAt;
        long cooldown;
        /**
         * Repeats suppressed inside the cooldown; only error keys ever raise it.
         */
        int pending;
        /**
         * Text and level of the latest repeat, restated with the (xN) count.
         */
        String text;
        Level level;
    }

    /** Per owner fairness state. */
    private static final class OwnerState {
        final Map<String, KeyState> keys = new HashMap<>();
        // The rolling window is a set of show timestamps. Once a stamp is older
        // than the window it is discarded, so a free slot needs no per slot timer
        // and a quiet owner costs nothing.
        final ArrayDeque<Long> shown = new ArrayDeque<>();
        /**
         * Lines refused by the fairness cap since the last count line.
         */
        int held;
        /**
         * Time of the last non-error offer, including dropped and held ones, so steady chatter
         * keeps postponing the count line.
         */
        long lastCall;
        // {@link #offerOnce} keys
        final Set<String> once = new HashSet<>();
        final ArrayDeque<Long> onceShown = new ArrayDeque<>();
        int onceHeld;
        long lastOnce;
        Level onceLevel;
        IntFunction<String> onceSummary;
    }

    private final LongSupplier clock;
    /**
     * Identity map: owners are matched by reference, not by equals.
     */
    private final Map<Events.Owner, OwnerState> owners = new IdentityHashMap<>();

    /** Clock in milliseconds, monotonic. Injected so it is unit tested without mc. */
    public Limiter(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Offer a message. Returns the line to print, or {@code null} when it was
     * duplicate within the key's cooldown or held back by fairness.
     */
    public synchronized Line offer(Events.Owner owner, Level level, String key,
                                   long cooldownMs, String text) {
        long now = clock.getAsLong();
        // A null key makes identical texts collapse into one key.
        String k = key == null ? text : key;
        // Negative selects the default; 0 disables dedup, since now - shownAt < 0 never holds on a
        // monotonic clock.
        long cooldown = cooldownMs < 0 ? DEFAULT_COOLDOWN_MS : cooldownMs;
        OwnerState os = owners.computeIfAbsent(owner, o -> new OwnerState());
        KeyState ks = os.keys.get(k);
        // Errors skip the fairness window; repeats inside the cooldown are counted
        // and restated later.
        if (level == Level.ERROR) {
            // Errors never touch lastCall or the shown window, so they neither use a fairness slot
            // nor delay the held count line.
            if (ks != null && now - ks.shownAt < ks.cooldown) {
                ks.pending++;
                ks.text = text;
                ks.level = level;
                return null;
            }
            // pending + 1 includes this line. Example: two suppressed repeats, then this one after
            // the cooldown, shows " (x3)".
            String shown = ks == null || ks.pending == 0 ? text
                    : text + " (x" + (ks.pending + 1) + ")";
            remember(os, k, ks, now, cooldown, text, level);
            return new Line(owner, level, shown);
        }
        os.lastCall = now;
        // A key inside its window is dropped, never re-printed.
        if (ks != null && now - ks.shownAt < ks.cooldown) {
            return null;
        }
        // Forget timestamps that have aged out of the owner's window.
        while (!os.shown.isEmpty() && now - os.shown.peekFirst() >= WINDOW_MS) {
            os.shown.pollFirst();
        }
        // Example: five lines shown within 10 s, so the sixth is held until the oldest stamp ages
        // out.
        if (os.shown.size() >= MAX_LINES) {
            os.held++;                 // counted and reported later
            return null;
        }
        // Only shown lines take a slot; held and dropped ones do not.
        os.shown.addLast(now);
        remember(os, k, ks, now, cooldown, text, level);
        return new Line(owner, level, text);
    }

    /**
     * A one-shot notice that never repeats: the owner sees it at most once per
     * {@code key} until {@link #reset}. At most {@link #MAX_LINES} are shown per
     * {@link #ONCE_WINDOW_MS}; a notice over that cap is held and later restated
     * as one count via {@code summary} (given the count of held notices).
     */
    public synchronized Line offerOnce(Events.Owner owner, Level level, String key,
                                       String text, IntFunction<String> summary) {
        long now = clock.getAsLong();
        OwnerState os = owners.computeIfAbsent(owner, o -> new OwnerState());
        // A held notice also marks its key, so it is never shown on its own later, only inside the
        // count.
        if (os.once.contains(key)) return null;
        os.lastOnce = now;
        while (!os.onceShown.isEmpty() && now - os.onceShown.peekFirst() >= ONCE_WINDOW_MS) {
            os.onceShown.pollFirst();
        }
        // Up to MAX_LINES per window print immediately.
        if (os.once.size() < MAX_ONCE_KEYS && os.onceShown.size() < MAX_LINES) {
            os.once.add(key);
            os.onceShown.addLast(now);
            return new Line(owner, level, text);
        }
        // Over the cap (or the dedup set is full): hold it and restate as one
        // count line once the owner is quiet.
        if (os.once.size() < MAX_ONCE_KEYS) os.once.add(key);
        os.onceHeld++;
        // The latest held notice's level and summary are used for the whole count line.
        os.onceLevel = level;
        os.onceSummary = summary;
        return null;
    }

    private static void remember(OwnerState os, String key, KeyState old,
                                 long now, long cooldown, String text, Level level) {
        KeyState ks = old != null ? old : new KeyState();
        ks.shownAt = now;
        ks.cooldown = cooldown;
        ks.pending = 0;
        ks.text = text;
        ks.level = level;
        if (old == null) os.keys.put(key, ks);
    }

    /**
     * Drain. Call once a frame from the client tick. A repeated key prints one
     * {@code (xN)} line when its cooldown lapses; held lines return once their
     * owner has been quiet for {@link #QUIET_MS}.
     */
    public synchronized List<Line> tick() {
        if (owners.isEmpty()) return List.of();
        long now = clock.getAsLong();
        List<Line> out = null;
        Iterator<Map.Entry<Events.Owner, OwnerState>> oi = owners.entrySet().iterator();
        while (oi.hasNext()) {
            Map.Entry<Events.Owner, OwnerState> oe = oi.next();
            Events.Owner owner = oe.getKey();
            OwnerState os = oe.getValue();
            // Held overflow comes back only once the owner has stopped talking,
            // so a busy screen is never followed by another wall.
            if (os.held > 0 && now - os.lastCall >= QUIET_MS) {
                if (out == null) out = new ArrayList<>();
                out.add(new Line(owner, Level.INFO,
                        owner.ownerName() + ": " + os.held + " more messages held back"));
                os.held = 0;
            }
            // Held once-notices restate as one count once the owner has been quiet
            // for the once window.
            if (os.onceHeld > 0 && now - os.lastOnce >= ONCE_WINDOW_MS) {
                if (out == null) out = new ArrayList<>();
                out.add(new Line(owner, os.onceLevel,
                        os.onceSummary != null ? os.onceSummary.apply(os.onceHeld)
                                : owner.ownerName() + ": " + os.onceHeld + " more"));
                os.onceHeld = 0;
            }
            // A lapsed key with repeats restates once; a lapsed key without repeats
            // is forgotten, so the map only holds keys still inside their cooldown.
            Iterator<KeyState> ki = os.keys.values().iterator();
            while (ki.hasNext()) {
                KeyState ks = ki.next();
                if (now - ks.shownAt < ks.cooldown) continue;
                if (ks.pending > 0) {
                    if (out == null) out = new ArrayList<>();
                    out.add(new Line(owner, ks.level,
                            ks.text + " (x" + (ks.pending + 1) + ")"));
                    // Restart the cooldown so the next repeats are counted from here; the key
                    // stays until a full cooldown passes with no repeat.
                    ks.pending = 0;
                    ks.shownAt = now;
                } else {
                    ki.remove();
                }
            }
            // Evict timestamps that aged out of the fairness windows.
            while (!os.shown.isEmpty() && now - os.shown.peekFirst() >= WINDOW_MS) {
                os.shown.pollFirst();
            }
            while (!os.onceShown.isEmpty() && now - os.onceShown.peekFirst() >= ONCE_WINDOW_MS) {
                os.onceShown.pollFirst();
            }
            // Any once key keeps the owner's state, and with it the dedup memory, until reset.
            if (os.keys.isEmpty() && os.shown.isEmpty() && os.held == 0
                    && os.once.isEmpty() && os.onceHeld == 0) oi.remove();
        }
        return out == null ? List.of() : out;
    }

    /** World left or disconnect: the past no longer describes anything on screen. */
    public synchronized void reset() {
        // Also clears the once keys, so one-shot notices can show again.
        owners.clear();
    }
}
