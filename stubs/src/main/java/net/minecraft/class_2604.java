// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity appears. */
public record class_2604(int method_11167, class_1299<?> method_11169, double method_11175, double method_11174, double method_11176) implements class_2596<class_2602> {
}
