// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Particles at a spot. */
public record class_2675(class_2394 method_11551, double method_11544, double method_11547, double method_11546) implements class_2596<class_2602> {
}
