// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A data component type. */
public final class class_9331<T> {
}
