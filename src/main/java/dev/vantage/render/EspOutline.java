/*
 * Draws one fullscreen pass onto the main target that samples the outline target's texture,
 * passing a Source's shape, width, fill opacity and glow to the fragment shader. A caller installs
 * the Source with setSource, checks active() and then calls draw(outline, main). draw builds the
 * pipeline and two 16-byte uniform buffers on first use, writes the sizes and settings into them,
 * runs a single render pass and advances both buffers. Any Throwable sets broken, after which
 * active() and draw() return false for the rest of the process.
 */
package dev.vantage.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.vantage.core.Perf;
import dev.vantage.core.Vantage;

import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_11285;
import net.minecraft.class_276;
import net.minecraft.class_2960;

/**
 * Applies the fullscreen ESP outline shader (vantage:post/esp_outline) onto the main
 * framebuffer, with its own pipeline and uniform buffers. After one failure it stays off.
 */
public final class EspOutline {
    // Counters for diagnostics.
    public static int frames;
    public static int failures;
    public static int chainsSkipped;
    /**
     * Set only in draw's catch block and never reset.
     */
    private static boolean broken;

    /**
     * Built on the first draw and reused for every later frame.
     */
    private static RenderPipeline pipeline;
    private static class_11285 sizes;
    private static class_11285 data;
    // std140 size of OutlineData: int, float, int, float.
    private static final int UBO = 16;

    /** Supplies the settings the outline pass reads. */
    public interface Source {
        /** Whether the shader outline should draw. */
        boolean shaderActive();
        /**
         * Written unchanged as the third OutlineData value.
         */
        int shapeIndex();
        /**
         * Width in pixels for a screen 1080 tall; draw scales it to the framebuffer.
         */
        int outlineWidth();
        float fillOpacity();
        float glowStrength();
    }

    /**
     * active() and draw() copy this into a local, so each call works with a single Source.
     */
    private static Source source;

    public static void setSource(Source s) {
        source = s;
    }

    private EspOutline() {}

    /** True while the pass hasn't failed and a source wants the shader outline. */
    public static boolean active() {
        if (broken) return false;
        Source m = source;
        return m != null && m.shaderActive();
    }

    /**
     * Draws the outline shader, sampling outline, onto main. Returns false when nothing was
     * drawn; a failure turns the pass off for good.
     */
    public static boolean draw(class_276 outline, class_276 main) {
        Source m = source;
        // No source or an earlier failure returns false before any GPU work.
        if (m == null || broken) return false;
        // Start time for the Perf entry; the first frame's time also includes building the
        // pipeline and buffers.
        long t0 = System.nanoTime();
        try {
            if (pipeline == null) {
                pipeline = RenderPipeline.builder(class_10799.field_56838)
                    .withLocation(class_2960.method_60655("vantage", "pipeline/esp_outline"))
                    .withVertexShader(class_2960.method_60656("core/screenquad"))
                    .withFragmentShader(class_2960.method_60655("vantage", "post/esp_outline"))
                    .withSampler("InSampler")
                    .withUniform("SamplerInfo", class_10789.field_60031)
                    .withUniform("OutlineData", class_10789.field_60031)
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .build();
            }
            if (sizes == null) {
                int usage = GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE;
                // 16 bytes hold the two vec2 values written below: the main target's values, then
                // the outline texture's size.
                sizes = new class_11285(() -> "vantage esp outline sizes", usage, 16);
                data = new class_11285(() -> "vantage esp outline data", usage, UBO);
            }

            CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
            GpuTextureView tex = outline.method_71639();
            try (GpuBuffer.MappedView v = enc.mapBuffer(sizes.method_71119(), false, true)) {
                Std140Builder.intoBuffer(v.data())
                    .putVec2(main.field_1482, main.field_1481)
                    .putVec2(tex.getWidth(0), tex.getHeight(0));
            }
            // The outline width is given for a 1080-pixel-tall screen; scale it to the framebuffer.
            int shape = m.shapeIndex();
            // Example: width 3 at field_1481 2160 gives 3·2160/1080 = 6; at 480 a width of 1 gives
            // 0.44, which rounds to 0 and is raised to 1 by max.
            int width = Math.max(1, Math.round(m.outlineWidth() * main.field_1481 / 1080f));
            try (GpuBuffer.MappedView v = enc.mapBuffer(data.method_71119(), false, true)) {
                // The order must match OutlineData: int width, float opacity, int shape, float
                // glow, 16 bytes as UBO says.
                Std140Builder.intoBuffer(v.data())
                    .putInt(width)
                    .putFloat(m.fillOpacity())
                    .putInt(shape)
                    .putFloat(m.glowStrength());
            }

            try (RenderPass p = enc.createRenderPass(() -> "vantage esp outline", main.method_71639(), OptionalInt.empty())) {
                p.setPipeline(pipeline);
                // Default uniforms are bound first, then this pass's own two blocks.
                RenderSystem.bindDefaultUniforms(p);
                p.setUniform("SamplerInfo", sizes.method_71119());
                p.setUniform("OutlineData", data.method_71119());
                // NEAREST sampling reads the outline texture without blending neighbouring pixels.
                p.bindTexture("InSampler", tex, RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                // Three vertices for the screenquad vertex shader; no vertex buffer is bound.
                p.draw(0, 3);
            }

            // Both buffers are advanced only after a pass completes; a failure skips this, but the
            // pass is off from then on anyway.
            sizes.method_71121();
            data.method_71121();
            frames++;
            Perf.add("Shader ESP pass", System.nanoTime() - t0);
            return true;
        } catch (Throwable t) {
            failures++;
            broken = true;
            Vantage.LOG.warn("Shader ESP pass failed, showing the vanilla glow line instead", t);
            return false;
        }
    }
}
