// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_9810 {
    /**
     * Always null here; the game returns the built section.
     */
    public class_9810.class_9811 method_60904(class_4076 a0, class_853 a1, class_8251 a2, class_750 a3) { return null; }
    public static class class_9811 {
    }

}
