// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public record class_3414(class_2960 comp_3319) {
}
