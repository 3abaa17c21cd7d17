// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity status byte. */
public record class_2663(int entityId, byte method_11470) implements class_2596<class_2602> {
    public class_1297 method_11469(class_1937 world) { return world.method_8469(entityId); }
}
