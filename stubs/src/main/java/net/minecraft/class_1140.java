// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The sound system. */
public class class_1140 {
    public enum class_11518 { field_60955, field_60956 }
}
