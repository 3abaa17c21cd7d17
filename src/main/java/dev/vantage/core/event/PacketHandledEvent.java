/*
 * Announces that an incoming packet was handled, through one reused instance and its cached
 * channel.
 */
package dev.vantage.core.event;

import net.minecraft.class_2596;

/** An incoming packet was handled. */
public final class PacketHandledEvent {
    public static final PacketHandledEvent INSTANCE = new PacketHandledEvent();
    public static final Events.Channel<PacketHandledEvent> CHANNEL = Events.channel(PacketHandledEvent.class);

    public class_2596<?> packet;

    private PacketHandledEvent() {}

    public static void fire(class_2596<?> packet) {
        // An empty channel returns before the write, so packet keeps whatever the last dispatched
        // fire stored.
        if (CHANNEL.size() == 0) return; // nobody listens
        INSTANCE.packet = packet;
        CHANNEL.fire(INSTANCE);
    }
}
