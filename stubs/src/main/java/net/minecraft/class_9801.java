// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.nio.ByteBuffer;

/** Built vertices and how many indices draw them. */
public class class_9801 implements AutoCloseable {
    private final ByteBuffer buffer;
    private final class_4574 params;

    class_9801(ByteBuffer buffer, int indexCount) {
        this.buffer = buffer;
        this.params = new class_4574(indexCount);
    }

    public ByteBuffer method_60818() { return buffer; }

    public class_4574 method_60822() { return params; }

    @Override
    public void close() {}

    /**
     * Index count only; the game's also holds vertex count and draw mode.
     */
    public record class_4574(int comp_751) {}
}
