// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity's tracked data changed. */
public record class_2739(int comp_1127) implements class_2596<class_2602> {
}
