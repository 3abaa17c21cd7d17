// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The server sets the player's position, and its rotation where yaw and pitch are numbers. */
public record class_2708(double x, double y, double z, float yaw, float pitch) implements class_2596<class_2602> {
    /** The position alone: the rotation stays. */
    public class_2708(double x, double y, double z) { this(x, y, z, Float.NaN, Float.NaN); }
}
