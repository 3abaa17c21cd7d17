// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Asks the server to change the difficulty. */
public record class_4210(class_1267 difficulty) implements class_2596<Object> {
}
