/*
 * Each instance is set up once with a fragment shader under vantage:post/, an optional blend, an
 * optional uniform block with its byte size, and sampler names. run() builds and precompiles the
 * pipeline on first use, creates the uniform buffers once, then on every call writes SamplerInfo,
 * lets the caller fill the block, binds inputs, draws three vertices and advances the buffers. A
 * shader that fails to compile makes run() throw and is retried on the next call.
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

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_11285;
import net.minecraft.class_12137;
import net.minecraft.class_2960;

/**
 * One fullscreen shader pass drawn onto a target. Owns its pipeline and uniform buffers,
 * created lazily on first use.
 */
public final class PostPass {
    private final String name;
    private final class_2960 shader;
    private final BlendFunction blend;
    private final String[] samplers;
    /**
     * Null means no extra block: no data buffer is made and the uniforms consumer is never called.
     */
    private final String block;
    /**
     * Size in bytes of the data buffer; it must cover everything the consumer writes in std140
     * layout.
     */
    private final int blockSize;
    /**
     * Null until the first run, and again after a failed compile.
     */
    private RenderPipeline pipeline;
    /** The current pipeline precompiled successfully. */
    private boolean validated;
    private class_11285 sizes;
    private class_11285 data;

    public PostPass(String name, String fragment, BlendFunction blend, String block, int blockSize, String... samplers) {
        this.name = name;
        this.shader = class_2960.method_60655("vantage", "post/" + fragment);
        this.blend = blend;
        // The array is stored as given, and its order decides which input each sampler receives.
        this.samplers = samplers;
        this.block = block;
        this.blockSize = blockSize;
    }

    /**
     * Draws to target, sampling in[i] through samplers[i]. in[0] must be given: SamplerInfo
     * carries its size along with the target's.
     */
    public void run(GpuTextureView target, FilterMode filter, Consumer<Std140Builder> uniforms, GpuTextureView... in) {
        if (pipeline == null) {
            RenderPipeline.Builder b = RenderPipeline.builder(class_10799.field_56838)
                .withLocation(class_2960.method_60655("vantage", "pipeline/" + name))
                .withVertexShader(class_2960.method_60656("core/screenquad"))
                .withFragmentShader(shader)
                .withUniform("SamplerInfo", class_10789.field_60031);
            for (String s : samplers) b.withSampler(s);
            if (block != null) b.withUniform(block, class_10789.field_60031);
            // Without a blend the pass overwrites the target.
            if (blend != null) b.withBlend(blend);
            pipeline = b.build();
            // A freshly built pipeline must pass the precompile check before it is used.
            validated = false;
        }
        if (!validated) {
            // A pipeline that fails to compile is dropped, so the next run builds it again.
            if (!RenderSystem.getDevice().precompilePipeline(pipeline).isValid()) {
                // Dropping the pipeline makes the next run build it again and recheck it; the
                // exception reaches the caller before any buffer is made or anything is drawn.
                pipeline = null;
                throw new IllegalStateException("vantage " + name + ": shader " + shader + " did not compile");
            }
            validated = true;
        }

        // Both buffers are created in the same step; with no block, data stays null for good,
        // which the later null checks rely on.
        if (sizes == null) {
            int usage = GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE;
            sizes = new class_11285(() -> "vantage " + name + " sizes", usage, 16);
            if (block != null) data = new class_11285(() -> "vantage " + name + " data", usage, blockSize);
        }

        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // With no inputs, in[0] throws. Example: a 1920×1080 target with a 960×540 input writes
        // SamplerInfo as (1920, 1080, 960, 540).
        try (GpuBuffer.MappedView v = enc.mapBuffer(sizes.method_71119(), false, true)) {
            Std140Builder.intoBuffer(v.data())
                .putVec2(target.getWidth(0), target.getHeight(0))
                .putVec2(in[0].getWidth(0), in[0].getHeight(0));
        }
        if (data != null) {
            try (GpuBuffer.MappedView v = enc.mapBuffer(data.method_71119(), false, true)) {
                // The consumer writes straight into the mapped slice; what it writes must match
                // the shader's block layout.
                uniforms.accept(Std140Builder.intoBuffer(v.data()));
            }
        }

        try (RenderPass p = enc.createRenderPass(() -> "vantage " + name, target, OptionalInt.empty())) {
            p.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(p);
            p.setUniform("SamplerInfo", sizes.method_71119());
            if (data != null) p.setUniform(block, data.method_71119());
            class_12137 sampler = RenderSystem.getSamplerCache().method_75294(filter);
            // Binds only as many textures as both arrays allow: with two samplers and one input,
            // only samplers[0] is bound.
            for (int i = 0; i < samplers.length && i < in.length; i++) {
                p.bindTexture(samplers[i], in[i], sampler);
            }
            p.draw(0, 3);
        }

        // Move each ring buffer on to its next slice.
        sizes.method_71121();
        if (data != null) data.method_71121();
    }
}
