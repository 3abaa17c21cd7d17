// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** What an open container holds. */
public class class_1703 {
    public final class_2371<class_1735> field_7761 = new class_2371<>();
}
