/*
 * Announces a chunk column coming into view. The chunk is stored in one reused instance, then the
 * cached channel dispatches it in listener order.
 */
package dev.vantage.core.event;

import net.minecraft.class_2818;

/** A chunk column came into view. */
public final class ChunkLoadEvent {
    public static final ChunkLoadEvent INSTANCE = new ChunkLoadEvent();
    public static final Events.Channel<ChunkLoadEvent> CHANNEL = Events.channel(ChunkLoadEvent.class);

    public class_2818 chunk;

    private ChunkLoadEvent() {}

    public static void fire(class_2818 chunk) {
        INSTANCE.chunk = chunk;
        CHANNEL.fire(INSTANCE);
    }
}
