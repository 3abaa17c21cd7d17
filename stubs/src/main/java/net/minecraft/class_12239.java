// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The network transport to use. */
public record class_12239(boolean nativeTransport) {
    public static class_12239 method_75867(boolean nativeTransport) { return new class_12239(nativeTransport); }
}
