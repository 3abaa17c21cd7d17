// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Map;

/** The dynamic registries of a world. */
public interface class_5455 {
    <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key);

    interface class_6890 extends class_5455 {
    }

    /** Host side: the registries by key; asking for one it does not hold fails, as in the game. */
    static class_6890 of(Map<class_5321<?>, class_2378<?>> registries) {
        return new class_6890() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) {
                class_2378<?> r = registries.get(key);
                if (r == null) throw new IllegalStateException("Missing registry: " + key.method_29177());
                return (class_2378<T>) r;
            }
        };
    }
}
