// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Asks the server to lock the difficulty. */
public record class_4211(boolean locked) implements class_2596<Object> {
}
