// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_426 extends class_437 {
    public class_426(class_437 a0, class_315 a1, class_1076 a2) {}
    protected class_426() {}
}
