/*
 * Swaps the texture-and-sampler pair a glyph render state hands out. When Ui.smoothGlyphs accepts
 * the state's texture view, a pair built from that view and the sampler cache's LINEAR sampler is
 * returned instead of the vanilla pair.
 */
package dev.vantage.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.vantage.core.Ui;

import net.minecraft.class_11231;
import net.minecraft.class_11243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets smooth UI fonts sample glyph textures linearly. */
@Mixin(class_11243.class)
public abstract class GlyphRenderStateMixin {

    /** Uses a linear sampler for glyph textures the UI marks as smooth. */
    @Inject(method = "comp_4056()Lnet/minecraft/class_11231;", at = @At("HEAD"), cancellable = true)
    private void vantage$smoothGlyphs(CallbackInfoReturnable<class_11231> cir) {
        // The texture view is reached through the state's component accessors on every call, so
        // the check always uses the view the state currently holds.
        GpuTextureView view = ((class_11243) (Object) this).comp_4637().comp_4629();
        // When the check fails, nothing is set and the vanilla method runs unchanged.
        if (Ui.smoothGlyphs(view))
            cir.setReturnValue(class_11231.method_70902(view, RenderSystem.getSamplerCache()
                    .method_75294(FilterMode.LINEAR)));
    }
}
