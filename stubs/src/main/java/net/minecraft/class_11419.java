// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A server-defined dialog. */
public record class_11419(class_11419.Common comp_4305) {
    public record Common(class_2561 method_71695) {}
}
