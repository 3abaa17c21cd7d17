/*
 * Announces that a chunk's data was filled in by storing the chunk in one reused instance and
 * firing the cached channel to attached listeners.
 */
package dev.vantage.core.event;

import net.minecraft.class_2818;

/** A chunk was (re)populated with data. */
public final class ChunkDataEvent {
    public static final ChunkDataEvent INSTANCE = new ChunkDataEvent();
    public static final Events.Channel<ChunkDataEvent> CHANNEL = Events.channel(ChunkDataEvent.class);

    public class_2818 chunk;

    private ChunkDataEvent() {}

    public static void fire(class_2818 chunk) {
        INSTANCE.chunk = chunk;
        CHANNEL.fire(INSTANCE);
    }
}
