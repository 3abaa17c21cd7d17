// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8038 {
    /**
     * Null here; the game returns the bundle's packets.
     */
    public Iterable method_48324() { return null; }
}
