// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The fluid in a block: none, or a still source. */
public final class class_3610 {
    static final class_3610 EMPTY = new class_3610(0), STILL = new class_3610(8);
    private final int level;

    private class_3610(int level) { this.level = level; }

    public int method_15761() { return level; }

    public boolean method_15769() { return level == 0; }

    public boolean method_15771() { return level == 8; }

    public boolean method_15767(class_6862<?> tag) { return level > 0 && tag.contains(class_2960.method_60656("water")); }
}
