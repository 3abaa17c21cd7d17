// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** An integer property. */
public class class_2758 extends class_2769<Integer> {
    private class_2758(String name, List<Integer> values) { super(name, values); }

    /**
     * No range check here; the game rejects a negative min or max not above min.
     */
    public static class_2758 of(String name, int min, int max) {
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        return new class_2758(name, v);
    }
}
