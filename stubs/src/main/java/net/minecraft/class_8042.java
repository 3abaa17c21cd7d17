// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Several packets applied together. */
public record class_8042(Iterable<class_2596<?>> method_48324) implements class_2596<class_2602> {
}
