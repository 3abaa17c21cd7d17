// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_435 extends class_437 {
    public class_435(boolean a0) {}
    protected class_435() {}
}
