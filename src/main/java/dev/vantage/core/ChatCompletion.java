package dev.vantage.core;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.vantage.core.command.Commands;

import java.util.concurrent.CompletableFuture;

/**
 * Feeds the client command tree's suggestions into chat's tab completion. Returns null when terms
 * are off or there is nothing to suggest, so the ordinary pipeline runs untouched.
 */
public final class ChatCompletion {
    private ChatCompletion() {}

    public static CompletableFuture<Suggestions> forLine(String line, int cursor) {
        if (Terms.off()) return null;
        dev.vantage.core.command.Suggestions found = Commands.main().suggest(line, cursor);
        if (found.isEmpty()) return null;
        // The builder gets the text up to the cursor, clamped to the line length, with
        // found.from() as the start of the replaced span.
        SuggestionsBuilder b = new SuggestionsBuilder(line.substring(0, Math.min(cursor, line.length())), found.from());
        for (String s : found.items()) b.suggest(s);
        return CompletableFuture.completedFuture(b.build());
    }
}
