package dev.vantage.core.command;

import java.util.List;

/**
 * What the word under the cursor could be completed to.
 *
 * <p>{@code from} and {@code to} are the span of that word in the line, so accepting one is
 * replacing that span and nothing around it.
 */
public record Suggestions(int from, int to, List<String> items) {

    /**
     * An empty span at 0 with no items; isEmpty is true.
     */
    public static final Suggestions NONE = new Suggestions(0, 0, List.of());

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
