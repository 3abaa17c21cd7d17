// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8673 {
    /**
     * Drops the packet here; the game sends it to the server.
     */
    public void method_52787(class_2596 a0) {}
    public String method_52790() { return null; }
}
