// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_2183 {
    public enum class_2184 {
        field_9851;
    }

}
