package dev.vantage.core.event;

import net.minecraft.class_2596;

/**
 * An outbound packet. Fired for every packet the client sends, so it bails early when nobody
 * listens.
 */
public final class PacketOutEvent {
    public static final PacketOutEvent INSTANCE = new PacketOutEvent();
    public static final Events.Channel<PacketOutEvent> CHANNEL = Events.channel(PacketOutEvent.class);

    public class_2596<?> packet;

    private PacketOutEvent() {}

    public static void fire(class_2596<?> packet) {
        // The size check keeps the per-packet cost to one volatile read when no listener is
        // attached.
        if (CHANNEL.size() == 0) return; // nobody listens
        INSTANCE.packet = packet;
        CHANNEL.fire(INSTANCE);
    }
}
