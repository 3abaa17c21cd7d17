// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Collection;

/** A team changed. */
public record class_5900(String method_34177, class_5901 method_34174, Collection<String> method_34178) implements class_2596<class_2602> {
    public enum class_5901 { field_29155, field_29156 }
}
