package dev.vantage.core.notify;

/**
 * Where a notification lands. The default sink writes to chat. Kept narrower than
 * chat on purpose: the limiter decides what prints, the sink only decides how it
 * looks.
 */
public interface Sink {

    /** True when a destination can receive output right now. */
    boolean ready();

    /**
     * sound is null when there is no cue; level selects the presentation.
     */
    void show(Level level, String text, Sound sound);
}
