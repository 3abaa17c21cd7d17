// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** World generation options. */
public record class_5285(long seed, boolean structures, boolean bonusChest) {
}
