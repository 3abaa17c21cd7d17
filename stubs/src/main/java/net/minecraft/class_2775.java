// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An item was picked up. */
public record class_2775(int method_11915, int method_11912) implements class_2596<class_2602> {
}
