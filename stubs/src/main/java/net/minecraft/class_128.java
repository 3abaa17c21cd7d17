// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A crash report. */
public record class_128(Throwable cause, String message) {
    public static class_128 method_560(Throwable cause, String message) { return new class_128(cause, message); }
}
