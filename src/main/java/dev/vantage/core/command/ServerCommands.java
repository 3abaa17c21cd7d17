package dev.vantage.core.command;

import dev.vantage.core.event.Events;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends commands to the server, spaced out so they do not flood it.
 *
 * <p>Everything outgoing goes through here: never more often than {@link #MIN_GAP_MS}, in the
 * order it was called.
 */
public final class ServerCommands {

    private static final Logger LOG = LoggerFactory.getLogger("vantage.servercommands");

    /** Shortest gap between two commands. */
    public static final long MIN_GAP_MS = 250L;

    private final LongSupplier clock;
    private final Consumer<String> wire;
    private final BooleanSupplier joined;

    private record Waiting(Events.Owner owner, String text) {}

    private final ArrayDeque<Waiting> queue = new ArrayDeque<>();
    /**
     * Half of Long.MIN_VALUE, so now minus lastSent cannot overflow and the first send never
     * waits.
     */
    private long lastSent = Long.MIN_VALUE / 2;

    /** Takes the clock and the wire so the tests can run both. */
    public ServerCommands(LongSupplier clockMillis, Consumer<String> wire, BooleanSupplier joined) {
        this.clock = clockMillis;
        this.wire = wire;
        this.joined = joined;
    }

    /**
     * No server is joined by default, so every send returns false until install.
     */
    private static ServerCommands main = new ServerCommands(System::currentTimeMillis, t -> {}, () -> false);

    /**
     * A new instance, so anything queued in the old one is left behind.
     */
    public static void install(Consumer<String> wire, BooleanSupplier joined) {
        main = new ServerCommands(System::currentTimeMillis, wire, joined);
    }

    /**
     * Sends one command now if the gap has passed and nothing is waiting, otherwise queues it for
     * a later {@link #tick}. False means the send is refused outright: the text is empty apart
     * from leading slashes, or no server is joined.
     *
     * @param owner only kept for the log
     */
    public static boolean send(Events.Owner owner, String text) {
        return main.sendNow(owner, text);
    }

    /** Sends waiting commands once the gap has passed. Called from the client tick. */
    public static void tick() {
        main.drain();
    }

    /** Empties the main queue. */
    public static void clear() {
        main.drop();
    }

    // The logic lives in instances with replaceable dependencies; the static methods use the main one.

    public boolean sendNow(Events.Owner owner, String text) {
        String t = text == null ? "" : text.strip();
        // The user may type the slash themselves, and we must not end up sending two of them.
        while (t.startsWith("/")) t = t.substring(1).stripLeading();
        // A refused command is neither sent nor queued.
        if (t.isEmpty() || !joined.getAsBoolean()) return false;
        // First out if nothing is waiting. Otherwise keep it in the order it was called.
        if (queue.isEmpty() && clock.getAsLong() - lastSent >= MIN_GAP_MS) out(new Waiting(owner, t));
        else queue.add(new Waiting(owner, t));
        return true;
    }

    /** The pacing rule, without a client. */
    public void drain() {
        if (queue.isEmpty()) return;
        if (!joined.getAsBoolean()) {
            // No server to send to any more, so the waiting commands are dropped.
            queue.clear();
            return;
        }
        // At most one per tick, so each waiting command is at least MIN_GAP_MS behind the one
        // before.
        if (clock.getAsLong() - lastSent >= MIN_GAP_MS) out(queue.poll());
    }

    public void drop() {
        queue.clear();
    }

    public int waiting() {
        return queue.size();
    }

    private void out(Waiting w) {
        // Set before the wire is called, so the gap counts even if sending throws.
        lastSent = clock.getAsLong();
        // A null owner is logged as "?".
        LOG.debug("{} sends /{}", w.owner == null ? "?" : w.owner.ownerName(), w.text);
        wire.accept(w.text);
    }
}
