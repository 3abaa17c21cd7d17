// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A sound at a spot. */
public record class_2767(class_6880<class_3414> method_11894, class_3419 method_11888, double method_11890, double method_11889, double method_11893) implements class_2596<class_2602> {
}
