// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity moved. */
public record class_2684(int entityId, boolean method_22826) implements class_2596<class_2602> {
    public class_1297 method_11645(class_1937 world) { return world.method_8469(entityId); }
}
