// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Frame timing: the stand-in renders whole ticks. */
public interface class_9779 {
    class_9779 WHOLE = new class_9779() {};

    /**
     * Always 1 here; the game's progress varies within the tick.
     */
    default float method_60637(boolean ignoreFreeze) { return 1f; }

    default float method_60638() { return 1f; }
}
