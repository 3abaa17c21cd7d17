// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Block-breaking progress. */
public record class_2620(int method_11280, class_2338 method_11277, int method_11278) implements class_2596<class_2602> {
}
