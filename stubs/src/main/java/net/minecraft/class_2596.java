// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A network packet, applied by a listener of type T. */
public interface class_2596<T> {
}
