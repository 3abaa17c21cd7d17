package dev.vantage.core.event;

import net.minecraft.class_638;

/** A level was entered: the client level went from absent to present. */
public final class WorldJoinEvent {
    public static final WorldJoinEvent INSTANCE = new WorldJoinEvent();
    public static final Events.Channel<WorldJoinEvent> CHANNEL = Events.channel(WorldJoinEvent.class);

    public class_638 level;

    private WorldJoinEvent() {}

    /**
     * WorldEvents fires this only when the level was absent before and is present now.
     */
    public static void fire(class_638 level) {
        INSTANCE.level = level;
        CHANNEL.fire(INSTANCE);
    }
}
