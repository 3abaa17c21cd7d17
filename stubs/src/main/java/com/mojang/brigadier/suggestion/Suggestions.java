// Stand-in for the host's command library (Brigadier), not the real thing: only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions for the span of the input that starts at start. */
public record Suggestions(int start, List<String> list) {
}
