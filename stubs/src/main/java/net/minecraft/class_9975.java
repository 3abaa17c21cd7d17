// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_9975 {
    /**
     * These draw nothing here, unlike the game's.
     */
    public void method_62302(float a0, float a1, float a2) {}
    public void method_62304(int a0, float a1, class_289 a2, class_4587 a3) {}
    public void method_62306(class_4587 a0, class_289 a1, float a2, int a3) {}
    public void method_62307(class_4587 a0, class_289 a1, float a2, int a3, float a4, float a5, class_9958 a6) {}
    public void method_62310(class_9958 a0, float a1, class_4587 a2) {}
}
