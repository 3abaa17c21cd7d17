// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The packet handling task; its class_11981 runs a packet on the main thread. */
public class class_11980 {
    public static class class_11981 {
    }
}
