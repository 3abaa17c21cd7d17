// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public enum class_1306 { field_6182, field_6183 }
