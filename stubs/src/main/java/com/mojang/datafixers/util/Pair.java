// Stand-in for the host's data library (DataFixerUpper), not the real thing: only what the mod calls.
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond) {
}
