// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A key into a registry. */
public record class_5321<T>(class_2960 method_29177) {
    public static <T> class_5321<T> of(String id) { return new class_5321<>(class_2960.method_12829(id)); }
}
