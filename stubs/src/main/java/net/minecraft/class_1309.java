// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** A living entity: health, equipment, body and head turn, hand swing. */
public class class_1309 extends class_1297 {
    public final class_8080 field_42108 = new class_8080();
    public float field_6220, field_6241, field_6259, field_6283;
    public int field_6235, field_6279;
    public boolean field_6252;
    private float health = 20;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_1309(class_1299<?> type, class_1937 world) { super(type, world); }

    public float method_6032() { return health; }

    /** Host side: sets health. */
    public void setHealth(float h) { health = h; }

    /**
     * Fixed at 20, where the game reads the max health attribute.
     */
    public float method_6063() { return 20; }

    public float method_6067() { return 0; }

    public boolean method_29504() { return health <= 0; }

    @Override
    public boolean method_5805() { return super.method_5805() && health > 0; }

    public float method_55693() { return 1; }

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.EMPTY); }

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }

    public class_1799 method_6030() { return class_1799.EMPTY; }

    /**
     * Always null here, so no attribute can be read or set.
     */
    public class_1324 method_5996(class_6880<?> attribute) { return null; }

    /**
     * Always false, whatever effects apply.
     */
    public boolean method_6059(class_6880<?> effect) { return false; }

    public int method_6028() { return 6; }

    public int method_6048() { return 0; }

    public int method_6083() { return 0; }

    public class_1306 method_6068() { return class_1306.field_6183; }

    public void method_6043() { method_18799(method_18798().method_1031(0, 0.42, 0)); }

    public boolean method_6101() { return false; }

    public boolean method_6113() { return false; }

    public boolean method_6115() { return false; }

    public boolean method_6128() { return false; }
}
