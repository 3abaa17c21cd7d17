/*
 * Changes the cull flag a pipeline reports when the command encoder prepares a draw. The flag is
 * cleared only for pipeline instances returned by a class_11515 constant's method_72020.
 */
package dev.vantage.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10860;
import net.minecraft.class_11515;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Turns off back-face culling for the pipelines listed in {@code class_11515} while freecam's
 * cave view is on.
 */
@Mixin(class_10860.class)
public class GlCommandEncoderMixin {

    @ModifyExpressionValue(method = "method_68356", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/pipeline/RenderPipeline;isCull()Z"))
    private boolean vantage$caveView(boolean cull, RenderPipeline pipeline) {
        // Pipelines that already don't cull keep their flag and skip the scan, and so does every
        // draw while cave view is off.
        if (!cull || !dev.vantage.module.render.Freecam.caveView()) return cull;
        // A linear scan over every class_11515 constant on each draw, compared by identity, so
        // only those exact pipeline instances match.
        for (class_11515 l : class_11515.values())
            if (l.method_72020() == pipeline) return false;
        // No constant matched, so the pipeline keeps culling.
        return cull;
    }
}
