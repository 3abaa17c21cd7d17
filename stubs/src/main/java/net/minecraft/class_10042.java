// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Render state of a living entity. */
public class class_10042 extends class_10017 {
}
