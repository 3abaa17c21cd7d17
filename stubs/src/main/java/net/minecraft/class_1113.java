// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public interface class_1113 {
    default class_2960 method_4775() { return null; }
}
