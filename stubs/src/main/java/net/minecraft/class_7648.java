// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Callbacks for a sent packet. */
public class class_7648 {
}
