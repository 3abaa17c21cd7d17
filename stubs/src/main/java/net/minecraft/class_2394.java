// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A particle with its parameters. */
public interface class_2394 {
    class_2396<?> method_10295();
}
