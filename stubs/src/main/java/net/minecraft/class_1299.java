// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** An entity type: its spawn group, size, and how to make one. */
public class class_1299<T extends class_1297> {
    public static final class_1299<class_1321> field_16281 = register("cat", class_1321::new, class_1311.field_6294, 0.6f, 0.7f);
    public static final class_1299<class_4019> field_17943 = register("fox", class_4019::new, class_1311.field_6294, 0.6f, 0.7f);
    public static final class_1299<class_1429> field_20346 = register("bee", class_1429::new, class_1311.field_6294, 0.7f, 0.6f);
    public static final class_1299<class_5762> field_28315 = register("axolotl", class_5762::new, class_1311.field_34447, 0.75f, 0.42f);
    public static final class_1299<class_1314> field_38384 = register("allay", class_1314::new, class_1311.field_6294, 0.35f, 0.6f);
    public static final class_1299<class_1493> field_6055 = register("wolf", class_1493::new, class_1311.field_6294, 0.6f, 0.85f);
    public static final class_1299<class_1657> field_6097 = register("player", null, class_1311.field_17715, 0.6f, 1.8f);
    public static final class_1299<class_1297> field_6112 = register("lightning_bolt", class_1297::new, class_1311.field_17715, 0f, 0f);
    /** Host side: a dropped item, which the mod tells by its class. */
    static final class_1299<class_1542> ITEM = register("item", class_1542::new, class_1311.field_17715, 0.25f, 0.25f);
    /** Host side: an armor stand, which the mod tells by its class. */
    static final class_1299<class_1531> ARMOR_STAND = register("armor_stand", class_1531::new, class_1311.field_17715, 0.5f, 1.975f);

    interface Factory<T extends class_1297> { T make(class_1299<T> type, class_1937 world); }

    private final Factory<T> factory;
    private final class_1311 group;
    private final float width, height;

    private class_1299(Factory<T> factory, class_1311 group, float width, float height) {
        this.factory = factory;
        this.group = group;
        this.width = width;
        this.height = height;
    }

    private static <T extends class_1297> class_1299<T> register(String id, Factory<T> factory, class_1311 group, float width, float height) {
        return class_7923.field_41177.register(id, new class_1299<>(factory, group, width, height));
    }

    /** Host side: the id's path, e.g. "cat". */
    public String id() { return class_7923.field_41177.method_10221(this).method_12832(); }

    /** Host side: the size entities of this type have. */
    public float width() { return width; }

    public float height() { return height; }

    public String method_35050() { return id(); }

    /** A new entity of this type in the world; null for types the game makes otherwise (players). */
    public T method_5883(class_1937 world, class_3730 reason) { return factory == null ? null : factory.make(this, world); }

    public class_1311 method_5891() { return group; }

    /**
     * Title-cases the id path, so "armor_stand" becomes "Armor Stand", where the game gives a
     * translated name.
     */
    public class_2561 method_5897() {
        StringBuilder name = new StringBuilder();
        for (String w : id().split("_")) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return class_2561.method_43470(name.toString());
    }
}
