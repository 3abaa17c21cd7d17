// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_404 extends class_437 {
    public class_404(class_437 a0, class_315 a1) {}
    protected class_404() {}
}
