// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Optional;

/** A registry of values by id. */
public interface class_2378<T> extends Iterable<T> {
    class_2960 method_10221(T value);

    Optional<T> method_17966(class_2960 id);

    T method_29107(class_5321<T> key);

    Optional<class_6885.class_6888<T>> method_46733(class_6862<T> tag);

    Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);
}
