// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A ray from start to end, for block hit tests. */
public record class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluids, class_1297 entity) {
    public enum class_242 { field_1347, field_1348 }

    public enum class_3960 { field_17558, field_17559 }
}
