// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_702 {
    /**
     * Always null here, unlike the game, which returns the particle.
     */
    public class_703 method_3056(class_2394 a0, double a1, double a2, double a3, double a4, double a5, double a6) { return null; }
}
