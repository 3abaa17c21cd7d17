// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2893 {
    public enum class_2895 {
        field_13176;
    }

}
