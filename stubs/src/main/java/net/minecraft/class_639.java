// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_639 {
    /**
     * Always null here; the game parses the address.
     */
    public static class_639 method_2950(String a0) { return null; }
}
