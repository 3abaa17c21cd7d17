package dev.vantage.core.event;

import net.minecraft.class_638;

/**
 * The player moved to a different level while staying in the world: the client level was present
 * before and is present now.
 */
public final class DimensionChangeEvent {
    public static final DimensionChangeEvent INSTANCE = new DimensionChangeEvent();
    public static final Events.Channel<DimensionChangeEvent> CHANNEL = Events.channel(DimensionChangeEvent.class);

    public class_638 level;

    private DimensionChangeEvent() {}

    /**
     * WorldEvents fires this only when a level was present both before and after; a first entry
     * fires WorldJoinEvent instead.
     */
    public static void fire(class_638 level) {
        INSTANCE.level = level;
        CHANNEL.fire(INSTANCE);
    }
}
