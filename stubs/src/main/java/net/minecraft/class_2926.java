// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A server's status as a ping reads it. */
public class class_2926 {
    /** Its players: the limit and how many are on. */
    public record class_2927(int comp_1279, int comp_1280) {}
}
