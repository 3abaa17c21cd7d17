// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_9322 {
    public boolean method_57826(class_9331 a0) { return false; }
}
