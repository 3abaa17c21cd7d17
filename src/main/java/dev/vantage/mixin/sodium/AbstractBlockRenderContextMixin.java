package dev.vantage.mixin.sodium;

import dev.vantage.module.donut.FarmOptimizer;
import dev.vantage.module.render.Xray;

import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws faces Sodium would otherwise cull: every face while Xray is on, and
 * faces next to a block that FarmOptimizer hides. Both injections are optional
 * (require = 0).
 */
@Mixin(value = AbstractBlockRenderContext.class, remap = false)
public class AbstractBlockRenderContextMixin {

    @Shadow protected class_1920 level;
    @Shadow protected class_2338 pos;

    /** Whether the neighbouring block on this side is one FarmOptimizer hides. */
    private boolean vantage$besideHidden(class_2350 face) {
        return face != null && level != null
            && FarmOptimizer.hidesBlock(level.method_8320(pos.method_10093(face)));
    }

    @Inject(method = "isFaceCulled", at = @At("HEAD"), cancellable = true, require = 0)
    private void vantage$allFaces(class_2350 face, CallbackInfoReturnable<Boolean> cir) {
        if (Xray.active() || vantage$besideHidden(face)) cir.setReturnValue(false);
    }

    @Inject(method = "shouldDrawSide", at = @At("HEAD"), cancellable = true, require = 0)
    private void vantage$drawSide(class_2350 face, CallbackInfoReturnable<Boolean> cir) {
        if (vantage$besideHidden(face)) cir.setReturnValue(true);
    }
}
