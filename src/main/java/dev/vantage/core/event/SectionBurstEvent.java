package dev.vantage.core.event;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4076;

/**
 * A section received a burst of block changes: how many, and the first of them with its state.
 */
public final class SectionBurstEvent {
    public static final SectionBurstEvent INSTANCE = new SectionBurstEvent();
    public static final Events.Channel<SectionBurstEvent> CHANNEL = Events.channel(SectionBurstEvent.class);

    public class_4076 section;
    /** Number of changes in this section's burst. */
    public int count;
    /** A block the burst changed. */
    public class_2338 first;
    public class_2680 firstState;

    private SectionBurstEvent() {}

    /**
     * first and firstState describe one block. The other count - 1 changes carry no position, so a
     * count of 5 still names only one block.
     */
    public static void fire(class_4076 s, int count, class_2338 first, class_2680 firstState) {
        INSTANCE.section = s;
        INSTANCE.count = count;
        INSTANCE.first = first;
        INSTANCE.firstState = firstState;
        CHANNEL.fire(INSTANCE);
    }
}
