// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Spawn groups: monster, creature, ambient, axolotls, underground water creature, water creature, water ambient, misc. */
public enum class_1311 {
    field_6302, field_6294, field_6303, field_34447, field_30092, field_6300, field_24460, field_17715;
}
