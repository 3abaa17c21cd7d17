// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The server sets the player's position. */
public record class_2708(double x, double y, double z) implements class_2596<class_2602> {
}
