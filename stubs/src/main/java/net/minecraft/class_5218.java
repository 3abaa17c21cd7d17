// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A path inside a save. */
public record class_5218(String path) {
    public static final class_5218 field_24188 = new class_5218(".");
}
