/*
 * Announces an inbound packet through one reused instance. A listener that fires this again
 * mid-call overwrites packet for every listener after it.
 */
package dev.vantage.core.event;

import net.minecraft.class_2596;

/** An inbound packet. */
public final class PacketInEvent {
    public static final PacketInEvent INSTANCE = new PacketInEvent();
    public static final Events.Channel<PacketInEvent> CHANNEL = Events.channel(PacketInEvent.class);

    public class_2596<?> packet;

    private PacketInEvent() {}

    public static void fire(class_2596<?> packet) {
        if (CHANNEL.size() == 0) return; // nobody listens
        INSTANCE.packet = packet;
        CHANNEL.fire(INSTANCE);
    }
}
