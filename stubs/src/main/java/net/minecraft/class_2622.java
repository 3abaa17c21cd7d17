// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A block entity's data changed. */
public record class_2622(class_2338 method_11293, class_2591<?> method_11291) implements class_2596<class_2602> {
}
