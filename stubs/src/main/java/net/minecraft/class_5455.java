// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The dynamic registries of a world. */
public interface class_5455 {
    <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key);

    interface class_6890 extends class_5455 {
    }
}
