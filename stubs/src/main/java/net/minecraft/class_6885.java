// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

/** A list of registry entries. */
public class class_6885<T> {
    private final List<class_6880<T>> entries;

    public class_6885(List<class_6880<T>> entries) { this.entries = entries; }

    public Stream<class_6880<T>> method_40239() { return entries.stream(); }

    public class_6880<T> method_40240(int i) { return entries.get(i); }

    public int method_40247() { return entries.size(); }

    public static class class_6888<T> extends class_6885<T> {
        public class_6888(List<class_6880<T>> entries) { super(entries); }
    }
}
