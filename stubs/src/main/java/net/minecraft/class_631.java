// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The client's chunk map. */
public class class_631 extends class_2802 {
    /**
     * Status and create are ignored here; the game answers a missing chunk by create.
     */
    public class_2818 method_2857(int x, int z, class_2806 status, boolean create) { return method_21730(x, z); }
}
