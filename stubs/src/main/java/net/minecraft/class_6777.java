// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_6777 extends class_437 {
    public class_6777(class_437 a0, class_315 a1) {}
    protected class_6777() {}
}
