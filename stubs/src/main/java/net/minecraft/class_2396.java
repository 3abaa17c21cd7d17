// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
}
