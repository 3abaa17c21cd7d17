/*
 * Signals one client tick. It carries no payload, so the same instance is fired unchanged every
 * time.
 */
package dev.vantage.core.event;

/** One client tick. */
public final class TickEvent {
    public static final TickEvent INSTANCE = new TickEvent();
    public static final Events.Channel<TickEvent> CHANNEL = Events.channel(TickEvent.class);

    private TickEvent() {}

    public static void fire() {
        CHANNEL.fire(INSTANCE);
    }
}
