// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A server world's chunks and their generator. */
public class class_3215 extends class_2802 {
    private final class_2794 generator = new class_2794();

    public class_2794 method_12129() { return generator; }
}
