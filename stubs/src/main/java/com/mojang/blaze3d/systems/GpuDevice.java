// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) { return new GpuBuffer(size); }

    /**
     * Only sizes the buffer; unlike Blaze3D, the data is not uploaded.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) { return new GpuBuffer(data.remaining()); }

    public CompiledPipeline precompilePipeline(RenderPipeline pipeline) { return new CompiledPipeline(); }

    public static class CompiledPipeline {
        public boolean isValid() { return true; }
    }
}
