// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_1275 {
    public boolean method_16914() { return false; }
    public class_2561 method_5476() { return null; }
    public class_2561 method_5477() { return null; }
    public class_2561 method_5797() { return null; }
}
