// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_9976 {
    /**
     * Empty: nothing is drawn here, unlike the game.
     */
    public void method_62320(class_765 a0, class_243 a1, int a2, float a3, java.util.List a4, java.util.List a5) {}
}
