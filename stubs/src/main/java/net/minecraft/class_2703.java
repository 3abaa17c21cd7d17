// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/** Tab-list update: which parts change, and for whom. */
public class class_2703 implements class_2596<class_2602> {
    private final EnumSet<class_5893> actions;
    private final List<class_2705> entries;

    public class_2703(EnumSet<class_5893> actions, List<class_2705> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    public EnumSet<class_5893> method_46327() { return actions; }

    public List<class_2705> method_46329() { return entries; }

    public record class_2705(UUID comp_1106, GameProfile comp_1107, boolean comp_1108, class_1934 comp_1110) {}

    public enum class_5893 { field_29136, field_40700, field_29137, field_29138, field_52324 }
}
