// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A particle showing a block. */
public record class_2388(class_2396<?> method_10295, class_2680 state) implements class_2394 {
}
