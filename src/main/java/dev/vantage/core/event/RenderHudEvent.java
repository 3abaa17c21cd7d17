package dev.vantage.core.event;

import dev.vantage.core.Ui;

import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Draw the HUD: one pass, one frame. {@code delta} carries the frame's tick delta.
 *
 * The {@link Ui} stack depth is marked before the fire; whatever a listener leaves pushed, by a
 * fault or otherwise, is unwound back to that mark.
 */
public final class RenderHudEvent {
    public static final RenderHudEvent INSTANCE = new RenderHudEvent();
    public static final Events.Channel<RenderHudEvent> CHANNEL = Events.channel(RenderHudEvent.class);

    public class_332 g;
    public class_9779 delta;

    /**
     * The Ui depth taken before this fire. The fault hook reads it, so it must be set before
     * CHANNEL.fire.
     */
    private int mark;

    private RenderHudEvent() {}

    static {
        // A faulting listener may leave the stack deeper than it found it.
        CHANNEL.afterFault = () -> Ui.unwind(INSTANCE.g, INSTANCE.mark);
    }

    /**
     * With no fault sink, the fire throws and the trailing unwind is skipped; the fault hook has
     * already unwound to mark.
     */
    public static void fire(class_332 g, class_9779 delta) {
        INSTANCE.g = g;
        INSTANCE.delta = delta;
        INSTANCE.mark = Ui.depth();
        CHANNEL.fire(INSTANCE);
        // Unwind only what this fire pushed.
        if (Ui.depth() != INSTANCE.mark) Ui.unwind(g, INSTANCE.mark);
    }
}
