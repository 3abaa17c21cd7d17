// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_500 extends class_437 {
    public class_500(class_442 a0) {}
    protected class_500() {}
}
