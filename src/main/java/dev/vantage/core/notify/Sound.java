package dev.vantage.core.notify;

/**
 * An audio cue folded into a {@link Notify} message. Only the pitch is carried.
 */
public record Sound(float pitch) {}
