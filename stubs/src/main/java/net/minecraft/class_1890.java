// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Enchantment helpers: no stack on the stand-in carries enchantments. */
public class class_1890 {
    public static class_9304 method_57532(class_1799 a0) { return new class_9304(java.util.Set.of()); }
}
