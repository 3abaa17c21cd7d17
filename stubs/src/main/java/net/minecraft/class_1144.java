// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1144 {
    /**
     * Does nothing here; the game starts playing the sound.
     */
    public void method_4873(class_1113 a0) {}
}
