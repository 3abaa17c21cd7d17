// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Optional;

/** A registry entry holding a value. */
public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    default String method_55840() { return method_40230().map(k -> k.method_29177().toString()).orElse("[unregistered]"); }

    record class_6883<T>(T comp_349, Optional<class_5321<T>> method_40230) implements class_6880<T> {
        public class_6883(T value) { this(value, Optional.empty()); }
    }
}
