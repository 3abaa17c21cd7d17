// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A scoreboard objective. */
public class class_266 {
}
