// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A dimension's traits. */
public record class_2874(boolean comp_642, boolean comp_643, class_12326 comp_5220) {
    public static final class_2874 OVERWORLD = new class_2874(true, false, class_12326.field_64386);

    public enum class_12326 { field_64386, NONE }
}
