// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The vertical extent of a world or chunk: y -64 up to 319. */
public interface class_5539 {
    /**
     * Fixed here; in the game each world supplies its own bottom and height.
     */
    default int method_31607() { return -64; }

    default int method_31605() { return 384; }

    default int method_31600() { return method_31607() + method_31605() - 1; }

    default int method_32891() { return method_31607() >> 4; }

    default int method_31597() { return method_31600() >> 4; }

    default int method_32890() { return method_31597() - method_32891() + 1; }

    default int method_31602(int y) { return (y >> 4) - method_32891(); }

    default int method_31603(int sectionY) { return sectionY - method_32891(); }

    default int method_31604(int index) { return index + method_32891(); }
}
