// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A stack of items with its data components. */
public class class_1799 {
    static final class_1799 EMPTY = new class_1799(null, 0);
    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return item == null ? class_1802.field_8162 : item; }

    public int method_7947() { return count; }

    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }

    public boolean method_31574(class_1792 i) { return method_7909() == i; }

    public boolean method_31573(class_6862<class_1792> tag) { return tag.contains(class_7923.field_41178.method_10221(method_7909())); }

    public class_2561 method_7964() { return class_2561.method_43470(class_7923.field_41178.method_10221(method_7909()).method_12832()); }

    /**
     * Always false here; the game's stack glints when enchanted or told to.
     */
    public boolean method_7942() { return false; }

    /**
     * Only components put with set count here; the game's stack also holds its item's defaults.
     */
    public boolean method_57826(class_9331<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

    /** Host side: sets a data component. */
    public <T> void set(class_9331<T> type, T value) { components.put(type, value); }
}
