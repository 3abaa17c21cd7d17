// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1890 {
    public static class_9304 method_57532(class_1799 a0) { return null; }
}
