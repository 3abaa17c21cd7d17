// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The items the mod names, registered under their minecraft: ids. */
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792());
    public static final class_1792 field_22024 = register("netherite_pickaxe", new class_1792());
    public static final class_1792 field_22028 = register("netherite_chestplate", new class_1792());
    public static final class_1792 field_49098 = register("wind_charge", new class_1792());
    public static final class_1792 field_49814 = register("mace", new class_1792());
    public static final class_1792 field_8287 = register("experience_bottle", new class_1779());
    public static final class_1792 field_8377 = register("diamond_pickaxe", new class_1792());
    public static final class_1792 field_8396 = register("iron_leggings", new class_1792());
    public static final class_1792 field_8547 = register("trident", new class_1835());
    public static final class_1792 field_8802 = register("diamond_sword", new class_1792());
    public static final class_1792 field_8805 = register("diamond_helmet", new class_1792());

    private static class_1792 register(String id, class_1792 item) { return class_7923.field_41178.register(id, item); }
}
