// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.List;

/** A block state property with its allowed values; the first is the default. */
public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected class_2769(String name, List<T> values) { this.name = name; this.values = values; }

    public String name() { return name; }

    public List<T> values() { return values; }
}
