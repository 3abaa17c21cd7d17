// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_446 extends class_437 {
    public class_446(class_437 a0, class_310 a1, class_315 a2) {}
    protected class_446() {}
}
