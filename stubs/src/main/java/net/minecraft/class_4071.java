// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A loading overlay. */
public abstract class class_4071 {
}
