// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4749 extends class_437 {
    public class_4749(class_437 a0) {}
    protected class_4749() {}
}
