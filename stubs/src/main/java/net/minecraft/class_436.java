// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_436 extends class_437 {
    public class_436(class_437 a0) {}
    protected class_436() {}
}
