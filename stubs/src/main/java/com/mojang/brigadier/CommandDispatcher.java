// Stand-in for the host's command library (Brigadier), not the real thing: only what the mod calls.
package com.mojang.brigadier;

/** Parses and runs commands for a source. */
public interface CommandDispatcher<S> {
    /**
     * Declares no CommandSyntaxException, which Brigadier's execute throws on bad input.
     */
    int execute(String input, S source);
}
