// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The particle types the mod names (minecraft: ids in the comments). */
public class class_2398 {
    public static final class_2400 field_11201 = new class_2400(); // heart
    public static final class_2400 field_11204 = new class_2400(); // cloud
    public static final class_2400 field_11205 = new class_2400(); // crit
    public static final class_2400 field_11207 = new class_2400(); // end_rod
    public static final class_2400 field_11208 = new class_2400(); // enchanted_hit
    public static final class_2400 field_11209 = new class_2400(); // damage_indicator
    public static final class_2396<class_2388> field_11217 = new class_2396<>() {}; // block
    public static final class_2400 field_11220 = new class_2400(); // totem_of_undying
    public static final class_2400 field_11221 = new class_2400(); // explosion_emitter
    public static final class_2400 field_11227 = new class_2400(); // sweep_attack
    public static final class_2400 field_11236 = new class_2400(); // explosion
    public static final class_2400 field_11240 = new class_2400(); // flame
    public static final class_2400 field_22246 = new class_2400(); // soul_fire_flame
    public static final class_2400 field_23114 = new class_2400(); // soul
    public static final class_2400 field_29644 = new class_2400(); // electric_spark
}
