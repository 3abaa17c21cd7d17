// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntList;

/** Entities removed. */
public record class_2716(IntList method_36548) implements class_2596<class_2602> {
}
