// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.List;

/** An enum property. */
public class class_2754<T extends Enum<T>> extends class_2769<T> {
    private class_2754(String name, List<T> values) { super(name, values); }

    public static <T extends Enum<T>> class_2754<T> of(String name, Class<T> type) {
        return new class_2754<>(name, List.of(type.getEnumConstants()));
    }
}
