// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity's position, sent whole. */
public record class_10264(int comp_3223, class_243 pos) implements class_2596<class_2602> {
}
