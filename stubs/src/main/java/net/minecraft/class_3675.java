// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** Keyboard input: the keys held down now. */
public class class_3675 {
    public static final class_306 field_16237 = new class_306(-1);
    private static final Set<Integer> DOWN = new HashSet<>();

    public static boolean method_15987(class_1041 window, int key) { return DOWN.contains(key); }

    /** Host side: a key goes down or up. */
    public static void set(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public record class_306(int method_1444) {}
}
