// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.List;
import java.util.UUID;

/** Players leave the tab list. */
public record class_7828(List<UUID> comp_1105) implements class_2596<class_2602> {
}
