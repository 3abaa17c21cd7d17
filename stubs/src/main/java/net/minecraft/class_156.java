// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_156 {
    /** Milliseconds on a monotonic clock. */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
}
