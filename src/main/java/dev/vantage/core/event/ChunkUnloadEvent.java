/*
 * Announces a chunk column leaving view by its column coordinates alone, with no chunk object. The
 * coordinates are written into one reused instance before the cached channel fires.
 */
package dev.vantage.core.event;

/** A chunk column left view, by column coordinates. */
public final class ChunkUnloadEvent {
    public static final ChunkUnloadEvent INSTANCE = new ChunkUnloadEvent();
    public static final Events.Channel<ChunkUnloadEvent> CHANNEL = Events.channel(ChunkUnloadEvent.class);

    public int cx;
    public int cz;

    private ChunkUnloadEvent() {}

    public static void fire(int cx, int cz) {
        INSTANCE.cx = cx;
        INSTANCE.cz = cz;
        CHANNEL.fire(INSTANCE);
    }
}
