/*
 * Announces an entity added to the client world through one reused instance and its cached
 * channel.
 */
package dev.vantage.core.event;

import net.minecraft.class_1297;

/** An entity was added to the client world. */
public final class EntitySpawnEvent {
    public static final EntitySpawnEvent INSTANCE = new EntitySpawnEvent();
    public static final Events.Channel<EntitySpawnEvent> CHANNEL = Events.channel(EntitySpawnEvent.class);

    public class_1297 entity;

    private EntitySpawnEvent() {}

    public static void fire(class_1297 e) {
        // With no listener attached the field is left untouched, so entity may still hold an
        // earlier spawn.
        if (CHANNEL.size() == 0) return; // nobody listens
        INSTANCE.entity = e;
        CHANNEL.fire(INSTANCE);
    }
}
