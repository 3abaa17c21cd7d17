/*
 * Hands each frame's world renderer to listeners by storing it in one reused instance. The channel
 * fires nothing once Terms reports off.
 */
package dev.vantage.core.event;

import dev.vantage.render.R3;

/**
 * Draw in the world: one pass, one frame.
 */
public final class RenderWorldEvent {
    public static final RenderWorldEvent INSTANCE = new RenderWorldEvent();
    public static final Events.Channel<RenderWorldEvent> CHANNEL = Events.channel(RenderWorldEvent.class);

    public R3 r;

    private RenderWorldEvent() {}

    public static void fire(R3 r) {
        INSTANCE.r = r;
        CHANNEL.fire(INSTANCE);
    }
}
