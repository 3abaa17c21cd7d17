package dev.vantage.core.event;

import net.minecraft.class_638;

/**
 * Turns a change in level presence into a bus event: a leave when no level remains, a join when
 * there was none before, and a dimension change when there was one before and is one now.
 * Exactly one event fires per call.
 */
public final class WorldEvents {

    private WorldEvents() {}

    /**
     * Fire the bus event for a presence transition. {@code level} is the client level at call
     * time.
     */
    public static void fire(boolean hadWorld, boolean hasWorld, class_638 level) {
        // Leave is tested first, so hadWorld=false with hasWorld=false still fires a leave, and
        // level is ignored.
        if (!hasWorld) WorldLeaveEvent.fire();
        else if (!hadWorld) WorldJoinEvent.fire(level);
        else DimensionChangeEvent.fire(level);
    }
}
