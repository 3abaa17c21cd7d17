// Stand-in for the host's command library (Brigadier), not the real thing: only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;

/** Collects completions for the input from start on. */
public class SuggestionsBuilder {
    private final int start;
    private final List<String> items = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.start = start; }

    public SuggestionsBuilder suggest(String text) {
        items.add(text);
        return this;
    }

    /**
     * Keeps duplicates and insertion order; Brigadier's build drops duplicates and sorts.
     */
    public Suggestions build() { return new Suggestions(start, List.copyOf(items)); }
}
