// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_636 {
    /**
     * Null here; the game returns the interaction's result.
     */
    public class_1269 method_2896(class_746 a0, class_1268 a1, class_3965 a2) { return null; }
    public void method_2918(class_1657 a0, class_1297 a1) {}
    public boolean method_2899(class_2338 a0) { return false; }
    public class_1934 method_2920() { return null; }
    public void method_2925() {}
}
