// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A block shape: empty or the full cube. */
public final class class_265 {
    /**
     * Only these two shapes exist here; the game builds shapes from any boxes.
     */
    static final class_265 EMPTY = new class_265(null), FULL = new class_265(new class_238(0, 0, 0, 1, 1, 1));
    private final class_238 box;

    private class_265(class_238 box) { this.box = box; }

    public boolean method_1110() { return box == null; }

    public class_238 method_1107() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }

    /** The shape's maximum on an axis; below everything for the empty shape. */
    public double method_1105(class_2350.class_2351 axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) {
            case field_11048 -> box.field_1320;
            case field_11052 -> box.field_1325;
            case field_11051 -> box.field_1324;
        };
    }
}
