// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A world event (sound or effect by id). */
public record class_2673(int method_11532, class_2338 method_11531, int method_11534, boolean method_11533) implements class_2596<class_2602> {
}
