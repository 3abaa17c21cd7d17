// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_898 {
    /**
     * Always false here, unlike the game's frustum test.
     */
    public boolean method_3950(class_1297 a0, class_4604 a1, double a2, double a3, double a4) { return false; }
    public class_10017 method_72977(class_1297 entity, float delta) { return new class_10017(); }
}
