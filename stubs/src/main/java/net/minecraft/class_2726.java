// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity turned its head. */
public record class_2726(int entityId, byte headYaw) implements class_2596<class_2602> {
    public class_1297 method_11786(class_1937 world) { return world.method_8469(entityId); }
}
