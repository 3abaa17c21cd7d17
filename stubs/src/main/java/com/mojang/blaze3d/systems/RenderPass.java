// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.class_12137;

/**
 * Every method is empty, so nothing is bound or drawn, unlike Blaze3D's pass.
 */
public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {}

    public void setUniform(String name, GpuBuffer buffer) {}

    public void setUniform(String name, GpuBufferSlice slice) {}

    public void bindTexture(String name, GpuTextureView view, class_12137 sampler) {}

    public void setVertexBuffer(int slot, GpuBuffer buffer) {}

    public void setIndexBuffer(GpuBuffer buffer, Object type) {}

    public void draw(int first, int count) {}

    public void drawIndexed(int base, int first, int count, int instances) {}

    @Override
    public void close() {}
}
