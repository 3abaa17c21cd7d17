// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clear) { return new RenderPass(); }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clear,
                                       GpuTextureView depth, OptionalDouble clearDepth) { return new RenderPass(); }

    /**
     * Returns fresh zeroed memory, so writes are lost; Blaze3D maps the buffer itself.
     */
    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        return new GpuBuffer.MappedView(ByteBuffer.allocate(buffer.size()));
    }
}
