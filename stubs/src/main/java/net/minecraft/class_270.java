// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_270 {
    /**
     * Null here; the game's teams give a real name.
     */
    public String method_1197() { return null; }
    public java.util.Collection method_1204() { return null; }
}
