// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8216 {
    /**
     * Both null here; the game's are fixed URIs.
     */
    public static java.net.URI field_43123;
    public static java.net.URI field_43124;
}
