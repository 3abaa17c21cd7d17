// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public enum class_10789 { field_60031 }
