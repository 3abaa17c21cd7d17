// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A seeded random generator; the stand-in uses the JDK's. */
public class class_6677 {
    final java.util.Random random;

    public class_6677(long seed) { random = new java.util.Random(seed); }
}
