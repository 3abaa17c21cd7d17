// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_776 {
    /**
     * Empty bodies: no vertices are written here, unlike the game.
     */
    public void method_3352(class_2338 a0, class_1920 a1, class_4588 a2, class_2680 a3, class_3610 a4) {}
    public void method_3355(class_2680 a0, class_2338 a1, class_1920 a2, class_4587 a3, class_4588 a4, boolean a5, class_5819 a6) {}
}
