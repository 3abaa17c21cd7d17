package dev.vantage.core.command;

/**
 * Something a command can name: an id and a human name.
 */
public interface Named {

    /**
     * Matched exactly against the lower-cased word, so an id with capitals is never found by id.
     */
    String id();

    /**
     * Matched with case and spaces removed.
     */
    String name();
}
