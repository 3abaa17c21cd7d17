// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

/** The six directions, in the game's order: down, up, north, south, west, east. */
public enum class_2350 {
    field_11033(0, -1, 0), field_11036(0, 1, 0), field_11043(0, 0, -1), field_11035(0, 0, 1), field_11039(-1, 0, 0), field_11034(1, 0, 0);

    private final int dx, dy, dz;

    class_2350(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    public int method_10148() { return dx; }

    public int method_10164() { return dy; }

    public int method_10165() { return dz; }

    public class_2350 method_10153() { return values()[ordinal() ^ 1]; }

    public class_2351 method_10166() { return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051; }

    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11043;
        // Because the search starts below every dot product, a zero vector picks down here, while
        // the game starts at the smallest positive float and returns north.
        double most = Double.NEGATIVE_INFINITY;
        for (class_2350 d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }

    public enum class_2351 { field_11048, field_11052, field_11051 }

    public enum class_2353 implements Iterable<class_2350> {
        field_11062(List.of(class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039)),
        field_11064(List.of(class_2350.field_11036, class_2350.field_11033));

        private final List<class_2350> dirs;

        class_2353(List<class_2350> dirs) { this.dirs = dirs; }

        @Override
        public Iterator<class_2350> iterator() { return dirs.iterator(); }
    }
}
