/*
 * Publishes a block state change by writing the position and new state into one shared instance
 * and firing its cached channel. Each fire overwrites both fields, so the values hold only until
 * the next fire.
 */
package dev.vantage.core.event;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/** A single block changed state. */
public final class BlockUpdateEvent {
    public static final BlockUpdateEvent INSTANCE = new BlockUpdateEvent();
    public static final Events.Channel<BlockUpdateEvent> CHANNEL = Events.channel(BlockUpdateEvent.class);

    public class_2338 pos;
    /** The state after the change. */
    public class_2680 state;

    private BlockUpdateEvent() {}

    public static void fire(class_2338 pos, class_2680 state) {
        INSTANCE.pos = pos;
        INSTANCE.state = state;
        CHANNEL.fire(INSTANCE);
    }
}
