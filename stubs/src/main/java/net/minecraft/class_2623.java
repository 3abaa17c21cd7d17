// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A block event (chest lid, piston, note). */
public record class_2623(class_2338 method_11298, class_2248 method_11295) implements class_2596<class_2602> {
}
