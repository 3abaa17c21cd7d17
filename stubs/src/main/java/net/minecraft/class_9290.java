// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A stack's lore: the extra tooltip lines. */
public record class_9290(java.util.List<class_2561> comp_2400) {
}
