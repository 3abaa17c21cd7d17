// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A damage source: who caused it, and of what type. */
public record class_1282(class_1297 attacker, class_5321<?> type) {
    public class_1282(class_1297 attacker) { this(attacker, null); }

    public boolean method_49708(class_5321<?> key) { return key.equals(type); }
}
