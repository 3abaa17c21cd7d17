// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Who runs a server command. */
public class class_2168 {
    /**
     * Returns this same source; the game returns a silenced copy.
     */
    public class_2168 method_9217() { return this; }
}
