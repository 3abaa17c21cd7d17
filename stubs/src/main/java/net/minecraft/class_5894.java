// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The action-bar message. */
public record class_5894(class_2561 comp_2279) implements class_2596<class_2602> {
}
