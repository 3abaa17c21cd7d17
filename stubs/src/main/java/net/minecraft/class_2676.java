// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Light for a chunk. */
public record class_2676(int method_11558, int method_11554, class_6606 method_38600) implements class_2596<class_2602> {
}
