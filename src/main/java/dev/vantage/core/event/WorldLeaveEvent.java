package dev.vantage.core.event;

/**
 * The world was left: the client level is no longer present. Carries no payload. For "entered a
 * world", see {@link WorldJoinEvent}.
 */
public final class WorldLeaveEvent {
    public static final WorldLeaveEvent INSTANCE = new WorldLeaveEvent();
    public static final Events.Channel<WorldLeaveEvent> CHANNEL = Events.channel(WorldLeaveEvent.class);

    private WorldLeaveEvent() {}

    /**
     * No payload, since the level is already gone; every fire passes the same instance.
     */
    public static void fire() {
        CHANNEL.fire(INSTANCE);
    }
}
