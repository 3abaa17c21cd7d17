// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

/** Looks resources up as assets/<namespace>/<path> on the class path. */
public class class_3300 {
    public Optional<class_3298> method_14486(class_2960 id) {
        URL url = class_3300.class.getClassLoader().getResource("assets/" + id.toString().replace(':', '/'));
        return Optional.ofNullable(url).map(class_3298::new);
    }
}
