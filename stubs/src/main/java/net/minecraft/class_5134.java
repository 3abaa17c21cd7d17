// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_5134 {
    public static class_6880<class_1320> field_47760;
}
