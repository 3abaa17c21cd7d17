// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public enum class_4063 { field_18162, field_18163, field_18164 }
