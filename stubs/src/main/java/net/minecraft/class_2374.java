// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A position with double coordinates. */
public interface class_2374 {
    double method_10216();

    double method_10214();

    double method_10215();
}
