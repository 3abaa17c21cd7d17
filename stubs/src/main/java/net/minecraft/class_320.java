// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The signed-in user. */
public record class_320(String method_1676) {
}
