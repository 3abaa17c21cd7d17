// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_447 extends class_437 {
    public class_447(class_437 a0, class_3469 a1) {}
    protected class_447() {}
}
