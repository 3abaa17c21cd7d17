// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A whole chunk: its sections, block entities and light. */
public record class_2672(int method_11523, int method_11524, class_2818 chunk, class_6603 method_38598, class_6606 method_38599) implements class_2596<class_2602> {
}
