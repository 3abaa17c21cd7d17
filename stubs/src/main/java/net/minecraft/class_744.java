// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_744 {
    public class_10185 field_54155;
    public void method_3129(boolean a0, float a1) {}
}
