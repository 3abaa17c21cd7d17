// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Render state of a biped. */
public class class_10034 extends class_10042 {
}
