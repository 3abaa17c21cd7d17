// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1936 {
    /**
     * Null chunk source and difficulty, and particles dropped, where a game world never returns
     * null.
     */
    public class_2802 method_8398() { return null; }
    public void method_8406(class_2394 a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
    public class_1267 method_8407() { return null; }
}
