package dev.vantage.core.hud;

/**
 * Where on the screen a panel sits: one of nine anchors on a three by three grid.
 */
public enum Anchor {
    /**
     * The constants are in row-major order, which of() relies on: index = row * 3 + col.
     */
    TOP_LEFT("top-left", 0, 0),
    TOP("top", 1, 0),
    TOP_RIGHT("top-right", 2, 0),
    LEFT("left", 0, 1),
    CENTER("center", 1, 1),
    RIGHT("right", 2, 1),
    BOTTOM_LEFT("bottom-left", 0, 2),
    BOTTOM("bottom", 1, 2),
    BOTTOM_RIGHT("bottom-right", 2, 2);

    /** The key that goes into the config. Never changes once written, or saved layouts are lost. */
    public final String key;
    public final int col, row;

    Anchor(String key, int col, int row) {
        this.key = key;
        this.col = col;
        this.row = row;
    }

    /** Null for an unknown key. */
    public static Anchor byKey(String key) {
        // Case-sensitive; a null key matches nothing and gives null.
        for (Anchor a : values()) if (a.key.equals(key)) return a;
        return null;
    }

    /** The corner this anchor stacks in, or null for the five that pin a panel instead. */
    public String corner() {
        // These names are what HudElement keeps as its stack corner and default corner, and
        // byCorner() maps them back.
        return switch (this) {
            case TOP_LEFT -> "Top Left";
            case TOP_RIGHT -> "Top Right";
            case BOTTOM_LEFT -> "Bottom Left";
            case BOTTOM_RIGHT -> "Bottom Right";
            default -> null;
        };
    }

    public static Anchor byCorner(String corner) {
        for (Anchor a : values()) if (corner != null && corner.equals(a.corner())) return a;
        return null;
    }

    public static Anchor of(int col, int row) {
        // of(2, 1) is index 5, RIGHT. col and row must each be 0 to 2, or the wrong anchor or an
        // exception results.
        return values()[row * 3 + col];
    }
}
