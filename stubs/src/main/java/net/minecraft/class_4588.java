// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public interface class_4588 {
    default class_4588 method_22912(float a0, float a1, float a2) { return null; }
    default class_4588 method_22915(float a0, float a1, float a2, float a3) { return null; }
    default class_4588 method_39415(int a0) { return null; }
    default class_4588 method_56824(class_4587.class_4665 a0, float a1, float a2, float a3) { return null; }
    default class_4588 method_60831(class_4587.class_4665 a0, float a1, float a2, float a3) { return null; }
    default class_4588 method_75298(float a0) { return null; }
}
