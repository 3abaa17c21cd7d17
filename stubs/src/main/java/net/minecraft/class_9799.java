// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Memory for building vertices. */
public class class_9799 implements AutoCloseable {
    final int size;

    /**
     * Only records the size; no memory is allocated, unlike the game.
     */
    public class_9799(int size) { this.size = size; }

    @Override
    public void close() {}
}
