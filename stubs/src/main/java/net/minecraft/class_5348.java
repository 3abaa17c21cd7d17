// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Optional;

/** Text that can be walked run by run. */
public interface class_5348 {
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    interface class_5246<T> { Optional<T> accept(class_2583 style, String text); }
}
