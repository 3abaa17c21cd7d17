// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_457 extends class_437 {
    public class_457(class_632 a0, class_437 a1) {}
    protected class_457() {}
}
