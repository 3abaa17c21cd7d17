// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5217 {
    public boolean method_152() { return false; }
    public boolean method_197() { return false; }
    public class_1267 method_207() { return null; }
    public long method_217() { return 0; }
}
