// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity's equipment changed. */
public record class_2744(int method_11820) implements class_2596<class_2602> {
}
