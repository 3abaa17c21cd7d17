// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A chunk generator: the stand-in world's, with its biome source. */
public class class_2794 {
    private final class_1966 biomes = new class_1966();

    public class_1966 method_12098() { return biomes; }
}
