// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** One block changed. */
public record class_2626(class_2338 method_11309, class_2680 method_11308) implements class_2596<class_2602> {
}
