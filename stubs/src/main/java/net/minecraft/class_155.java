// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The game's constants: the version this host plays. */
public class class_155 {
    private static final class_6489 VERSION = new class_6489("1.21.11", 774, true);

    public static class_6489 method_16673() { return VERSION; }
}
