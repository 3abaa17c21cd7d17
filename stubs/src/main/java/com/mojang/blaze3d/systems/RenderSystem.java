// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_11284;
import net.minecraft.class_12138;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final class_11284 UNIFORMS = new class_11284();
    private static final class_12138 SAMPLERS = new class_12138();

    public static GpuDevice getDevice() { return DEVICE; }

    public static class_11284 getDynamicUniforms() { return UNIFORMS; }

    /**
     * Always a new identity matrix; Blaze3D returns the current model-view transform.
     */
    public static Matrix4f getModelViewMatrix() { return new Matrix4f(); }

    public static class_12138 getSamplerCache() { return SAMPLERS; }

    public static class_5590 getSequentialBuffer(VertexFormat.class_5596 mode) { return new class_5590(); }

    public static class class_5590 {
        public com.mojang.blaze3d.buffers.GpuBuffer method_68274(int count) { return new com.mojang.blaze3d.buffers.GpuBuffer(count * 4); }

        public Object method_31924() { return "int"; }
    }

    public static void bindDefaultUniforms(RenderPass pass) {}
}
