// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4538 {
    /**
     * Every query here gives a fixed null, false or zero; the game reads the world.
     */
    public class_4543 method_22385() { return null; }
    public class_6880 method_23753(class_2338 a0) { return null; }
    public boolean method_8393(int a0, int a1) { return false; }
    public class_2874 method_8597() { return null; }
    public int method_8615() { return 0; }
    public int method_8624(class_2902.class_2903 a0, int a1, int a2) { return 0; }
}
