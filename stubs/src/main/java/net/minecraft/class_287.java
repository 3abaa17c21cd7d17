// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;

/** Builds vertices; the stand-in counts them. */
public class class_287 implements class_4588 {
    private int vertices;

    public class_287(class_9799 memory, VertexFormat.class_5596 mode, class_293 format) {}

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        vertices++;
        return this;
    }

    /**
     * Sizes 16 bytes a vertex whatever the format, where the game's buffer follows the format.
     */
    public class_9801 method_60794() { return vertices == 0 ? null : new class_9801(ByteBuffer.allocate(vertices * 16), vertices / 4 * 6); }
}
