// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public enum class_4066 { field_18197, field_18198, field_18199 }
