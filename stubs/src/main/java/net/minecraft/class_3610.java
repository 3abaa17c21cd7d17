// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The fluid in a block: none, a still source, or flowing at a level of 1 to 8. */
public final class class_3610 {
    static final class_3610 EMPTY = new class_3610(0, false), STILL = new class_3610(8, true);
    private final int level;
    private final boolean still;

    private class_3610(int level, boolean still) { this.level = level; this.still = still; }

    /** The fluid of a fluid block at its level property: a source at 0, flowing 8 - level, falling (8 and up) at 8. */
    static class_3610 of(int blockLevel) {
        return blockLevel == 0 ? STILL : new class_3610(blockLevel >= 8 ? 8 : 8 - blockLevel, false);
    }

    public int method_15761() { return level; }

    public boolean method_15769() { return level == 0; }

    public boolean method_15771() { return still; }

    public boolean method_15767(class_6862<?> tag) { return level > 0 && tag.contains(class_2960.method_60656("water")); }
}
